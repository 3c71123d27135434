/* Stand-in of the host platform: an opened bill form; its operations work on the store (kd.bos.standin.Operations), its refresh reloads it. */
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.MemoryStore;
import kd.bos.standin.Operations;

public class BillView extends FormView implements IBillView {

    private BillOperationStatus billStatus;

    public BillView(BillShowParameter parameter) {
        super(parameter);
        this.billStatus = parameter.getBillStatus();
    }

    /** "refresh" shows the bill as stored again (kd.bos.standin.Host.load); other operations work on the store. */
    @Override
    protected OperationResult perform(String operateKey, OperateOption option) {
        // Refresh reloads from the in-memory store, not a database, and leaves the form untouched
        // when the bill was never stored.
        if ("refresh".equals(operateKey)) {
            DynamicObject stored = MemoryStore.load(getEntityId(), getModel().getDataEntity().getPkValue());
            if (stored != null) {
                Host.load(this, stored);
            }
            return new OperationResult();
        }
        OperationResult result = Operations.execute(operateKey, getEntityId(),
                new DynamicObject[] {getModel().getDataEntity()}, option);
        if (result.isSuccess()) {
            getModel().setDataChanged(false);
        }
        return result;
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
