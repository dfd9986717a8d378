// Stand-in for the host platform's entry grid: selection, column properties and row click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

/**
 * Keeps selected rows, column properties keyed by lower-cased column plus property, and row click
 * listeners; a non-empty selection or a click moves the model's current row.
 */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final Map<String, Object> columnProperties = new HashMap<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public String getEntryKey() {
        return getKey();
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        if (rows.length > 0) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        }
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.put(column.toLowerCase() + "." + property, value);
    }

    public Object getColumnProperty(String column, String property) {
        return columnProperties.get(column.toLowerCase() + "." + property);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** The host's part: a click on a row focuses it and tells the listeners. */
    public void rowClick(int row) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        RowClickEvent event = new RowClickEvent(this, row);
        rowClickListeners.forEach(l -> l.entryRowClick(event));
    }
}
