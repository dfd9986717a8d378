// Stand-in for the host platform's metadata cache: reads /metadata/<id>.json from the class path; an id without a file gives a schemaless entity.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return CACHE.computeIfAbsent(name, EntityMetadataCache::read);
    }

    private static MainEntityType read(String name) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + name + ".json")) {
            // Only this stub makes up an entity for an id that has no metadata; on the platform,
            // asking for an entity with no metadata is an error.
            if (in == null) {
                MainEntityType type = new MainEntityType(name, name);
                type.setSchemaless(true);
                type.addProperty(new FieldProp("id", "ID", "long", null, null, false));
                return type;
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            MainEntityType type = new MainEntityType(name, json.getString("caption"));
            type.addProperty(new FieldProp("id", "ID", "long", null, null, false));
            addFields(type, json.getJSONObject("fields"));
            JSONObject entries = json.getJSONObject("entries");
            if (entries != null) {
                for (String key : entries.keySet()) {
                    JSONObject entry = entries.getJSONObject(key);
                    DynamicObjectType rowType = new DynamicObjectType(key, entry.getString("caption"));
                    rowType.setTree(entry.getBooleanValue("tree"));
                    rowType.addProperty(new FieldProp("id", "ID", "long", null, null, false));
                    rowType.addProperty(new FieldProp("seq", "seq", "int", null, null, false));
                    if (rowType.isTree()) {
                        rowType.addProperty(new FieldProp("pid", "pid", "long", null, 0L, false));
                    }
                    addFields(rowType, entry.getJSONObject("fields"));
                    FieldProp prop = new FieldProp(key, entry.getString("caption"), "entry", null, null, false);
                    prop.setItemType(rowType);
                    type.addProperty(prop);
                }
            }
            if (json.containsKey("plugins")) {
                type.getPlugins().addAll(json.getJSONArray("plugins").toJavaList(String.class));
            }
            if (json.containsKey("listPlugins")) {
                type.getListPlugins().addAll(json.getJSONArray("listPlugins").toJavaList(String.class));
            }
            if (json.containsKey("controls")) {
                json.getJSONObject("controls").forEach((k, v) -> type.getControls().put(k, v.toString()));
            }
            if (json.containsKey("operations")) {
                json.getJSONObject("operations").forEach((k, v) -> type.getOperations().put(k, (JSONObject) v));
            }
            return type;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field is {caption, type, entity, default, mustInput, orgFunc} or just its type; "amount{1..50}" names a range. */
    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object spec = fields.get(key);
            JSONObject f = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject().fluentPut("type", spec);
            int brace = key.indexOf('{');
            if (brace > 0) {
                String[] range = key.substring(brace + 1, key.length() - 1).split("\\.\\.");
                for (int i = Integer.parseInt(range[0]); i <= Integer.parseInt(range[1]); i++) {
                    type.addProperty(field(key.substring(0, brace) + i, f));
                }
            } else {
                type.addProperty(field(key, f));
            }
        }
    }

    private static FieldProp field(String key, JSONObject f) {
        String fieldType = f.getString("type");
        if (!"mulref".equals(fieldType)) {
            return new FieldProp(key, f.getString("caption"), fieldType, f.getString("entity"), f.get("default"), f.getBooleanValue("mustInput"));
        }
        MulBasedataProp prop = new MulBasedataProp(key, f.getString("caption"), f.getString("entity"), f.getBooleanValue("mustInput"), f.getString("orgFunc"));
        DynamicObjectType rowType = new DynamicObjectType(key, key);
        rowType.addProperty(new FieldProp("id", "ID", "long", null, null, false));
        rowType.addProperty(new FieldProp("fbasedataid", key, "ref", f.getString("entity"), null, false));
        rowType.addProperty(new FieldProp("fbasedataid_id", key, "long", null, null, false));
        prop.setItemType(rowType);
        return prop;
    }
}
