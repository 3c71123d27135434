/* Stand-in of the host platform: a boolean property of an entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

    public BooleanProp() {
        super(null, Boolean.class);
    }
}
