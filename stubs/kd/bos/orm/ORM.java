/*
 * Stand-in for the platform's object-relational mapper, and the one in-memory store behind all of
 * the stand-in data layer. Rows are kept per table (the entity's alias, which the forms of one
 * entity share) by id, references as ids and entries as row lists; a save stores a new row (merged over the old one), so a snapshot of the tables is cheap.
 * Queries join a row with the rows of the entries their paths name, as SQL would, and filter those.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class ORM {

    private static final Map<String, ConcurrentSkipListMap<Long, DynamicObject>> STORE = new ConcurrentHashMap<>();

    public static ORM create() {
        return new ORM();
    }

    /**
     * Flat rows of the selected fields ("path alias" pairs), sorted by orderBy ("path [asc|desc]"
     * pairs).
     */
    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int limit) {
        DynamicObjectCollection result = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity));
        result.addAll(Arrays.asList(queryFlat(entity, fields, filters, orderBy, limit)));
        return result;
    }

    /**
     * One flat row per matching joined row: each field under its alias (or its path), references as
     * their ids.
     */
    public static DynamicObject[] queryFlat(String entity, String fields, QFilter[] filters, String orderBy, int limit) {
        Map<String, String> keyToPath = new LinkedHashMap<>();
        for (String field : fields.split(",")) {
            String[] pathAlias = field.trim().split("\\s+");
            if (!pathAlias[0].isEmpty()) {
                keyToPath.put(pathAlias[pathAlias.length - 1], pathAlias[0]);
            }
        }
        List<String> orders = orderBy == null || orderBy.trim().isEmpty() ? new ArrayList<>()
                : Arrays.stream(orderBy.split(",")).map(String::trim).collect(Collectors.toList());
        List<String> paths = new ArrayList<>(keyToPath.values());
        orders.forEach(order -> paths.add(order.split("\\s+")[0]));
        List<Row> rows = select(entity, filters, paths);
        for (int i = orders.size() - 1; i >= 0; i--) {
            String[] order = orders.get(i).split("\\s+");
            Comparator<Row> comparator = Comparator.comparing(row -> row.value(order[0]),
                    Comparator.nullsFirst((left, right) -> {
                        Integer compared = QFilter.compare(left, right);
                        return compared == null ? 0 : compared;
                    }));
            rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        DynamicObjectType flatType = new DynamicObjectType(entity, new HashMap<>(), new HashMap<>(), keyToPath.keySet());
        return rows.stream().limit(limit > 0 ? limit : Long.MAX_VALUE).map(row -> {
            DynamicObject flat = new DynamicObject(flatType);
            keyToPath.forEach((key, path) -> flat.set(key, row.value(path)));
            return flat;
        }).toArray(DynamicObject[]::new);
    }

    /**
     * The matching objects, whole.
     */
    public static DynamicObject[] load(String entity, QFilter[] filters) {
        return headers(entity, filters).stream().map(ORM::copy).toArray(DynamicObject[]::new);
    }

    /**
     * The matching objects with the selected properties only (the first part of each path).
     */
    public static DynamicObject[] query(String entity, String fields, QFilter[] filters) {
        Set<String> properties = new LinkedHashSet<>();
        properties.add("id");
        for (String field : fields.split(",")) {
            properties.add(field.trim().split("[.\\s]")[0]);
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity).project(properties);
        return headers(entity, filters).stream().map(header -> {
            DynamicObject whole = copy(header);
            DynamicObject projected = new DynamicObject(type);
            properties.stream().filter(whole.getValues()::containsKey)
                    .forEach(property -> projected.getValues().put(property, whole.getValues().get(property)));
            return projected;
        }).toArray(DynamicObject[]::new);
    }

    public static int count(String entity, QFilter[] filters) {
        return headers(entity, filters).size();
    }

    /**
     * A reference read from an object: the stored row, or an object that knows its id only when the
     * row is not in the store; null for an unset reference.
     */
    public static DynamicObject loadReference(String entity, long id) {
        if (id == 0L) {
            return null;
        }
        DynamicObject stored = table(entity).get(id);
        if (stored != null) {
            return copy(stored);
        }
        DynamicObject reference = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        reference.set("id", id);
        return reference;
    }

    /**
     * Stores the objects: new ids for new objects and entry rows (set on them too), and merge over
     * the stored row of a known id.
     */
    public static DynamicObject[] save(String entity, DynamicObject[] objects) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        for (DynamicObject object : objects) {
            long id = DynamicObject.getPkOf(object.getPkValue());
            if (id == 0L) {
                id = DB.genGlobalLongId();
                object.set("id", id);
            }
            DynamicObject stored = new DynamicObject(type);
            DynamicObject old = table(type.getName()).get(id);
            if (old != null) {
                stored.getValues().putAll(old.getValues());
            }
            putStorable(object, stored);
            table(type.getName()).put(id, stored);
        }
        return objects;
    }

    public static void delete(String entity, Collection<Long> ids) {
        ids.forEach(table(entity)::remove);
    }

    public static void delete(String entity, QFilter[] filters) {
        delete(entity, headers(entity, filters).stream().map(ORM::id).collect(Collectors.toList()));
    }

    /**
     * Sets a plain property on the rows whose keyProperty is one of the keys; the value takes the
     * type of the value it replaces, as a column would.
     */
    public static int update(String entity, String property, Object value, String keyProperty, Collection<Object> keys) {
        List<DynamicObject> rows = headers(entity, new QFilter[]{new QFilter(keyProperty, "in", keys)});
        for (DynamicObject row : rows) {
            DynamicObject stored = new DynamicObject(row.getDynamicObjectType());
            stored.getValues().putAll(row.getValues());
            Object old = row.getValues().get(property);
            stored.getValues().put(property, old instanceof Boolean ? (Object) DynamicObject.toBoolean(value) : value);
            table(entity).put(id(row), stored);
        }
        return rows.size();
    }

    /**
     * The tables as they are now, for a transaction to return to.
     */
    public static Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> snapshot = new HashMap<>();
        STORE.forEach((entity, table) -> snapshot.put(entity, new HashMap<>(table)));
        return snapshot;
    }

    public static void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        STORE.clear();
        snapshot.forEach((alias, table) -> STORE.computeIfAbsent(alias, name -> new ConcurrentSkipListMap<>()).putAll(table));
    }

    private static ConcurrentSkipListMap<Long, DynamicObject> table(String entity) {
        return STORE.computeIfAbsent(EntityMetadataCache.getDataEntityType(entity).getAlias(), name -> new ConcurrentSkipListMap<>());
    }

    private static long id(DynamicObject row) {
        return DynamicObject.getPkOf(row.getPkValue());
    }

    private static List<DynamicObject> headers(String entity, QFilter[] filters) {
        return select(entity, filters, new ArrayList<>()).stream().map(row -> row.header).distinct()
                .collect(Collectors.toList());
    }

    /**
     * The joined rows that pass every filter: each stored row with every combination of the rows of
     * the entries that the filters and paths name (left join: an empty entry gives one row).
     */
    private static List<Row> select(String entity, QFilter[] filters, List<String> paths) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> allPaths = new ArrayList<>(paths);
        if (filters != null) {
            Arrays.stream(filters).filter(filter -> filter != null).forEach(filter -> allPaths.addAll(filter.getProperties()));
        }
        Set<String> joined = allPaths.stream().map(path -> path.split("\\.")[0])
                .filter(name -> type.getEntryType(name) != null).collect(Collectors.toCollection(LinkedHashSet::new));
        List<Row> result = new ArrayList<>();
        for (DynamicObject header : table(entity).values()) {
            List<Row> rows = new ArrayList<>();
            rows.add(new Row(header, new HashMap<>()));
            for (String entry : joined) {
                List<Row> next = new ArrayList<>();
                Collection<?> entryRows = (Collection<?>) header.getValues().get(entry);
                for (Row row : rows) {
                    if (entryRows == null || entryRows.isEmpty()) {
                        next.add(row.with(entry, null));
                    } else {
                        entryRows.forEach(entryRow -> next.add(row.with(entry, (DynamicObject) entryRow)));
                    }
                }
                rows = next;
            }
            rows.stream().filter(row -> filters == null || Arrays.stream(filters)
                    .allMatch(filter -> filter == null || filter.test(row::value))).forEach(result::add);
        }
        return result;
    }

    /**
     * A detached copy of a stored row: entries copied row by row, references left as ids for the
     * object to look up when they are read.
     */
    private static DynamicObject copy(DynamicObject stored) {
        DynamicObject object = new DynamicObject(stored.getDynamicObjectType());
        stored.getValues().forEach((property, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType());
                ((DynamicObjectCollection) value).forEach(row -> rows.add(copy(row)));
                value = rows;
            }
            object.getValues().put(property, value);
        });
        return object;
    }

    /**
     * Puts the object's values into the stored row in the store's form: references as ids, entry rows
     * with ids.
     */
    private static void putStorable(DynamicObject object, DynamicObject stored) {
        DynamicObjectType type = stored.getDynamicObjectType();
        object.getValues().forEach((property, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectType entryType = type.getEntryType(property) != null ? type.getEntryType(property)
                        : ((DynamicObjectCollection) value).getDynamicObjectType();
                DynamicObjectCollection rows = new DynamicObjectCollection(entryType);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (DynamicObject.getPkOf(row.getPkValue()) == 0L) {
                        row.set("id", DB.genGlobalLongId());
                    }
                    DynamicObject storedRow = new DynamicObject(entryType);
                    putStorable(row, storedRow);
                    rows.add(storedRow);
                }
                value = rows;
            } else if (type.getRefEntity(property) != null) {
                value = DynamicObject.getPkOf(value);
            }
            stored.getValues().put(property, value);
        });
    }

    /**
     * A stored row joined with one row of each entry named in the query.
     */
    private static final class Row {

        private final DynamicObject header;
        private final Map<String, DynamicObject> entryRows;

        private Row(DynamicObject header, Map<String, DynamicObject> entryRows) {
            this.header = header;
            this.entryRows = entryRows;
        }

        private Row with(String entry, DynamicObject entryRow) {
            Map<String, DynamicObject> rows = new HashMap<>(entryRows);
            rows.put(entry, entryRow);
            return new Row(header, rows);
        }

        /**
         * The value at a path: through the joined entry row when the path starts with an entry,
         * then through references (a reference's id at the end of the path).
         */
        private Object value(String path) {
            String[] parts = path.split("\\.");
            if (entryRows.containsKey(parts[0])) {
                DynamicObject entryRow = entryRows.get(parts[0]);
                return entryRow == null || parts.length == 1 ? entryRow : walk(entryRow, parts, 1);
            }
            return walk(header, parts, 0);
        }

        private static Object walk(DynamicObject row, String[] parts, int index) {
            DynamicObjectType type = row.getDynamicObjectType();
            String property = parts[index];
            if (property.endsWith("_id") && type.getRefEntity(property.substring(0, property.length() - 3)) != null) {
                property = property.substring(0, property.length() - 3);
            }
            String refEntity = type.getRefEntity(property);
            Object value = row.getValues().get(property);
            if (index == parts.length - 1) {
                return refEntity != null || value instanceof DynamicObject ? (Object) DynamicObject.getPkOf(value) : value;
            }
            if (refEntity != null && !(value instanceof DynamicObject)) {
                long id = DynamicObject.getPkOf(value);
                if (index == parts.length - 2 && "id".equals(parts[index + 1])) {
                    return id;
                }
                value = table(refEntity).get(id);
            }
            return value instanceof DynamicObject ? walk((DynamicObject) value, parts, index + 1) : null;
        }
    }
}
