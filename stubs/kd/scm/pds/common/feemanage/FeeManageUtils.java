/* Replacement of the shared sourcing library: handling of the payments (fees) that suppliers make for a sourcing project. */
package kd.scm.pds.common.feemanage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A payment (src_payment) goes through its pay status ("paystatus"): unpaid "A", paid and waiting
 * for confirmation "B", confirmed "C", rejected "D", exempted "E", returned "F", transferred to
 * the supplier's surplus "G", carried over to the supplier's performance "H". The purchaser handles
 * it with one of six actions, each allowed in some statuses: confirm and reject a paid payment,
 * exempt an unpaid or rejected one, return, transfer or carry over a confirmed one. An action is
 * done on the handling dialog (src_paymenthandle), which writes the new status back.
 */
public class FeeManageUtils {

    /** The payment entity. */
    public static final String PAYMENT_ENTITY = "src_payment";

    /** The dialog that handles one payment action. */
    public static final String PAYMENT_HANDLE_FORM = "src_paymenthandle";

    public static final String UNPAID = "A";
    public static final String PAID = "B";
    public static final String CONFIRMED = "C";
    public static final String REJECTED = "D";
    public static final String EXEMPTED = "E";
    public static final String RETURNED = "F";
    public static final String TRANSFERRED = "G";
    public static final String CARRIEDOVER = "H";

    /** The statuses each action is allowed in. */
    private static final Map<String, String[]> ALLOWED = new HashMap<>(8);

    /** The status each action leaves. */
    private static final Map<String, String> RESULT = new HashMap<>(8);

    static {
        ALLOWED.put("confirm", new String[] {PAID});
        ALLOWED.put("reject", new String[] {PAID});
        ALLOWED.put("exempt", new String[] {UNPAID, REJECTED});
        ALLOWED.put("return", new String[] {CONFIRMED});
        ALLOWED.put("transfer", new String[] {CONFIRMED});
        ALLOWED.put("carryover", new String[] {CONFIRMED});
        RESULT.put("confirm", CONFIRMED);
        RESULT.put("reject", REJECTED);
        RESULT.put("exempt", EXEMPTED);
        RESULT.put("return", RETURNED);
        RESULT.put("transfer", TRANSFERRED);
        RESULT.put("carryover", CARRIEDOVER);
    }

    /** Whether the action's button shows for a payment in the status; buttons of other actions always show. */
    public static boolean isButtonVisible(String opKey, String payStatus) {
        return !ALLOWED.containsKey(opKey) || isAllowed(opKey, payStatus);
    }

    /**
     * Whether the payment's status allows the action (other actions are always allowed). When it
     * does not, or there is no payment, the user gets a tip and the answer is false.
     */
    public static boolean verifyPayStatus(String opKey, DynamicObject paymentObj, IFormView view) {
        if (paymentObj == null) {
            view.showTipNotification(ResManager.loadKDString("付款记录不存在。", "FeeManageUtils_0", "scm-pds-common",
                    new Object[0]));
            return false;
        }
        if (!ALLOWED.containsKey(opKey)) {
            return true;
        }
        String payStatus = paymentObj.getString("paystatus");
        if (isAllowed(opKey, payStatus)) {
            return true;
        }
        view.showTipNotification(String.format(ResManager.loadKDString("付款状态为“%1$s”，不允许%2$s。",
                "FeeManageUtils_1", "scm-pds-common", new Object[0]), getStatusName(payStatus), getOpName(opKey)));
        return false;
    }

    /**
     * Opens the handling dialog of the action for the payment, as a modal form with the payment's
     * data as custom parameters: opkey, entryid (the payment's id), amount, payamount, paydate,
     * suppliertype, supplier, currency, usesurplus, feeamount, and the attachment ids of voucher and
     * voucher2.
     */
    public static void openPaymentHandlePage(String opKey, DynamicObject paymentObj, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(PAYMENT_HANDLE_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = parameter.getCustomParams();
        params.put("opkey", opKey);
        params.put("entryid", paymentObj.getPkValue());
        for (String key : new String[] {"amount", "payamount", "paydate", "suppliertype", "usesurplus", "feeamount"}) {
            params.put(key, paymentObj.get(key));
        }
        for (String key : new String[] {"supplier", "currency"}) {
            DynamicObject ref = paymentObj.getDynamicObject(key);
            params.put(key, ref == null ? null : ref.getPkValue());
        }
        params.put("voucher", getAttachmentIds(paymentObj, "voucher"));
        params.put("voucher2", getAttachmentIds(paymentObj, "voucher2"));
        view.showForm(parameter);
    }

    /**
     * Writes the outcome of an action to its payment (dataMap "entryid"): the new pay status of
     * dataMap "opkey", the opinion (cfmopinion, cfm, cfmdate), surplustype, the vouchers (voucher2,
     * attachment ids), and the amount of the action itself (returnamount, transferamount or
     * carryoveramount). Throws when there is no such payment or no such action.
     */
    public static void updatePaymentStatus(Map<String, Object> dataMap) {
        Object entryId = dataMap.get("entryid");
        DynamicObject paymentObj = entryId == null ? null : BusinessDataServiceHelper.loadSingle(entryId, PAYMENT_ENTITY);
        if (paymentObj == null) {
            throw new KDBizException(ResManager.loadKDString("付款记录不存在。", "FeeManageUtils_0", "scm-pds-common",
                    new Object[0]));
        }
        String opKey = (String) dataMap.get("opkey");
        String newStatus = RESULT.get(opKey);
        if (newStatus == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的付款处理：%1$s。", "FeeManageUtils_2",
                    "scm-pds-common", new Object[0]), opKey));
        }
        paymentObj.set("paystatus", newStatus);
        for (String key : new String[] {"cfmopinion", "cfm", "cfmdate", "surplustype"}) {
            if (dataMap.containsKey(key)) {
                paymentObj.set(key, dataMap.get(key));
            }
        }
        String amountKey = opKey + "amount";
        if (dataMap.containsKey(amountKey)) {
            paymentObj.set(amountKey, dataMap.get(amountKey));
        }
        Object vouchers = dataMap.get("voucher2");
        if (vouchers instanceof Collection) {
            DynamicObjectCollection rows = paymentObj.getDynamicObjectCollection("voucher2");
            rows.clear();
            for (Object attachmentId : (Collection<?>) vouchers) {
                DynamicObject attachment = BusinessDataServiceHelper.loadSingle(attachmentId, "bd_attachment");
                rows.addNew().set("fbasedataid", attachment == null ? attachmentId : attachment);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {paymentObj});
    }

    private static boolean isAllowed(String opKey, String payStatus) {
        String[] statuses = ALLOWED.get(opKey);
        if (statuses == null) {
            return false;
        }
        for (String status : statuses) {
            if (status.equals(payStatus)) {
                return true;
            }
        }
        return false;
    }

    /** The ids of the attachments in the payment's attachment field. */
    private static List<Long> getAttachmentIds(DynamicObject paymentObj, String key) {
        List<Long> ids = new ArrayList<>();
        Object value = paymentObj.get(key);
        if (!(value instanceof DynamicObjectCollection)) {
            return ids;
        }
        for (DynamicObject row : (DynamicObjectCollection) value) {
            long id = row.getLong("fbasedataid");
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static String getStatusName(String payStatus) {
        switch (payStatus == null ? "" : payStatus) {
            case UNPAID:
                return ResManager.loadKDString("待付款", "FeeManageUtils_3", "scm-pds-common", new Object[0]);
            case PAID:
                return ResManager.loadKDString("已付款", "FeeManageUtils_4", "scm-pds-common", new Object[0]);
            case CONFIRMED:
                return ResManager.loadKDString("已确认", "FeeManageUtils_5", "scm-pds-common", new Object[0]);
            case REJECTED:
                return ResManager.loadKDString("已打回", "FeeManageUtils_6", "scm-pds-common", new Object[0]);
            case EXEMPTED:
                return ResManager.loadKDString("已免交", "FeeManageUtils_7", "scm-pds-common", new Object[0]);
            case RETURNED:
                return ResManager.loadKDString("已退还", "FeeManageUtils_8", "scm-pds-common", new Object[0]);
            case TRANSFERRED:
                return ResManager.loadKDString("已结余", "FeeManageUtils_9", "scm-pds-common", new Object[0]);
            case CARRIEDOVER:
                return ResManager.loadKDString("已转履约", "FeeManageUtils_10", "scm-pds-common", new Object[0]);
            default:
                return payStatus == null ? "" : payStatus;
        }
    }

    private static String getOpName(String opKey) {
        switch (opKey) {
            case "confirm":
                return ResManager.loadKDString("确认", "FeeManageUtils_11", "scm-pds-common", new Object[0]);
            case "reject":
                return ResManager.loadKDString("打回", "FeeManageUtils_12", "scm-pds-common", new Object[0]);
            case "exempt":
                return ResManager.loadKDString("免交", "FeeManageUtils_13", "scm-pds-common", new Object[0]);
            case "return":
                return ResManager.loadKDString("退还", "FeeManageUtils_14", "scm-pds-common", new Object[0]);
            case "transfer":
                return ResManager.loadKDString("结余", "FeeManageUtils_15", "scm-pds-common", new Object[0]);
            default:
                return ResManager.loadKDString("转履约", "FeeManageUtils_16", "scm-pds-common", new Object[0]);
        }
    }
}
