// Stand-in for the host platform's query service: runs Store queries and returns plain rows or a DataSet.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType rowType = new DynamicObjectType(entity, entity);
        rowType.setSchemaless(true);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> row : Store.query(entity, selectFields, filters)) {
            DynamicObject obj = new DynamicObject(rowType);
            row.forEach(obj::set);
            result.add(obj);
        }
        return result;
    }

    /**
     * The orderBy is ignored, so rows come back in store order; the platform's query sorts by it.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = Store.query(entity, selectFields, filters);
        List<String> names = new ArrayList<>();
        List<Class<?>> types = new ArrayList<>();
        for (String[] item : Store.selectItems(selectFields)) {
            names.add(item[1]);
            types.add(typeOf(entity, item[0]));
        }
        List<Object[]> data = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            data.add(row.values().toArray());
        }
        DataSet ds = new DataSet(names.toArray(new String[0]), types.toArray(new Class<?>[0]), data);
        return orderBy == null || orderBy.trim().isEmpty() ? ds : ds.orderBy(orderBy.split(","));
    }

    private static Class<?> typeOf(String entity, String path) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        FieldProp prop = null;
        for (String seg : path.split("\\.")) {
            if (prop != null) {
                type = prop.isEntry() ? prop.getItemType() : "ref".equals(prop.getType()) ? EntityMetadataCache.getDataEntityType(prop.getRefEntity()) : null;
            }
            prop = type == null ? null : type.getProperty(seg);
            if (prop == null) {
                return null;
            }
        }
        switch (prop.getType()) {
            case "text":
            case "combo":
                return String.class;
            case "long":
            case "ref":
                return Long.class;
            case "int":
                return Integer.class;
            case "decimal":
                return java.math.BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
                return Date.class;
            default:
                return null;
        }
    }
}
