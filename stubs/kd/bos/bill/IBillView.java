/* Stand-in of the host platform: a bill form view. */
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {

    BillOperationStatus getBillStatus();

    void setBillStatus(BillOperationStatus status);

    OperationStatus getStatus();

    void setStatus(OperationStatus status);
}
