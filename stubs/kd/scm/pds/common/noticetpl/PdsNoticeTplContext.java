/* Replacement of the shared sourcing library: a notice template and the bill its content is built from. */
package kd.scm.pds.common.noticetpl;

import kd.bos.dataentity.entity.DynamicObject;

public class PdsNoticeTplContext {

    private final DynamicObject noticeTpl;
    private final DynamicObject billObj;

    public PdsNoticeTplContext(DynamicObject noticeTpl, DynamicObject billObj) {
        this.noticeTpl = noticeTpl;
        this.billObj = billObj;
    }

    public DynamicObject getNoticeTpl() {
        return noticeTpl;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }
}
