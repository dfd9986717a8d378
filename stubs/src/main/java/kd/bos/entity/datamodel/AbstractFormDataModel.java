// Stand-in for the host platform's form data model: values typed by metadata, entries with a focused row, and propertyChanged fired to every plug-in of the form.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private final Consumer<PropertyChangedArgs> listener;
    private final Map<String, String> entryOf = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private int initDepth;
    private boolean dataChanged;

    public AbstractFormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> listener) {
        this.type = type;
        this.listener = listener;
        for (IDataEntityProperty p : type.getProperties()) {
            if (((FieldProp) p).isEntry()) {
                ((FieldProp) p).getItemType().getProperties().forEach(f -> entryOf.put(f.getName().toLowerCase(), p.getName()));
            }
        }
        this.data = new DynamicObject(type);
    }

    /** Puts a record into the model (a new one or one loaded from the store). */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored, so the whole record with every entry comes back either
     * way; on the platform, passing true is what asks for the entry rows to be loaded too.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public String getEntryOf(String key) {
        return type.getProperty(key) != null ? null : entryOf.get(key.toLowerCase());
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = getEntryOf(key);
        return entry == null ? type.getProperty(key) : type.getProperty(entry).getItemType().getProperty(key);
    }

    private DynamicObject target(String key, int row) {
        String entry = getEntryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        if (target == null) {
            return;
        }
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (same(old, now)) {
            return;
        }
        dataChanged = true;
        if (initDepth == 0) {
            String entry = getEntryOf(key);
            int index = entry == null ? 0 : getEntryEntity(entry).indexOf(target);
            listener.accept(new PropertyChangedArgs(getProperty(key), new ChangeData[]{new ChangeData(index, target, old, now)}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return ids(a).equals(ids(b));
        }
        return QFilter.looseEquals(a, b) || "".equals(a) && b == null || a == null && "".equals(b);
    }

    private static List<Object> ids(Object col) {
        List<Object> ids = new ArrayList<>();
        if (col != null) {
            ((DynamicObjectCollection) col).forEach(r -> ids.add(r.get("fbasedataid_id")));
        }
        return ids;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryEntity(entry).get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        int size = getEntryRowCount(entry);
        return size == 0 ? -1 : Math.min(currentRows.getOrDefault(entry, 0), size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        return insertEntryRow(entry, getEntryRowCount(entry));
    }

    /** Inserts a new row at the index; in a tree it takes the pid of the row it is put before. */
    @Override
    public int insertEntryRow(String entry, int row) {
        // No add-row event reaches the plug-ins here, while the platform's model raises
        // beforeAddRow and afterAddRow to them, so plug-in code that reacts to those events never
        // runs under this stub.
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject newRow = rows.addNew();
        rows.remove(rows.size() - 1);
        newRow.set("id", Store.genId());
        if (row < rows.size() && newRow.containsProperty("pid")) {
            newRow.set("pid", rows.get(row).get("pid"));
        }
        rows.add(row, newRow);
        renumber(rows);
        currentRows.put(entry, row);
        dataChanged = true;
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            created[i] = createNewEntryRow(entry);
        }
        return created;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        int[] created = new int[setter.getRows().size()];
        for (int i = 0; i < created.length; i++) {
            created[i] = createNewEntryRow(entry);
            for (int f = 0; f < setter.getFields().size(); f++) {
                getEntryEntity(entry).get(created[i]).set(setter.getFields().get(f), setter.getRows().get(i)[f]);
            }
        }
        return created;
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        // No delete-row event reaches the plug-ins here, while the platform's model raises
        // beforeDeleteRow and afterDeleteRow to them.
        DynamicObjectCollection col = getEntryEntity(entry);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] < col.size()) {
                col.remove(sorted[i]);
            }
        }
        renumber(col);
        dataChanged = true;
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        dataChanged = true;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }
}
