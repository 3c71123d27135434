/*
 * Runs the material purchase information check before a push to a purchase contract. A Boolean
 * true "isList" parameter selects the list variant, any other value the edit variant. Both
 * variants receive the whole context, so they alone report failure, and this class sets no message
 * or status.
 */
package kd.scm.src.formplugin.ext;

import java.util.Map;

import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.contract.SrcContractUtils;

/**寻源采购合同下推采购合同插件-不存在物料采购信息不允许下推采购合同校验
 */
public class SrcContractToXhContractValidator implements IExtPluginHandler {
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext extPluginContext) {
        Map<Object, Object> paramMap = extPluginContext.getParamMap();
        Object isList = paramMap.get("isList");
        if (null != isList && isList instanceof Boolean && (Boolean) isList == true) {
            SrcContractUtils.isExistsMaterialPurchaseInfoByList(extPluginContext);
        } else {
            SrcContractUtils.isExistsMaterialPurchaseInfoByEdit(extPluginContext);
        }
    }
}
