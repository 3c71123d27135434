/*
 * Clears the business-term entry of a contract, both on the bill in the context and on its stored
 * copy, and saves the stored copy only when it had terms.
 */
package kd.scm.src.common.contract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 删除寻源合同的商务条款（bizitementity），重新生成前调用。上下文的 billObj 为合同。
 */
public class SrcDeleteContractItemHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    public static final String BIZ_ITEM_ENTRY = "bizitementity";

    @Override
    public void process(ExtPluginContext context) {
        DynamicObject billObj = context.getBillObj();
        if (billObj == null) {
            return;
        }
        // The in-memory entry is cleared even for unsaved bills, before the id check.
        billObj.getDynamicObjectCollection(BIZ_ITEM_ENTRY).clear();
        Object pk = billObj.getPkValue();
        if (pk == null || "0".equals(String.valueOf(pk))) {
            return;
        }
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, billObj.getDataEntityType().getName());
        // When nothing is stored or the stored entry is already empty, the save is skipped.
        if (stored == null || stored.getDynamicObjectCollection(BIZ_ITEM_ENTRY).isEmpty()) {
            return;
        }
        stored.getDynamicObjectCollection(BIZ_ITEM_ENTRY).clear();
        SaveServiceHelper.save(new DynamicObject[] {stored});
    }
}
