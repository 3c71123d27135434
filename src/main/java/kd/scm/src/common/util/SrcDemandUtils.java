package kd.scm.src.common.util;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsPurlistUtils;

/**
 * Helpers of the sourcing demand bill (src_demand).
 */
public class SrcDemandUtils {

    /**
     * Writes the reference prices into the demand's entry rows (entryentity) through the
     * reference-price handlers registered under "ISrcReferPriceHandler_demand": the rows' material
     * and unit, the header currency and the header org as purchasing org (entryorg per row).
     */
    public static void updateReferPrice(DynamicObject billObj) {
        if (null == billObj) {
            return;
        }
        ExtPluginContext context = new ExtPluginContext();
        context.setBillObj(billObj);
        context.setRows(billObj.getDynamicObjectCollection("entryentity").toArray(new DynamicObject[0]));
        context.getParamMap().put("currency", billObj.getLong("currency.id"));
        context.getParamMap().put("fieldnamecurrency", "currency.id");
        context.getParamMap().put("fieldnamematerial", "material.id");
        context.getParamMap().put("fieldnameunit", "unit.id");
        context.getParamMap().put("purorg", billObj.getLong("org.id"));
        context.getParamMap().put("orgfieldname", "entryorg");
        PdsPurlistUtils.executeReferPrice("ISrcReferPriceHandler_demand", context, false);
    }

    /**
     * After a successful push of the demand to sourcing: the project made from the demand (the
     * latest src_project whose srcbillid is the demand's id) opens in a new tab with a success
     * note, or the operation's own message is shown when no project is found; the demand is then
     * refreshed.
     */
    public static void afterPushOperation(AfterDoOperationEventArgs args, IFormView view) {
        if (null == args || null == view) {
            return;
        }
        OperationResult result = args.getOperationResult();
        if (null == result || !result.isSuccess()) {
            return;
        }
        long demandId = PdsCommonUtils.object2Long(view.getModel().getDataEntity().getPkValue());
        DynamicObject projectObj = null;
        if (demandId > 0) {
            QFilter qfilter = new QFilter("srcbillid", "=", demandId);
            qfilter.and("srcbilltype", "=", view.getEntityId());
            for (DynamicObject row : QueryServiceHelper.query("src_project", "id,billno", qfilter.toArray(),
                    "createtime desc")) {
                projectObj = row;
                break;
            }
        }
        if (null != projectObj) {
            view.showSuccessNotification(String.format(ResManager.loadKDString("已生成寻源项目：%s。",
                    "SrcDemandUtils_0", "scm-src-common", new Object[0]), projectObj.getString("billno")));
            OpenFormUtils.openBillPage(view, "src_project", projectObj.get("id"), BillOperationStatus.EDIT,
                    ShowType.MainNewTabPage, null, null);
        } else {
            String message = result.getMessage();
            view.showSuccessNotification(null == message || message.trim().isEmpty()
                    ? ResManager.loadKDString("下推寻源成功。", "SrcDemandUtils_1", "scm-src-common", new Object[0])
                    : message);
        }
        view.invokeOperation("refresh");
    }
}
