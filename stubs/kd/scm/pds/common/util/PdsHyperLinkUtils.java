/*
 * Replacement of the shared sourcing library: hyperlinks that open the bill a field points at, in
 * view status in a new main tab. A link that finds no bill shows a tip instead.
 */
package kd.scm.pds.common.util;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsHyperLinkUtils {

    /** Opens the bill of entityName with this primary key. */
    public static void openTargetBill(IFormView view, String entityName, long pkId) {
        if (pkId <= 0 || !QueryServiceHelper.exists(entityName, pkId)) {
            view.showTipNotification("关联单据不存在或已删除。");
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entityName);
        parameter.setPkId(pkId);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * A click on the entry field fieldName opens the bill of entityName whose billno is the
     * clicked row's value.
     */
    public static void editOpenFormByEntryBillNo(IFormView view, HyperLinkClickEvent args, String fieldName,
            String entityName) {
        if (!fieldName.equals(args.getFieldName())) {
            return;
        }
        Object billNo = view.getModel().getValue(fieldName, args.getRowIndex());
        if (billNo == null || billNo.toString().trim().isEmpty()) {
            return;
        }
        DynamicObject bill = QueryServiceHelper.queryOne(entityName, "id",
                new QFilter("billno", "=", billNo.toString().trim()).toArray());
        openTargetBill(view, entityName, bill == null ? 0L : bill.getLong("id"));
    }

    /**
     * A click on the list column fieldName opens the bill of entityName whose id the clicked list
     * row's bill holds in idField; the list's own handling of the click is cancelled.
     */
    public static void listOpenFormByBillId(IFormView view, HyperLinkClickArgs args, String fieldName, String idField,
            String entityName) {
        if (!fieldName.equals(args.getFieldName())) {
            return;
        }
        args.setCancel(true);
        BillList list = view.getControl("billlistap");
        ListSelectedRow selected = list == null ? null : list.getCurrentSelectedRowInfo();
        if (selected == null) {
            return;
        }
        DynamicObject row = QueryServiceHelper.queryOne(list.getBillFormId(), idField,
                new QFilter("id", "=", selected.getPrimaryKeyValue()).toArray());
        long targetId = row == null ? 0L : row.getLong(idField);
        openTargetBill(view, entityName, targetId);
    }
}
