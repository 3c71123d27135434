package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * The business items (commercial terms) of a project's purchase list: item rows of src_purlistf7
 * flagged isbizitem "1", which each tendering supplier answers on its own copy (billtype "2").
 */
public class SrcBizItemUtils {

    /**
     * Whether the page's project (its "projectId" parameter, else its parent bill's id) has
     * business items that its tendering suppliers must answer.
     */
    public static boolean isNeedCreatePurlistItem(IFormView view) {
        long projectId = getProjectId(view);
        if (projectId <= 0) {
            return false;
        }
        return QueryServiceHelper.exists("src_purlistf7", SrcPurListUtil.getRowFilter(projectId, "1", "1").toArray());
    }

    /**
     * Gives each tendering supplier of the page's project (src_bidopensupplier: tendered, not
     * declined) its copy of every business item (of its package, or all when it has none) that it
     * has no copy of yet.
     */
    public static void createPurlistItem(IFormView view) {
        long projectId = getProjectId(view);
        if (projectId <= 0) {
            return;
        }
        List<DynamicObject> items = SrcPurListUtil.loadItems(projectId, "1");
        if (items.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> tenderSuppliers = SrcPurListUtil.getTenderSuppliers(projectId);
        Set<String> copied = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("src_purlistf7", "purlist,supplier",
                SrcPurListUtil.getRowFilter(projectId, "2", "1").toArray())) {
            copied.add(PdsCommonUtils.object2Long(row.get("purlist")) + "_"
                    + PdsCommonUtils.object2Long(row.get("supplier")));
        }
        List<DynamicObject> newRows = new ArrayList<>();
        for (DynamicObject supRow : tenderSuppliers.values()) {
            long supplierId = PdsCommonUtils.object2Long(supRow.get("supplier"));
            long packageId = PdsCommonUtils.object2Long(supRow.get("package"));
            for (DynamicObject item : items) {
                long itemPackageId = PdsCommonUtils.object2Long(item.get("package"));
                if (packageId > 0 && itemPackageId > 0 && packageId != itemPackageId) {
                    continue;
                }
                if (copied.add(SrcPurListUtil.getPurlistId(item) + "_" + supplierId)) {
                    newRows.add(SrcPurListUtil.copyItemForSupplier(item, supRow, projectId));
                }
            }
        }
        if (!newRows.isEmpty()) {
            SaveServiceHelper.save(newRows.toArray(new DynamicObject[0]));
        }
    }

    private static long getProjectId(IFormView view) {
        if (null == view) {
            return 0L;
        }
        Object param = view.getFormShowParameter().getCustomParam("projectId");
        long projectId = PdsCommonUtils.object2Long(param);
        if (projectId > 0) {
            return projectId;
        }
        IFormView parentView = view.getParentView();
        return null == parentView ? 0L : PdsCommonUtils.object2Long(parentView.getModel().getDataEntity().getPkValue());
    }
}
