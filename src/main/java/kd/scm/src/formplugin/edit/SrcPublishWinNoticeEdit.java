/*
 * After the noticesup operation, reloads the full decision bill by this form's primary key and
 * passes it to SrcNoticeSupUtil to show the winning-supplier notice of type WIN.
 */
package kd.scm.src.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.util.SrcNoticeSupUtil;

/**
 * 发布中标通知书
 */
public class SrcPublishWinNoticeEdit extends AbstractBillPlugIn {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        switch (opKey) {
            // Only noticesup is handled; every other operation key is ignored.
            case "noticesup":

                DynamicObject decisionObj = (DynamicObject) BusinessDataServiceHelper
                        .loadSingle(PdsCommonUtils.getPkValue(getModel().getDataEntity()), "src_decision");
                SrcNoticeSupUtil.showNoticeSup(decisionObj, getView(), PdsLettersTypeEnum.WIN);

                break;
        }


    }
}
