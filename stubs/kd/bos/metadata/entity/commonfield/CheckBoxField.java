/* Stand-in of the host platform: the metadata of a check box field. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.BooleanProp;

public class CheckBoxField extends Field<BooleanProp> {

    private boolean defValue;

    public boolean isDefValue() {
        return defValue;
    }

    public void setDefValue(boolean defValue) {
        this.defValue = defValue;
    }
}
