// Stand-in for the host platform's DynamicObject: values typed by the record type, names compared whatever their case.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.Store;

/**
 * Keeps values in a map keyed by lower-cased property name, seeded from each property's new value
 * when the object is built. set converts a value through its property, first adding an "object"
 * property when the type is schemaless; get resolves a "ref" value through Store.current. getLong,
 * getInt and getBigDecimal read null or an empty string as zero, and getBoolean reads null as
 * false.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Object p : type.getProperties()) {
            FieldProp prop = (FieldProp) p;
            values.put(prop.getName().toLowerCase(), prop.newValue(this));
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name.toLowerCase()) || type.getProperty(name) != null;
    }

    /** A reference gives the referenced record as it now stands in the store. */
    public Object get(String name) {
        Object v = values.get(name.toLowerCase());
        FieldProp prop = type.getProperty(name);
        if (v instanceof DynamicObject && prop != null && "ref".equals(prop.getType())) {
            return Store.current(prop.getRefEntity(), (DynamicObject) v);
        }
        return v;
    }

    public void set(String name, Object value) {
        FieldProp prop = type.getProperty(name);
        if (prop == null && type.isSchemaless()) {
            prop = new FieldProp(name, name, "object", null, null, false);
            type.addProperty(prop);
        }
        values.put(name.toLowerCase(), prop == null ? value : prop.convert(value));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        BigDecimal v = number(get(name));
        return v == null ? 0L : v.longValue();
    }

    public int getInt(String name) {
        BigDecimal v = number(get(name));
        return v == null ? 0 : v.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = number(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private static BigDecimal number(Object v) {
        if (v == null || "".equals(v)) {
            return null;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
            return v == null ? null : new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    /** A copy whose entries and multi-references are copied row by row; references stay shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), copy);
                ((DynamicObjectCollection) v).forEach(row -> rows.add(row.copy()));
                v = rows;
            }
            copy.values.put(k, v);
        });
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
