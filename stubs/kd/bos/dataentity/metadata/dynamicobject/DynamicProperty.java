/*
 * Stand-in of the host platform: a property of a DynamicObjectType. The stand-in has no form
 * metadata, so a property is registered the first time a value is set under its name, of that
 * value's kind (none for null); for a reference (a DynamicObject value) it remembers the entity that
 * the value belongs to.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private String name;
    private LocaleString displayName;
    private String alias;
    private boolean dbIgnore;
    private Class<?> propertyType;
    private String refEntity;
    private DynamicObjectType parent;

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType == null ? Object.class : propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The caption of the property; its name when none is set. */
    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    /** The entity a reference property points at, as learned from its values; null otherwise. */
    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
