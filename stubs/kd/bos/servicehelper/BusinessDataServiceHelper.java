/*
 * Stand-in of the host platform: loads whole data entities from the in-memory store. The stand-in
 * always loads every property, whatever the selected fields.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryStore;
import kd.bos.standin.Queries;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return MemoryStore.newObject(entityName);
    }

    /** Forgets cached rows of the type; the stand-in keeps no cache. */
    public static void removeCache(DynamicObjectType type) {
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        return Queries.load(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pkArray) {
            DynamicObject obj = MemoryStore.load(type.getName(), pk);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return MemoryStore.load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return MemoryStore.load(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = Queries.load(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return MemoryStore.load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return MemoryStore.load(entityName, pk);
    }
}
