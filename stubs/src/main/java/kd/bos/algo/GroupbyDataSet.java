// Stand-in for the host platform's DataSet API (kd.bos.algo): rows in memory, expressions run in H2.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Collects aggregates for a grouping; finish() runs it in H2. */
public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys.clone();
    }

    /** Field holding the group's largest value, named like the source field. */
    public GroupbyDataSet max(String field) {
        aggregates.add(new String[]{"max", field});
        return this;
    }

    /** Field holding the group's sum, named like the source field. */
    public GroupbyDataSet sum(String field) {
        aggregates.add(new String[]{"sum", field});
        return this;
    }

    /** Field "count" holding the group's row count. */
    public GroupbyDataSet count() {
        aggregates.add(new String[]{"count", null});
        return this;
    }

    /** Key fields first, then the aggregates in the order added. */
    public DataSet finish() {
        return source.group(keys, aggregates);
    }
}
