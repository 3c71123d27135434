/* Stand-in of the host platform: a decimal field editor. */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DecimalEdit extends TextEdit {

    /** The model property the editor is bound to. */
    public IDataEntityProperty getProperty() {
        return getModel().getProperty(getFieldKey());
    }
}
