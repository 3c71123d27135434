/* Stand-in of the host platform: an opened bill form; its operations work on the store (kd.bos.standin.Operations). */
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Operations;

public class BillView extends FormView implements IBillView {

    private BillOperationStatus billStatus;

    public BillView(BillShowParameter parameter) {
        super(parameter);
        this.billStatus = parameter.getBillStatus();
    }

    @Override
    protected void perform(String operateKey, OperateOption option, OperationResult result) {
        OperationResult done = Operations.execute(operateKey, getEntityId(),
                new DynamicObject[] {getModel().getDataEntity()}, option);
        result.setSuccess(done.isSuccess());
        result.setMessage(done.getMessage());
        result.setSuccessPkIds(done.getSuccessPkIds());
        if (done.isSuccess()) {
            getModel().setDataChanged(false);
        }
    }

    @Override
    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        this.billStatus = status;
    }

    @Override
    public OperationStatus getStatus() {
        return getFormShowParameter().getStatus();
    }

    @Override
    public void setStatus(OperationStatus status) {
        getFormShowParameter().setStatus(status);
    }
}
