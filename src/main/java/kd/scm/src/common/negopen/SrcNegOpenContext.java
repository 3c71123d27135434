/*
 * Carries the result of the negotiation open check: the bill, a success flag that starts true, and
 * a message builder.
 */
package kd.scm.src.common.negopen;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 议价开标上下文：议价单、是否允许开标及开标提示信息。
 */
public class SrcNegOpenContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObject billObj;

    private boolean succed = true;

    private StringBuilder message = new StringBuilder();

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }

    /**
     * Returns the live builder, so callers appending to it change the context's message directly.
     */
    public StringBuilder getMessage() {
        return message;
    }

    public void setMessage(StringBuilder message) {
        // A null argument is replaced by an empty builder, so getMessage never returns null.
        this.message = message == null ? new StringBuilder() : message;
    }
}
