package kd.scm.src.common.util;

import static kd.scm.src.common.util.SrcPurListUtil.hasProperty;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Helpers of the negotiation changes made through a bid change (e.g. the change of a negotiation
 * bill's quote deadline).
 */
public class SrcNegotiateChangeUtils {

    /**
     * Links the change page to the negotiation bill it changes: the project's negotiation bill
     * (src_negotiatebill) of the latest turns, an audited one before any other. The project comes
     * from the page itself or from the bid change that holds it. Nothing is set when the project
     * has no negotiation bill.
     */
    public static void setNegotiateBill(IFormView view) {
        if (null == view) {
            return;
        }
        long projectId = getProjectId(view);
        if (projectId <= 0) {
            return;
        }
        QFilter projectFilter = new QFilter("project", "=", projectId);
        DynamicObject negBill = null;
        DynamicObject auditedBill = null;
        for (DynamicObject row : QueryServiceHelper.query("src_negotiatebill", "id,turns,billstatus",
                projectFilter.toArray())) {
            if (null == negBill || turnsOf(row) > turnsOf(negBill)) {
                negBill = row;
            }
            if ("C".equals(row.getString("billstatus")) && (null == auditedBill || turnsOf(row) > turnsOf(auditedBill))) {
                auditedBill = row;
            }
        }
        if (null != auditedBill) {
            negBill = auditedBill;
        }
        if (null != negBill) {
            view.getModel().setValue("negotiate", negBill.getLong("id"));
        }
    }

    /** The turns of a negotiation bill as a number (0 when it is not one). */
    private static long turnsOf(DynamicObject row) {
        String turns = row.getString("turns").trim();
        return turns.matches("\\d+") ? Long.parseLong(turns) : 0L;
    }

    private static long getProjectId(IFormView view) {
        DynamicObject dataEntity = view.getModel().getDataEntity();
        for (String key : new String[] {"project", "projectf7"}) {
            if (hasProperty(dataEntity, key)) {
                long id = PdsCommonUtils.object2Long(dataEntity.get(key));
                if (id > 0) {
                    return id;
                }
            }
        }
        IFormView parentView = SrcBidChangeUtil.getParentView(view);
        if (null == parentView) {
            return 0L;
        }
        DynamicObject parentData = parentView.getModel().getDataEntity();
        if (hasProperty(parentData, "project")) {
            long id = PdsCommonUtils.object2Long(parentData.get("project"));
            if (id > 0) {
                return id;
            }
        }
        return PdsCommonUtils.object2Long(parentData.getPkValue());
    }
}
