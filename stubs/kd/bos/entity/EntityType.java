/* Stand-in of the host platform: an entity type of the business metadata. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    @Override
    protected DynamicObjectType createEntryType(String entryName) {
        return new EntryType(entryName);
    }

    @Override
    protected DynamicCollectionProperty newCollectionProperty(String name, DynamicObjectType itemType) {
        return new EntryProp(name, itemType);
    }
}
