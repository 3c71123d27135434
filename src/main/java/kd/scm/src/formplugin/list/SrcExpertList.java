/*
 * After a successful "expertchange" operation, opens an expert change bill for the first selected
 * expert through SrcExpertChangeUtils.openChangeBillByPur.
 */
package kd.scm.src.formplugin.list;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.expertchange.SrcExpertChangeUtils;

/**
 * SRC专家库-列表界面插件
 *
 */
public class SrcExpertList extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        switch (opKey) {
            case "expertchange":
                // A missing or failed operation result stops the flow, so no change bill opens.
                if (null == args.getOperationResult() || !args.getOperationResult().isSuccess()) {
                    return;
                }
                openExpertChangeBill();
                break;
            default:
                break;
        }
    }

    /**
     * 打开专家信息变更单
     */
    private void openExpertChangeBill() {
        BillList list = (BillList) this.getView().getControl("billlistap");
        Object[] pkValues = list.getSelectedRows().getPrimaryKeyValues();
        // With nothing selected, nothing opens.
        if (null == pkValues || pkValues.length == 0) {
            return;
        }
        // Only the first selected row is used. For example, with three experts selected, the
        // change bill opens for the first one.
        long expertId = PdsCommonUtils.object2Long(pkValues[0]);
        SrcExpertChangeUtils.openChangeBillByPur(this.getView(), expertId);
    }
}
