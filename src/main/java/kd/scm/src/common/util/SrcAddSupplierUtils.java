package kd.scm.src.common.util;

import static kd.scm.src.common.util.SrcPurListUtil.hasProperty;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Adding suppliers to a sourcing bill after the fact (补充供应商).
 */
public class SrcAddSupplierUtils {

    /**
     * Opens the add-supplier dialog (src_addsupplier) for the bill on the view: the bill's entity,
     * its project (its project field, else the bill's own id, which it shares with the project),
     * its id and its turns. The dialog's closing comes back to the plug-in named, under the action
     * id "addsupplier". Nothing opens for an unsaved bill.
     */
    public static void openAddSupplier(IFormView view, String pluginName) {
        if (null == view) {
            return;
        }
        DynamicObject billObj = view.getModel().getDataEntity();
        long billId = PdsCommonUtils.object2Long(billObj.getPkValue());
        if (billId <= 0) {
            return;
        }
        long projectId = hasProperty(billObj, "project") ? PdsCommonUtils.object2Long(billObj.get("project")) : 0L;
        if (projectId <= 0) {
            projectId = billId;
        }
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("entityname", view.getEntityId());
        paramMap.put("project", projectId);
        paramMap.put("billid", billId);
        paramMap.put("turns", hasProperty(billObj, "turns") ? billObj.getString("turns") : "");
        OpenFormUtils.openDynamicPage(view, "src_addsupplier", ShowType.Modal, paramMap,
                new CloseCallBack(pluginName, "addsupplier"));
    }
}
