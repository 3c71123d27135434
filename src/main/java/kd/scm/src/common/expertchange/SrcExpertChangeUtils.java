/*
 * Opens a buyer-side change bill for an expert, reusing any change bill of that expert that is not
 * yet audited and otherwise creating one. openChangeBillByPur checks that the expert exists and
 * queries for such a bill. If none is found it calls createChangeBill, which copies the expert's
 * header fields into a new saved bill. The bill then opens in edit mode on a new main tab.
 */
package kd.scm.src.common.expertchange;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.util.OpenFormUtils;

/**
 * 专家信息变更：采购方发起的变更单（isselfhelp 为 false）。专家已有未审核的变更单时打开它继续编辑，
 * 否则以专家当前信息（不含分录）生成一张暂存的变更单并打开。
 */
public class SrcExpertChangeUtils {

    public static final String EXPERT = "src_expert";

    public static final String CHANGE_BILL = "src_expertchgaudit";

    /** 单据状态：暂存 */
    private static final String STATUS_SAVE = "A";

    /** 单据状态：已审核 */
    private static final String STATUS_AUDIT = "C";

    /**
     * 由采购方打开专家的变更单。
     */
    public static void openChangeBillByPur(IFormView view, long expertId) {
        // A zero id means no expert is selected, so nothing is shown or opened.
        if (expertId == 0L) {
            return;
        }
        DynamicObject expert = BusinessDataServiceHelper.loadSingle(expertId, EXPERT);
        if (expert == null) {
            view.showTipNotification(ResManager.loadKDString("专家不存在，无法变更。", "SrcExpertChangeUtils_0",
                    "scm-src-common", new Object[0]));
            return;
        }
        QFilter filter = new QFilter("expert", "=", expertId);
        // Any status other than C counts as still open, so an unfinished change bill is reopened
        // rather than duplicated.
        filter.and("status", "!=", STATUS_AUDIT);
        DynamicObject openBill = QueryServiceHelper.queryOne(CHANGE_BILL, "id", filter.toArray());
        Object billId = openBill == null ? createChangeBill(expert) : openBill.get("id");
        Map<String, Object> paramMap = new HashMap<>(1);
        // The expert id is handed to the opened page as a custom parameter.
        paramMap.put("expert", expertId);
        OpenFormUtils.openBillPage(view, CHANGE_BILL, billId, BillOperationStatus.EDIT, ShowType.MainNewTabPage,
                paramMap, null);
    }

    /**
     * 以专家当前信息生成暂存的变更单，返回其 id。
     */
    private static Object createChangeBill(DynamicObject expert) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(CHANGE_BILL);
        for (IDataEntityProperty property : expert.getDataEntityType().getProperties()) {
            String name = property.getName();
            // Identity, status and bill number belong to the new bill rather than to the expert,
            // so they are not copied.
            if ("id".equals(name) || "status".equals(name) || "billno".equals(name)) {
                continue;
            }
            Object value = expert.get(name);
            // Entry collections are skipped, so the new bill starts with header values only.
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            bill.set(name, value);
        }
        // This is set after the copy loop, so whatever the loop copied under this name is replaced
        // by the expert object itself.
        bill.set("expert", expert);
        bill.set("isselfhelp", Boolean.FALSE);
        bill.set("status", STATUS_SAVE);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill.getPkValue();
    }
}
