/*
 * Stand-in for the platform's data object: values held by property name. A dotted path
 * ("attfile.boid") walks references; "employee_id" reads and writes the id of reference
 * "employee"; a reference may be set as a data object or as its id, and an id is looked up in the
 * store when the reference is read.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    /**
     * The values as held, references as data objects or ids; for the store.
     */
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * Whether the object has the property; a dotted path when its reference has the rest.
     */
    public boolean containsProperty(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            String head = name.substring(0, dot);
            Object value = containsProperty(head) ? get(head) : null;
            return value instanceof DynamicObject && ((DynamicObject) value).containsProperty(name.substring(dot + 1));
        }
        return values.containsKey(name) || type.hasProperty(name);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            Object value = values.get(name);
            String refEntity = type.getRefEntity(name);
            if (refEntity != null && value instanceof Number) {
                value = ORM.loadReference(refEntity, ((Number) value).longValue());
                values.put(name, value);
            }
            return value;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id") && type.getRefEntity(name.substring(0, name.length() - 3)) != null) {
            return getPkOf(values.get(name.substring(0, name.length() - 3)));
        }
        DynamicObjectType entryType = type.getEntryType(name);
        if (entryType != null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(entryType);
            values.put(name, rows);
            return rows;
        }
        if (type.isClosed() && !type.hasProperty(name)) {
            throw new ORMDesignException("property " + name + " is not in " + type.getName());
        }
        return null;
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && type.getRefEntity(name.substring(0, name.length() - 3)) != null) {
            name = name.substring(0, name.length() - 3);
        }
        if (type.isClosed() && !type.hasProperty(name)) {
            throw new ORMDesignException("property " + name + " is not in " + type.getName());
        }
        if (type.getRefEntity(name) != null && value instanceof Number) {
            value = ((Number) value).longValue();
        }
        type.learn(name);
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return getPkOf(value);
        }
        if (value instanceof String) {
            return ((String) value).isEmpty() ? 0L : Long.parseLong((String) value);
        }
        return value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value instanceof String) {
            return ((String) value).isEmpty() ? 0 : Integer.parseInt((String) value);
        }
        return value == null ? 0 : ((Number) value).intValue();
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public String getLocaleString(String name) {
        return getString(name);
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

    /**
     * Booleans as the store may hold them: Boolean, or the "1"/"0" and "true"/"false" of a column.
     */
    public static boolean toBoolean(Object value) {
        if (value instanceof String) {
            return "1".equals(value) || "true".equalsIgnoreCase((String) value);
        }
        return value != null && (Boolean) value;
    }

    /**
     * The id of a reference held as a data object or as its id; 0 when it is not set.
     */
    public static long getPkOf(Object reference) {
        if (reference instanceof DynamicObject) {
            Object pk = ((DynamicObject) reference).getPkValue();
            return pk == null ? 0L : ((Number) pk).longValue();
        }
        return reference == null ? 0L : ((Number) reference).longValue();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
