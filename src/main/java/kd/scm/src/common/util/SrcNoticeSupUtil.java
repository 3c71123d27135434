package kd.scm.src.common.util;

import static kd.scm.src.common.util.SrcPurListUtil.hasProperty;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * The letters to suppliers of a sourcing project: the invitation (src_notifysupplier, from the
 * project) and the (pre-)award notices (src_decisionnotice, from the decision). A letter bill
 * names the bill it is written for in billid, and a notice its letter type in letterstype
 * ("PREWIN" or "WIN").
 */
public class SrcNoticeSupUtil {

    private static final String INVITE_NOTICE = "src_notifysupplier";
    private static final String DECISION_NOTICE = "src_decisionnotice";

    /** Opens the project's invitation letter (src_notifysupplier). */
    public static void showNoticeSup(DynamicObject billObj, IFormView view) {
        showNotice(billObj, view, INVITE_NOTICE, null);
    }

    /** Opens the decision's award (WIN) or pre-award (PREWIN) notice (src_decisionnotice). */
    public static void showNoticeSup(DynamicObject billObj, IFormView view, PdsLettersTypeEnum lettersType) {
        showNotice(billObj, view, null == lettersType ? INVITE_NOTICE : DECISION_NOTICE, lettersType);
    }

    /**
     * After an operation on the project (no letter type: the invitation) or the decision (a
     * letter type), reminds the user with the message to send the letter to the suppliers, unless
     * the letter has already been sent (its bill is audited).
     *
     * @param opKey the operation that was done (submit, audit)
     */
    public static void notifySupplier(IFormView view, DynamicObject billObj, String opKey,
            PdsLettersTypeEnum lettersType, String message) {
        if (null == view || null == billObj || null == message || message.isEmpty()) {
            return;
        }
        long billId = PdsCommonUtils.object2Long(billObj.getPkValue());
        String noticeEntity = null == lettersType ? INVITE_NOTICE : DECISION_NOTICE;
        QFilter qfilter = getNoticeFilter(billId, lettersType);
        qfilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        if (billId > 0 && QueryServiceHelper.exists(noticeEntity, qfilter.toArray())) {
            return;
        }
        view.showMessage(message);
    }

    /**
     * Opens the letter bill of the bill in a new tab: the stored letter of the bill (and letter
     * type) for editing, or a new one that gets the bill, its project and the letter type as
     * parameters. A tip is shown for an unsaved bill.
     */
    private static void showNotice(DynamicObject billObj, IFormView view, String noticeEntity,
            PdsLettersTypeEnum lettersType) {
        if (null == view || null == billObj) {
            return;
        }
        long billId = PdsCommonUtils.object2Long(billObj.getPkValue());
        if (billId <= 0) {
            view.showTipNotification(ResManager.loadKDString("请先保存单据。", "SrcNoticeSupUtil_0", "scm-src-common",
                    new Object[0]));
            return;
        }
        long projectId = hasProperty(billObj, "project") ? PdsCommonUtils.object2Long(billObj.get("project")) : 0L;
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("billid", billId);
        paramMap.put("project", projectId > 0 ? projectId : billId);
        paramMap.put("entityname", billObj.getDataEntityType().getName());
        if (null != lettersType) {
            paramMap.put("letterstype", getLettersTypeKey(lettersType));
        }
        DynamicObject noticeObj = QueryServiceHelper.queryOne(noticeEntity, "id",
                getNoticeFilter(billId, lettersType).toArray());
        Object pkId = null == noticeObj ? null : noticeObj.get("id");
        OpenFormUtils.openBillPage(view, noticeEntity, pkId, BillOperationStatus.EDIT, ShowType.MainNewTabPage,
                paramMap, null);
    }

    private static QFilter getNoticeFilter(long billId, PdsLettersTypeEnum lettersType) {
        QFilter qfilter = new QFilter("billid", "=", billId);
        if (null != lettersType) {
            qfilter.and("letterstype", "=", getLettersTypeKey(lettersType));
        }
        return qfilter;
    }

    /** The letter type as stored on a letter bill: "PREWIN" or "WIN". */
    private static String getLettersTypeKey(PdsLettersTypeEnum lettersType) {
        return PdsLettersTypeEnum.PREWIN == lettersType ? "PREWIN" : "WIN";
    }
}
