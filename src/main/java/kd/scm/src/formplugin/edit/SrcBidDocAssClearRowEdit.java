/*
 * Removes attachment entry rows before submit when both the file type and the attachment are
 * empty, then redraws the entry grid so the removed rows disappear.
 */
package kd.scm.src.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.util.StringUtils;

/**
 * @Description 提交时清除附件分录空行的编辑插件
 */
public class SrcBidDocAssClearRowEdit extends AbstractBillPlugIn {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "submit":
                deleteInvalidRows();
                break;
            default:
                break;
        }
    }

    /**
     * @Description 删除文件类型和附件均为空的分录行
     */
    private void deleteInvalidRows() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        if (rows == null || rows.size() == 0) {
            return;
        }
        // A row is kept if either field has content; for example, a row with a file type but no
        // attachment survives.
        rows.removeIf(row -> StringUtils.isEmpty(row.getString("packfiletype"))
                && StringUtils.isEmpty(row.getString("bidattach")));
        this.getView().updateView("entryentity");
    }


}
