/*
 * Handles hyperlink clicks in a purchase-list entry. The srcbillno column opens the source bill
 * recorded on the row, and a column holding a referenced object opens that object's bill. openBill
 * opens in view mode on a new main tab and ignores a missing entity key or a null or zero key.
 */
package kd.scm.src.common.hyperlink;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.OpenFormUtils;

/**
 * 采购清单分录的超链接：来源单据编号（srcbillno）打开行上记录的来源单据（srcentitykey、srcbillid），
 * 基础资料或单据引用字段打开所引用的单据，均为查看状态、新页签。
 */
public class SrcPurListHyperlinkHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    public static final String DEFAULT_ENTRY = "entryentity";

    @Override
    public void process(ExtPluginContext context) {
        IFormView view = context.getView();
        HyperLinkClickEvent evt = context.getHyperLinkClickEvent();
        if (view == null || evt == null) {
            return;
        }
        // The entry key comes from the clicked control, falling back to entryentity when the
        // source is not a Control or has no key.
        String entryKey = evt.getSource() instanceof Control ? ((Control) evt.getSource()).getKey() : DEFAULT_ENTRY;
        if (entryKey == null || entryKey.isEmpty()) {
            entryKey = DEFAULT_ENTRY;
        }
        DynamicObject row = view.getModel().getEntryRowEntity(entryKey, evt.getRowIndex());
        if (row == null) {
            return;
        }
        String fieldName = evt.getFieldName();
        if ("srcbillno".equals(fieldName)) {
            openBill(view, row.getString("srcentitykey"), row.getLong("srcbillid"));
            return;
        }
        // Plain values such as text or numbers are not DynamicObject, so clicks on them open
        // nothing.
        Object value = row.get(fieldName);
        if (value instanceof DynamicObject) {
            DynamicObject target = (DynamicObject) value;
            openBill(view, target.getDataEntityType().getName(), target.getPkValue());
        }
    }

    private void openBill(IFormView view, String entityKey, Object pk) {
        // Comparing the text form treats both a Long 0 and a String "0" key as no bill.
        if (entityKey == null || entityKey.isEmpty() || pk == null || "0".equals(String.valueOf(pk))) {
            return;
        }
        OpenFormUtils.openBillPage(view, entityKey, pk, BillOperationStatus.VIEW, ShowType.MainNewTabPage, null,
                null);
    }
}
