/*
 * Stops a push to a purchase order when entries have already been ordered up to their quantity. In
 * list mode SrcContractUtils.varifyDataByList appends text under the key "qtyValidator". In edit
 * mode the selected rows are passed to getExcessIndex unless the header's srctype number is
 * "SYS002". Any text in the builder fails the context and cancels the operation.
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

/**寻源采购合同下推采购订单插件-通用校验扩展：数量校验扩展
 */
public class SrcContractToXhOrderQtyValidator implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext extPluginContext) {
        BeforeDoOperationEventArgs args = extPluginContext.getBeforeDoOperationEventArgs();
        IFormView view = extPluginContext.getView();
        if (null == view) {
            return;
        }
        Map<Object, Object> paramMap = extPluginContext.getParamMap();
        Object isList = paramMap.get("isList");
        StringBuilder sb = new StringBuilder();
        if (null != isList && isList instanceof Boolean && (Boolean) isList == true) {
            SrcContractUtils.varifyDataByList(extPluginContext, sb, "qtyValidator");
        } else {
            DynamicObjectCollection entryentity = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            List<ListSelectedRow> selectedRowList = new ArrayList<>();
            DynamicObjectCollection rows = SrcContractUtils.getSelectRows(view, view.getModel(), entryentity, selectedRowList);
            // The number is read from the form's header entity, not from the selected rows.
            boolean isFAJB = "SYS002".equals(view.getModel().getDataEntity().getString("srctype.number")) ? true : false;
            String excessIndex = "";
            // When the srctype number is "SYS002", excessIndex stays empty, so the quantity
            // message below can never be added.
            if (!isFAJB) {
                excessIndex = SrcContractUtils.getExcessIndex(rows);
            }
            // The message covers rows whose ordered quantity is at or above the entry quantity,
            // for example ordered 10 against a quantity of 10.
            if (excessIndex.length() != 0) {
                sb.append(String.format(ResManager.loadKDString("第%1$s行关联订单数量大于等于数量，无法下推采购订单。", "SrcContractToXhOrderQtyValidator_2",
                        "scm-src-formplugin", new Object[0]), excessIndex)).append('\n');
            }
        }
        if (sb.length() > 0) {
            extPluginContext.setSucced(false);
            extPluginContext.setMessage(sb);
            args.setCancel(true);
        }
    }

}
