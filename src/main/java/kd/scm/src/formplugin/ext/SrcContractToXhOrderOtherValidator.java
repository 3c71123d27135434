/*
 * Checks that the entries being pushed to a purchase order have both a material code and an
 * exchange rate. In list mode SrcContractUtils.varifyDataByList appends text under the key
 * "otherValidator". In edit mode the selected rows are taken from the form, and each empty-field
 * index string adds a localized message. Both branches then share one failure path that sets the
 * message and cancels the operation.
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

/**寻源采购合同下推采购订单插件-物料编码、汇率校验扩展
 */
public class SrcContractToXhOrderOtherValidator implements IExtPluginHandler {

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
            SrcContractUtils.varifyDataByList(extPluginContext, sb, "otherValidator");
        } else {
            DynamicObjectCollection entryentity = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            List<ListSelectedRow> selectedRowList = new ArrayList<>();
            // The list passed in starts empty; a null result ends the check with no message and no
            // cancellation.
            DynamicObjectCollection rows = SrcContractUtils.getSelectRows(view, view.getModel(), entryentity, selectedRowList);
            if (null == rows) {
                return;
            }
            // Both indexes are computed before either message is written, so one push reports
            // missing materials and missing rates together.
            String emptyMaterialIndex = SrcContractUtils.getEmptyMaterialIndex(rows);
            String emptyExrateIndex = SrcContractUtils.getEmptyExrateIndex(rows);
            if (emptyMaterialIndex.length() != 0) {
                sb.append(String.format(ResManager.loadKDString("第%1$s行分录物料编码为空，不允许下推采购订单。", "SrcContractToXhOrderOtherValidator_0",
                        "scm-src-formplugin", new Object[0]), emptyMaterialIndex)).append('\n');
            }
            if (emptyExrateIndex.length() != 0) {
                sb.append(String.format(ResManager.loadKDString("第%1$s行分录汇率为空，不允许下推采购订单。", "SrcContractToXhOrderOtherValidator_1",
                        "scm-src-formplugin", new Object[0]), emptyExrateIndex)).append('\n');
            }
        }
        // This final step is shared by both branches, so text from varifyDataByList and from the
        // edit checks is handled the same way.
        if (sb.length() > 0) {
            extPluginContext.setSucced(false);
            extPluginContext.setMessage(sb);
            args.setCancel(true);
        }
    }
}
