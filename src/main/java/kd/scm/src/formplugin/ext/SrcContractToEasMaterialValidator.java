package kd.scm.src.formplugin.ext;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.scm.pds.common.extplugin.IExtendPlugin;
import kd.scm.src.common.contract.SrcContractUtils;

/**
 * 采购合同下推EAS采购订单：物料校验
 * <p>
 * Checks a contract page before "toeasorder": an EAS order line needs a material, so every pushed
 * entry (the selected ones, else all) must have one. Otherwise the rows are named in a tip and the
 * operation is cancelled.
 */
public class SrcContractToEasMaterialValidator implements IExtendPlugin {

    private static final long serialVersionUID = 1L;

    /**
     * 校验下推分录的物料
     *
     * @param view the contract page
     * @param args the arguments of the push operation
     */
    public void validate(IFormView view, BeforeDoOperationEventArgs args) {
        if (null == view) {
            return;
        }
        DynamicObjectCollection rows = SrcContractUtils.getSelectRows(view, view.getModel(),
                view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity"), new ArrayList<>());
        if (null == rows || rows.isEmpty()) {
            return;
        }
        String emptyMaterialIndex = SrcContractUtils.getEmptyMaterialIndex(rows);
        if (emptyMaterialIndex.length() != 0) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录物料编码为空，不允许下推EAS采购订单。",
                    "SrcContractToEasMaterialValidator_0", "scm-src-formplugin", new Object[0]), emptyMaterialIndex));
            args.setCancel(true);
        }
    }
}
