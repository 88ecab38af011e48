/*
 * Stand-in for the platform's metadata cache. Entity metadata comes from two plain files on the
 * class path, the platform's (platform-entities.json, in stubs/) and the module's
 * (wtpm-entities.json): for each entity its table alias, its references with the entity each points
 * to, and its entries, in the same form; a form of another entity names that entity under "like"
 * and shares its table and metadata. Properties not named there are plain values; an entity not
 * named there has plain values only. A form's own "controls" name the controls of its design that
 * its code looks up, each with its kind.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {

    private static final String[] FILES = {"platform-entities.json", "wtpm-entities.json"};

    private static final Map<String, JSONObject> METADATA = new HashMap<>();

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    static {
        for (String file : FILES) {
            try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(file)) {
                if (in != null) {
                    JSONObject entities = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    entities.keySet().forEach(entity -> METADATA.put(entity, entities.getJSONObject(entity)));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, name -> {
            JSONObject meta = METADATA.getOrDefault(name, new JSONObject());
            if (meta.getString("like") != null) {
                meta = METADATA.get(meta.getString("like"));
            }
            return new MainEntityType(name, meta.getString("alias") == null ? "t_" + name : meta.getString("alias"),
                    refs(meta), entries(meta));
        });
    }

    /**
     * The controls that the form's design names, by key, each with its kind ("label", "combo").
     */
    public static Map<String, Object> getControls(String form) {
        JSONObject controls = METADATA.getOrDefault(form, new JSONObject()).getJSONObject("controls");
        return controls == null ? new HashMap<>() : controls;
    }

    /**
     * The entity whose table has the given alias.
     */
    public static String getEntityByAlias(String alias) {
        return METADATA.keySet().stream().filter(name -> alias.equalsIgnoreCase(getDataEntityType(name).getAlias()))
                .findFirst().orElse(alias.startsWith("t_") ? alias.substring(2) : alias);
    }

    private static Map<String, String> refs(JSONObject meta) {
        Map<String, String> refs = new HashMap<>();
        JSONObject json = meta.getJSONObject("refs");
        if (json != null) {
            json.keySet().forEach(property -> refs.put(property, json.getString(property)));
        }
        return refs;
    }

    private static Map<String, DynamicObjectType> entries(JSONObject meta) {
        Map<String, DynamicObjectType> entries = new HashMap<>();
        JSONObject json = meta.getJSONObject("entries");
        if (json != null) {
            json.keySet().forEach(entry -> entries.put(entry,
                    new DynamicObjectType(entry, refs(json.getJSONObject(entry)), entries(json.getJSONObject(entry)))));
        }
        return entries;
    }
}
