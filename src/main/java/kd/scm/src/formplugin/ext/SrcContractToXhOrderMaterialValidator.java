/*
 * Checks material data before sourcing contract entries are pushed to a purchase order. In list
 * mode SrcContractUtils.varifyDataByList fills a StringBuilder under the key "materialValidator",
 * and any text fails the context and cancels the operation. In edit mode the same edit-side helper
 * as the purchase contract check is called with the context, and this class adds no message of its
 * own.
 */
package kd.scm.src.formplugin.ext;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.contract.SrcContractUtils;

/**寻源采购合同下推采购订单插件-物料编码校验扩展
 */
public class SrcContractToXhOrderMaterialValidator implements IExtPluginHandler {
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
            // The other order validators call the same helper with a different key string.
            SrcContractUtils.varifyDataByList(extPluginContext, sb, "materialValidator");
            if (sb.length() > 0) {
                extPluginContext.setSucced(false);
                extPluginContext.setMessage(sb);
                // Cancelling the before-operation event stops the push itself, not just the
                // message.
                args.setCancel(true);
            }
        } else {
            SrcContractUtils.isExistsMaterialPurchaseInfoByEdit(extPluginContext);
        }
    }
}
