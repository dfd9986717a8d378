// Stand-in for the host platform's field properties: one class typed by the metadata's type name.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.Store;

/**
 * Gives one property class for every field type: the type string picks, in newValue and convert,
 * the start value and how an assigned value is typed. For "ref", convert turns an id into a record
 * through Store.findOrStub. For "mulref", it builds a collection row by row, each row holding
 * fbasedataid and fbasedataid_id. A null type counts as "object", which keeps values as given.
 */
public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final LocaleString displayName;
    /** text, combo, long, int, decimal, date, boolean, ref, mulref, entry or object. */
    private final String type;
    private final String refEntity;
    private final Object defaultValue;
    private final boolean mustInput;
    /** The row type of an entry, or of a multi-reference's rows. */
    private DynamicObjectType itemType;

    public FieldProp(String name, String caption, String type, String refEntity, Object defaultValue, boolean mustInput) {
        this.name = name;
        this.displayName = new LocaleString(caption == null ? name : caption);
        this.type = type == null ? "object" : type;
        this.refEntity = refEntity;
        this.defaultValue = defaultValue;
        this.mustInput = mustInput;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isEntry() {
        return "entry".equals(type);
    }

    /** The value a new record or row starts with. */
    public Object newValue(DynamicObject owner) {
        switch (type) {
            case "entry":
            case "mulref":
                return new DynamicObjectCollection(itemType, owner);
            case "text":
            case "combo":
                return defaultValue == null ? "" : defaultValue.toString();
            case "boolean":
                return convert(defaultValue == null ? Boolean.FALSE : defaultValue);
            default:
                return convert(defaultValue);
        }
    }

    /** Types a value as the metadata says; a reference takes an id or a record and holds the record. */
    public Object convert(Object v) {
        if (v == null) {
            return null;
        }
        switch (type) {
            case "text":
            case "combo":
                return v.toString();
            case "long":
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : Long.valueOf(new BigDecimal(v.toString()).longValue());
            case "int":
                return Integer.valueOf(new BigDecimal(v.toString()).intValue());
            case "decimal":
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case "boolean":
                return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
            case "date":
                return v instanceof Date ? v : new Date(Long.parseLong(v.toString()));
            case "ref":
                return v instanceof DynamicObject ? v : Store.findOrStub(refEntity, v);
            case "mulref":
                return toCollection(v);
            default:
                return v;
        }
    }

    private DynamicObjectCollection toCollection(Object v) {
        DynamicObjectCollection col = new DynamicObjectCollection(itemType, null);
        Iterable<?> items = v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : (Iterable<?>) v;
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDynamicObjectType() == itemType) {
                col.add((DynamicObject) item);
                continue;
            }
            DynamicObject ref = item instanceof DynamicObject ? (DynamicObject) item : Store.findOrStub(refEntity, item);
            DynamicObject row = col.addNew();
            row.set("fbasedataid", ref);
            row.set("fbasedataid_id", ref.getPkValue());
        }
        return col;
    }
}
