// Stand-in for the shared treasury module's list plug-in base: the ids of the selected rows.
package kd.tmc.fbp.formplugin.list;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;

public class AbstractTmcListPlugin extends AbstractListPlugin {
    public List<Long> getSelectedIdList() {
        return ((ListView) getView()).getSelectedRows().stream().map(r -> Long.valueOf(r.getPrimaryKeyValue().toString())).distinct().collect(Collectors.toList());
    }
}
