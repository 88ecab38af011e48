/*
 * Stand-in for the platform's data object type: the entity (or entry) name, its reference
 * properties with the entity each points to, and its entries. Plain properties are learnt as values
 * are set. A projected type (a query's selected fields) is closed: it holds those properties only.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final Map<String, String> refs;
    private final Map<String, DynamicObjectType> entries;
    private final Set<String> plain = ConcurrentHashMap.newKeySet();
    private final boolean closed;

    public DynamicObjectType(String name, Map<String, String> refs, Map<String, DynamicObjectType> entries) {
        this(name, refs, entries, null);
    }

    /**
     * A closed type when plainProperties is given: then no other property can be read or set.
     */
    public DynamicObjectType(String name, Map<String, String> refs, Map<String, DynamicObjectType> entries,
                                Collection<String> plainProperties) {
        this.name = name;
        this.refs = refs;
        this.entries = entries;
        this.closed = plainProperties != null;
        if (closed) {
            plain.addAll(plainProperties);
        }
    }

    /**
     * The type of rows holding only the given properties, references and entries kept as they are.
     */
    public DynamicObjectType project(Collection<String> properties) {
        Map<String, String> keptRefs = new HashMap<>();
        Map<String, DynamicObjectType> keptEntries = new HashMap<>();
        Set<String> kept = ConcurrentHashMap.newKeySet();
        for (String property : properties) {
            if (refs.containsKey(property)) {
                keptRefs.put(property, refs.get(property));
            } else if (entries.containsKey(property)) {
                keptEntries.put(property, entries.get(property));
            } else {
                kept.add(property);
            }
        }
        return new DynamicObjectType(name, keptRefs, keptEntries, kept);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return null;
    }

    @Override
    public String getDBRouteKey() {
        return null;
    }

    /**
     * The entity the reference property points to, or null when the property is no reference.
     */
    public String getRefEntity(String property) {
        return refs.get(property);
    }

    public DynamicObjectType getEntryType(String property) {
        return entries.get(property);
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean hasProperty(String property) {
        return refs.containsKey(property) || entries.containsKey(property) || plain.contains(property);
    }

    /**
     * Called as a plain value is set on an object of this type.
     */
    public void learn(String property) {
        if (!closed && !hasProperty(property)) {
            plain.add(property);
        }
    }

    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = new HashMap<>();
        plain.forEach(property -> properties.put(property, null));
        properties.putAll(refs);
        properties.putAll(entries);
        return properties;
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }
}
