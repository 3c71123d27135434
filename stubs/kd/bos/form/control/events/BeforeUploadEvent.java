/* Stand-in of the host platform: fired before a file is uploaded through a control. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeUploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeUploadEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
