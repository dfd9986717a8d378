// Stand-in for the host platform's reference service: scans the Store for records whose references point at a record.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataRefrenceHelper {
    public static List<BaseDataRefenceKey> getAllRefs(String entity, Object pk) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (String table : Store.entities()) {
            if (Store.all(table).stream().anyMatch(r -> refersTo(r, entity, pk))) {
                refs.add(new BaseDataRefenceKey(table));
            }
        }
        return refs;
    }

    public static boolean isRefrenced(String entity, Object pk) {
        return pk != null && !getAllRefs(entity, pk).isEmpty();
    }

    private static boolean refersTo(DynamicObject obj, String entity, Object pk) {
        for (Object p : obj.getDynamicObjectType().getProperties()) {
            FieldProp prop = (FieldProp) p;
            Object v = obj.get(prop.getName());
            if ("ref".equals(prop.getType()) && entity.equalsIgnoreCase(prop.getRefEntity()) && v != null && QFilter.looseEquals(v, pk)) {
                return true;
            }
            if ((prop.isEntry() || "mulref".equals(prop.getType())) && v != null) {
                for (Object row : (List<?>) v) {
                    if (refersTo((DynamicObject) row, entity, pk)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
