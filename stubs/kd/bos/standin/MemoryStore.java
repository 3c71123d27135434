/*
 * Part of the host stand-in: the business data of one run, kept in memory. Entity number -> objects
 * by id. The store keeps its own copies: save copies in, load copies out. New ids are unique across
 * the store, as the host's global ids are (a caller may still store a bill under its project's id).
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;

public final class MemoryStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static final Properties ENTRY_ENTITIES = Declarations.load("entryentities.properties");

    private MemoryStore() {
    }

    /** Forgets all data, and the entity types learned from it. */
    public static synchronized void clear() {
        TABLES.clear();
        EntityMetadataCache.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, key -> new LinkedHashMap<>());
    }

    private static Object key(Object pk) {
        Object value = Values.normalize(pk);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("-?\\d+")) {
            return Long.valueOf((String) value);
        }
        return value;
    }

    /** Stores a copy of the object under its entity, giving it and its entry rows ids as needed. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDynamicObjectType().getName();
        table(entity).put(key(obj.getPkValue()), copy(obj));
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    private static void assignIds(DynamicObject obj) {
        if (Values.isZeroId(obj.getPkValue())) {
            obj.set("id", newId());
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized boolean delete(String entity, Object pk) {
        String[] billEntry = billEntry(entity);
        if (billEntry != null) {
            Object rowKey = key(pk);
            for (DynamicObject bill : table(billEntry[0]).values()) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(billEntry[1]);
                if (rows.removeIf(row -> rowKey.equals(key(row.getPkValue())))) {
                    return true;
                }
            }
            return false;
        }
        return table(entity).remove(key(pk)) != null;
    }

    /** A copy of the stored object, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = table(entity).get(key(pk));
        return stored == null ? null : copy(stored);
    }

    public static synchronized boolean exists(String entity, Object pk) {
        return table(entity).containsKey(key(pk));
    }

    /** Copies of all stored objects of the entity, in the order they were first stored. */
    public static synchronized List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        String[] billEntry = billEntry(entity);
        if (billEntry != null) {
            for (DynamicObject bill : table(billEntry[0]).values()) {
                for (DynamicObject row : bill.getDynamicObjectCollection(billEntry[1])) {
                    DynamicObject obj = newObject(entity);
                    copy(row).getValues().forEach(obj::set);
                    obj.set("billid", bill.getPkValue());
                    result.add(obj);
                }
            }
            return result;
        }
        for (DynamicObject stored : table(entity).values()) {
            result.add(copy(stored));
        }
        return result;
    }

    /** The bill entity and entry that the entity is declared as, or null. */
    private static String[] billEntry(String entity) {
        String declared = ENTRY_ENTITIES.getProperty(entity);
        return declared == null ? null : declared.trim().split("\\.");
    }

    /**
     * Resolves a reference held as a bare id: from the given entity when known, else the first
     * stored object with that id.
     */
    public static synchronized DynamicObject findReference(String entity, Object pk) {
        if (entity != null) {
            return load(entity, pk);
        }
        for (Map.Entry<String, Map<Object, DynamicObject>> table : TABLES.entrySet()) {
            DynamicObject stored = table.getValue().get(key(pk));
            if (stored != null) {
                return copy(stored);
            }
        }
        return null;
    }

    /** A new object of the entity, not yet stored. */
    public static DynamicObject newObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** A copy whose entry rows are copied too; references are shared. */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        target.setParent(source.getParent());
        target.getDataEntityState().setFromDatabase(true);
        for (Map.Entry<String, Object> value : source.getValues().entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value.getValue();
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), target);
                for (DynamicObject row : rows) {
                    DynamicObject rowCopy = copy(row);
                    rowCopy.setParent(target);
                    copied.add(rowCopy);
                }
                target.set(value.getKey(), copied);
            } else {
                target.set(value.getKey(), value.getValue());
            }
        }
        return target;
    }
}
