/* Stand-in of the host platform: a property of a data entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    Class<?> getPropertyType();

    LocaleString getDisplayName();

    /** The type that holds the property (the entry's row type for an entry field). */
    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
