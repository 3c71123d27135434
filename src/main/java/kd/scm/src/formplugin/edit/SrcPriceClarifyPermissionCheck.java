/*
 * Guard that runs when a bill is opened: if the bill has isclarify equal to 1, the current user
 * must hold a specific permission item on that entity, otherwise opening is cancelled with a
 * message naming the form. Bills opened from workflow, marked by the custom parameter SOURCE equal
 * to WF, skip the check.
 */
package kd.scm.src.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 单据打开时，若单据已勾选价格澄清，则当前用户需要具备价格澄清权限，
 * 否则不允许打开单据
 */
public class SrcPriceClarifyPermissionCheck extends AbstractBillPlugIn {

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // 工作流标识
        String source = (String) args.getFormShowParameter().getCustomParam("SOURCE");
        BillShowParameter formShowParam = (BillShowParameter) args.getFormShowParameter();
        long userId = RequestContext.get().getCurrUserId();
        // The app id and the permission item id below are fixed identifiers passed unchanged to
        // the permission check.
        String appId = "0DUM2+6E41IA";
        String entityNum = formShowParam.getFormId();
        String entityName = formShowParam.getFormName();
        String permItemId = "/I79P0UWEBBG";
        long billId = PdsCommonUtils.object2Long(formShowParam.getPkId());
        // Workflow opens return before any query or permission lookup runs.
        if ("WF".equals(source)) {
            return;
        }

        // The query matches only when the row with this id has isclarify equal to 1, so bills
        // without clarification, and ids that are not found, open normally.
        QFilter qfilter = new QFilter("id", "=", billId);
        qfilter.and("isclarify", "=", "1");
        if (!QueryServiceHelper.exists(entityNum, qfilter.toArray())) {
            return;
        }

        boolean hasSpecificPerm = PermissionServiceHelper.checkPermission(userId, appId, entityNum, permItemId);
        if (!hasSpecificPerm) {
            args.setCancel(true);
            // The form's display name fills the %s in the localized message.
            args.setCancelMessage(String.format(
                    ResManager.loadKDString("您没有%s单据的价格澄清权限。",
                            "SrcPriceClarifyPermissionCheck_0", "scm-src-formplugin", new Object[]{}),
                    entityName));
        }
    }
}
