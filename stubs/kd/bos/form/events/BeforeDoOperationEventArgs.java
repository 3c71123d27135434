/* Stand-in of the host platform: fired before an operation runs; a plug-in may cancel it. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;
    private String cancelMessage;
    private final ListSelectedRowCollection listSelectedData;

    public BeforeDoOperationEventArgs(Object source) {
        this(source, new ListSelectedRowCollection());
    }

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.listSelectedData = listSelectedData;
    }

    /** The rows selected in the list the operation runs on (empty on a bill form). */
    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
