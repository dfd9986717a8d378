// Stand-in for the host platform's DataSet API (kd.bos.algo): rows in memory, expressions run in H2.
package kd.bos.algo;

/** Field names and Java types of a DataSet's columns. */
public class RowMeta {
    private final String[] names;
    private final Class<?>[] types;

    RowMeta(String[] names, Class<?>[] types) {
        this.names = names;
        this.types = types;
    }

    public String[] getFieldNames() {
        return names.clone();
    }

    public int getFieldCount() {
        return names.length;
    }

    /** Index of the field, matched exactly first and then ignoring case; -1 if absent. */
    public int getFieldIndex(String name) {
        if (name == null) {
            return -1;
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    Class<?> type(int i) {
        return types[i];
    }
}
