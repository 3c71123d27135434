/*
 * Stand-in of the host platform: the type of a DynamicObject. Properties are learned from the
 * values set on objects of the type (see DynamicProperty); entry properties hold the row type.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable {

    private String name;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicObjectType parent;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** The type that holds this one as an entry, or null for a main entity type. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public void addProperty(IDataEntityProperty property) {
        if (!properties.containsKey(property.getName())) {
            properties.add(property);
            if (property instanceof DynamicProperty) {
                ((DynamicProperty) property).setParent(this);
            }
        }
    }

    /**
     * Registers the property that a value is set under, of that first value's kind (none for null). A
     * later value of another kind does not fix it: a text field first set to null does not turn into
     * a number field when a number is set later. A reference value makes it a reference to the
     * value's entity.
     */
    public void learn(String propertyName, Object value) {
        if (propertyName == null || propertyName.indexOf('.') >= 0) {
            return;
        }
        IDataEntityProperty property = properties.get(propertyName);
        if (value instanceof DynamicObjectCollection) {
            if (!(property instanceof DynamicCollectionProperty)) {
                properties.remove(property);
                addProperty(newCollectionProperty(propertyName,
                        ((DynamicObjectCollection) value).getDynamicObjectType()));
            }
            return;
        }
        if (property == null) {
            property = new DynamicProperty(propertyName, value == null ? null : value.getClass());
            addProperty(property);
        }
        if (property instanceof DynamicProperty && value != null) {
            DynamicProperty dynamicProperty = (DynamicProperty) property;
            if (value instanceof DynamicObject) {
                dynamicProperty.setPropertyType(DynamicObject.class);
                DynamicObjectType valueType = ((DynamicObject) value).getDynamicObjectType();
                if (valueType != null && valueType.getParent() == null) {
                    dynamicProperty.setRefEntity(valueType.getName());
                }
            }
        }
    }

    /** The row type of the entry property with this name, created (as an EntryType) if missing. */
    public DynamicObjectType getOrCreateEntryType(String entryName) {
        IDataEntityProperty property = properties.get(entryName);
        if (property instanceof DynamicCollectionProperty) {
            return ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
        }
        DynamicObjectType itemType = createEntryType(entryName);
        itemType.setParent(this);
        properties.remove(property);
        addProperty(newCollectionProperty(entryName, itemType));
        return itemType;
    }

    protected DynamicCollectionProperty newCollectionProperty(String name, DynamicObjectType itemType) {
        return new DynamicCollectionProperty(name, itemType);
    }

    /** Registers a property of the given value class; returns it. */
    public DynamicProperty registerProperty(String name, Class<?> propertyType, Object defaultValue,
            boolean readOnly) {
        DynamicProperty property = new DynamicProperty(name, propertyType);
        addProperty(property);
        return property;
    }

    /** A copy whose properties (and entry row types) can change without changing this type. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        for (IDataEntityProperty property : properties) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = (DynamicObjectType) ((DynamicCollectionProperty) property)
                        .getDynamicCollectionItemPropertyType().clone();
                itemType.setParent(copy);
                copy.addProperty(newCollectionProperty(property.getName(), itemType));
            } else {
                copy.properties.add(property);
            }
        }
        return copy;
    }

    protected DynamicObjectType createEntryType(String entryName) {
        return new DynamicObjectType(entryName);
    }

    @Override
    public String toString() {
        return name;
    }
}
