// Stand-in for the host platform's business data service: loads whole records from the Store.
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

/**
 * Both methods that take selectFields ignore it and return whole records, whereas the platform
 * loads only the listed fields.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return Store.query(entity, "id", filters).stream().map(Map::values).map(v -> v.iterator().next())
                .distinct().map(id -> Store.load(entity, id)).toArray(DynamicObject[]::new);
    }
}
