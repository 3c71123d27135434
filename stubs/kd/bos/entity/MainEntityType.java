/* Stand-in of the host platform: the type of a main (stored) entity. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {

    private LocaleString displayName;
    private String appId;

    public MainEntityType(String name) {
        super(name);
    }

    /** The entity and all its entries (and their entries), by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collect(this, entities);
        return entities;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> entities) {
        if (type instanceof EntityType) {
            entities.put(type.getName(), (EntityType) type);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                collect(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), entities);
            }
        }
    }

    /** The caption of the entity; its number when none is set. */
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The application the entity belongs to: the prefix of its number ("src" for src_project), unless set. */
    public String getAppId() {
        if (appId == null && getName() != null) {
            int separator = getName().indexOf('_');
            return separator > 0 ? getName().substring(0, separator) : getName();
        }
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
