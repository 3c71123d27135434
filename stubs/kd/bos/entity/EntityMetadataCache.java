/*
 * Stand-in of the host platform: the entity types by entity number. The stand-in has no metadata
 * store: a type is made the first time its entity is named and then learns its properties from
 * the values set on its objects.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, BillEntityType::new);
    }
}
