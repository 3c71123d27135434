/*
 * Stand-in of the host platform: the entity types by entity number. The stand-in has no metadata
 * store: a type is made the first time its entity is named and then learns its properties from
 * the values set on its objects. Where no value shows what a field refers to, the declarations in
 * src/main/resources/entities.properties give it: "entity.field = refEntity" for a reference field,
 * "entity.field = [refEntity]" for a multi-select field, "entity.entry.field = ..." for an entry's field.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Declarations;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Properties DECLARATIONS = Declarations.load("entities.properties");

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, EntityMetadataCache::declared);
    }

    /** Forgets the types and what they learned (the stand-in's store does this when it is cleared). */
    public static void clear() {
        TYPES.clear();
    }

    private static MainEntityType declared(String entityNumber) {
        MainEntityType type = new BillEntityType(entityNumber);
        for (String key : DECLARATIONS.stringPropertyNames()) {
            String[] path = key.split("\\.");
            if (!path[0].equals(entityNumber)) {
                continue;
            }
            DynamicObjectType holder = type;
            for (int i = 1; i < path.length - 1; i++) {
                holder = holder.getOrCreateEntryType(path[i]);
            }
            String field = path[path.length - 1];
            String refEntity = DECLARATIONS.getProperty(key).trim();
            if (refEntity.startsWith("[")) {
                holder = holder.getOrCreateEntryType(field);
                field = "fbasedataid";
                refEntity = refEntity.substring(1, refEntity.length() - 1).trim();
            }
            DynamicProperty property = new DynamicProperty(field, DynamicObject.class);
            property.setRefEntity(refEntity);
            holder.addProperty(property);
        }
        return type;
    }
}
