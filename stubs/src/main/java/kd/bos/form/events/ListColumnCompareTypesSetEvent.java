// Stand-in for the host platform's list filter item event: the column and its combo items.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ListColumnCompareTypesSetEvent {
    private final String listFieldKey;
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ListColumnCompareTypesSetEvent(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
