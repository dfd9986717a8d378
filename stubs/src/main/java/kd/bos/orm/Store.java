// Stand-in for the host platform's database: records per entity, in memory, process-wide, with dotted-path queries.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);
    private static Map<String, Map<Object, DynamicObject>> tables = new HashMap<>();

    private Store() {
    }

    public static long genId() {
        return NEXT_ID.incrementAndGet();
    }

    public static synchronized void clear() {
        tables = new HashMap<>();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity.toLowerCase(), k -> new LinkedHashMap<>());
    }

    /** Keeps a copy of the record; it and its entry rows get an id where they have none. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), obj.copy());
        return obj;
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", genId());
        }
        for (Object p : obj.getDynamicObjectType().getProperties()) {
            if (((FieldProp) p).isEntry()) {
                for (DynamicObject row : obj.getDynamicObjectCollection(((FieldProp) p).getName())) {
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized void delete(String entity, Object pk) {
        table(entity).remove(key(pk));
    }

    /** The stored record itself, or null. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        return pk == null ? null : table(entity).get(key(pk));
    }

    /** A copy of the stored record, or null. */
    public static DynamicObject load(String entity, Object pk) {
        DynamicObject obj = get(entity, pk);
        return obj == null ? null : obj.copy();
    }

    public static synchronized Collection<DynamicObject> all(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(tables.keySet());
    }

    public static DynamicObject current(String entity, DynamicObject ref) {
        DynamicObject stored = entity == null ? null : get(entity, ref.getPkValue());
        return stored == null ? ref : stored;
    }

    /** The stored record with that id, else a record of the entity holding only the id. */
    public static DynamicObject findOrStub(String entity, Object pk) {
        DynamicObject stored = entity == null ? null : get(entity, pk);
        if (stored != null) {
            return stored;
        }
        DynamicObject stub = new DynamicObject(entity == null ? new DynamicObjectType("object", "object") : EntityMetadataCache.getDataEntityType(entity));
        stub.set("id", pk);
        return stub;
    }

    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        tables.forEach((k, t) -> {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            t.forEach((id, o) -> rows.put(id, o.copy()));
            copy.put(k, rows);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    /** A numeric key in one form; a key that is not a number stays a string. */
    private static Object key(Object pk) {
        return pk == null ? null : QFilter.norm(pk);
    }

    /**
     * Runs a query: select items are paths with optional "as" aliases; one row per entry row when a
     * path enters an entry; a path ending on a record gives its id.
     */
    public static List<Map<String, Object>> query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> items = selectItems(selectFields);
        List<String> paths = new ArrayList<>();
        items.forEach(item -> paths.add(item[0]));
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.collectPaths(paths);
                }
            }
        }
        String entry = null;
        for (String path : paths) {
            FieldProp prop = type.getProperty(path.split("\\.")[0]);
            if (prop != null && prop.isEntry()) {
                entry = prop.getName();
                break;
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject record : all(entity)) {
            List<DynamicObject> rows = entry == null ? Collections.singletonList(null) : record.getDynamicObjectCollection(entry);
            if (rows.isEmpty()) {
                rows = Collections.singletonList(null);
            }
            for (DynamicObject row : rows) {
                String entryName = entry;
                QFilter.Resolver resolver = path -> resolve(record, entryName, row, path);
                boolean match = true;
                if (filters != null) {
                    for (QFilter f : filters) {
                        match &= f == null || f.match(resolver);
                    }
                }
                if (match) {
                    Map<String, Object> out = new LinkedHashMap<>();
                    for (String[] item : items) {
                        out.put(item[1], resolver.resolve(item[0]));
                    }
                    result.add(out);
                }
            }
        }
        return result;
    }

    /** The select items as {path, alias}; an item without "as" is named by its path. */
    public static List<String[]> selectItems(String selectFields) {
        List<String[]> items = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            if (!item.trim().isEmpty()) {
                String[] parts = item.trim().split("(?i)\\s+as\\s+");
                items.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        return items;
    }

    private static Object resolve(DynamicObject record, String entry, DynamicObject row, String path) {
        String[] segs = path.trim().split("\\.");
        Object cur = record;
        int i = 0;
        if (entry != null && segs[0].equalsIgnoreCase(entry)) {
            cur = row;
            i = 1;
        }
        for (; i < segs.length && cur != null; i++) {
            cur = cur instanceof DynamicObject ? ((DynamicObject) cur).get(segs[i]) : null;
        }
        if (cur instanceof DynamicObject) {
            return ((DynamicObject) cur).getPkValue();
        }
        return cur instanceof DynamicObjectCollection ? null : cur;
    }
}
