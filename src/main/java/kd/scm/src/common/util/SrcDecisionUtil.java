package kd.scm.src.common.util;

import static kd.scm.src.common.util.SrcPurListUtil.hasProperty;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Helpers of the decision (award) bill src_decision and its components.
 */
public class SrcDecisionUtil {

    private static final BigDecimal HUNDRED = new BigDecimal("100");

    /**
     * Clears the summed contract amounts (sumtaxamount, sumamount) of the decision or
     * pre-decision that holds the page, because an edit on the page makes them stale; the parent
     * page is then refreshed. Under any other parent nothing happens.
     */
    public static void clearSumTaxAmount(IFormView view) {
        if (null == view) {
            return;
        }
        IFormView parentView = view.getParentView();
        if (null == parentView) {
            return;
        }
        String entityId = parentView.getEntityId();
        if (!"src_decision".equals(entityId) && !"src_predecision".equals(entityId)) {
            return;
        }
        parentView.getModel().setValue("sumtaxamount", null);
        parentView.getModel().setValue("sumamount", null);
        view.sendFormAction(parentView);
    }

    /**
     * Whether the decision is confirmed, that is submitted or audited. With isComponent the object
     * is a component page's data and the decision is the stored one with the component's parentid
     * (else its own id); otherwise the object is the decision itself.
     */
    public static boolean isDecisionConfirm(DynamicObject billObj, boolean isComponent) {
        if (null == billObj) {
            return false;
        }
        String billStatus;
        if (isComponent) {
            long decisionId = hasProperty(billObj, "parentid") ? PdsCommonUtils.object2Long(billObj.get("parentid"))
                    : 0L;
            if (decisionId == 0L) {
                decisionId = PdsCommonUtils.object2Long(billObj.getPkValue());
            }
            DynamicObject decisionObj = QueryServiceHelper.queryOne("src_decision", "billstatus",
                    new QFilter("id", "=", decisionId).toArray());
            billStatus = null == decisionObj ? "" : decisionObj.getString("billstatus");
        } else {
            billStatus = billObj.getString("billstatus");
        }
        return BillStatusEnum.SUBMIT.getVal().equals(billStatus) || BillStatusEnum.AUDIT.getVal().equals(billStatus);
    }

    /**
     * Splits a winner row's new amount over its signing parties (subentryentity): each party's
     * field gets amount × signrate / 100, or null when the party has no sign rate.
     *
     * @param model     the decision summary model
     * @param index     the winner row (in entryentity)
     * @param rowObj    that row's data
     * @param amount    its new amount
     * @param fieldName signamount or signtaxamount
     */
    public static void setSubEntryEntityAmount(IDataModel model, int index, DynamicObject rowObj, BigDecimal amount,
            String fieldName) {
        if (null == rowObj) {
            return;
        }
        DynamicObjectCollection subRows = rowObj.getDynamicObjectCollection("subentryentity");
        if (subRows.isEmpty()) {
            return;
        }
        // The sub-entry rows are addressed relative to the focused parent row.
        model.setEntryCurrentRowIndex("entryentity", index);
        for (int j = 0; j < subRows.size(); j++) {
            BigDecimal signRate = subRows.get(j).getBigDecimal("signrate");
            if (null == amount || signRate.compareTo(BigDecimal.ZERO) <= 0) {
                model.setValue(fieldName, null, j);
                continue;
            }
            int scale = Math.max(2, amount.scale());
            model.setValue(fieldName, amount.multiply(signRate).divide(HUNDRED, scale, RoundingMode.HALF_UP), j);
        }
    }
}
