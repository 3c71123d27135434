/* Stand-in of the host platform: a custom control; keeps the data sent to it. */
package kd.bos.ext.form.control;

import kd.bos.form.control.AttachmentPanel;

public class CustomControl extends AttachmentPanel {

    private Object data;

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
