/* Stand-in of the host platform: a text property of an entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    public TextProp() {
        super(null, String.class);
    }
}
