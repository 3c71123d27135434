/*
 * Runs when the add-supplier dialog is confirmed. It builds one invite record per supplier per
 * entry row, linked to the dialog's project, and saves them in one batch. It then refreshes the
 * parent view and closes the dialog.
 */
package kd.scm.src.common.extplugin.supplier;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;

/**
 * 补充供应商确认后（src_addsupplier）：把每行选择的供应商加入项目的邀请供应商（src_supplierinvite：
 * billid 为项目，supplier，按标段补充时 package 为该行的标段，其余范围不分标段），
 * 然后刷新打开它的单据并关闭对话框。没有供应商的行不加入。
 */
public class SrcAddSupplierSetValueAndRefresh implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        IFormView view = context.getView();
        if (view == null) {
            return;
        }
        DynamicObject billObj = view.getModel().getDataEntity();
        long projectId = PdsCommonUtils.object2Long(billObj.get("project"));
        // The supplier type is read once and stamped on every new invite.
        String supplierType = SupplierUtil.getSupType(null);
        List<DynamicObject> invites = new ArrayList<>();
        for (DynamicObject row : billObj.getDynamicObjectCollection("entryentity")) {
            long packageId = PdsCommonUtils.object2Long(row.get("package"));
            // A row with no supplier yields no records, and a supplier picked on two rows yields
            // two records.
            for (Long supplierId : MultiBasedataUtils.getBasedataIdSet(row, "supplier")) {
                DynamicObject invite = BusinessDataServiceHelper.newDynamicObject(SupplierUtil.INVITE_ENTITY);
                invite.set("billid", projectId);
                invite.set("suppliertype", supplierType);
                invite.set("supplier", supplierId);
                // A zero package id leaves package unset on the invite.
                if (packageId > 0) {
                    invite.set("package", packageId);
                }
                invites.add(invite);
            }
        }
        // The save is skipped when nothing was built, but the parent refresh and the close still
        // happen.
        if (!invites.isEmpty()) {
            SaveServiceHelper.save(invites.toArray(new DynamicObject[0]));
        }
        PdsCommonUtils.refreshParentView(view);
        view.close();
    }
}
