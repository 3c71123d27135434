/*
 * Stops a push to a purchase order when an entry's supplier is a potential supplier. In list mode
 * SrcContractUtils.varifyDataByList appends text under the key "supplierValidator". In edit mode
 * the selected form rows are passed with the builder to getPotentialSupplierIndex, and a non-empty
 * result adds a localized message. Any text in the builder fails the context and cancels the
 * operation.
 */
package kd.scm.src.formplugin.ext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.contract.SrcContractUtils;

/**寻源采购合同下推采购订单插件-通用校验扩展，潜在供应商
 */
public class SrcContractToXhOrderSupplierValidator implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext extPluginContext) {
        BeforeDoOperationEventArgs args = extPluginContext.getBeforeDoOperationEventArgs();
        IFormView view = extPluginContext.getView();
        if (null == view) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        Map<Object, Object> paramMap = extPluginContext.getParamMap();
        Object isList = paramMap.get("isList");
        if (null != isList && isList instanceof Boolean && (Boolean) isList == true) {
            SrcContractUtils.varifyDataByList(extPluginContext, sb, "supplierValidator");
        } else {
            DynamicObjectCollection entryentity = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

            List<ListSelectedRow> selectedRowList = new ArrayList<>();
            DynamicObjectCollection rows = SrcContractUtils.getSelectRows(view, view.getModel(), entryentity, selectedRowList);
            // No selected rows means no check and no message.
            if (null == rows) {
                return;
            }
            // The builder is passed along with the rows, so the helper may add text even when it
            // returns an empty index.
            String potentialSupplierIndex = SrcContractUtils.getPotentialSupplierIndex(rows, sb);
            if (potentialSupplierIndex.length() != 0) {
                sb.append(String.format(ResManager.loadKDString("第%1$s行分录供应商为潜在供应商，不允许下推采购订单。", "SrcContractToXhOrderSupplierValidator_0",
                        "scm-src-formplugin", new Object[0]), potentialSupplierIndex)).append('\n');
            }
        }
        // Checking sb instead of the index also catches text added only by the helper.
        if (sb.length() > 0) {
            extPluginContext.setSucced(false);
            extPluginContext.setMessage(sb);
            args.setCancel(true);
        }
    }

}
