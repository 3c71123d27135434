/*
 * Handles the configquery operation after it runs by opening the bid-open configuration query bill
 * for the project in projectf7. The bill opens in view mode on a new main tab, and other operation
 * keys are ignored.
 */
package kd.scm.src.formplugin.comp;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.OpenFormUtils;

public class SrcBidAssessLogPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch(operateKey){
            case "configquery":
                // The primary key of the base data in projectf7 is used as the id of the bill to
                // open.
                OpenFormUtils.openBillPage(getView(), "src_bidopenconfigquery", SrmCommonUtil.getPkValue(getModel()
                                .getDataEntity().getDynamicObject("projectf7")), BillOperationStatus.VIEW,
                        ShowType.MainNewTabPage, null, null);
                break;
        }
    }
}
