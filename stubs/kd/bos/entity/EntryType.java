/* Stand-in of the host platform: the row type of an entry. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }

    public void registerSimpleProperty(kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property) {
        addProperty(property);
    }

    @Override
    protected DynamicObjectType createEntryType(String entryName) {
        return new SubEntryType(entryName);
    }
}
