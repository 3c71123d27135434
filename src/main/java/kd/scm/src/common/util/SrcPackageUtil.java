package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;

/**
 * The packages of a sourcing project. By its manage type a project is managed by project ("1"),
 * by section package ("2": its packages are src_packagef7 rows with project and packagename, the
 * package field naming the row itself) or by purchase-list item ("3": its bid packages split on the
 * bill are src_bidpackagef7 rows whose parentid is the project's id as text). A project not
 * managed by section package keeps all its purchase list rows in one package named "ByItem".
 */
public class SrcPackageUtil {

    private static final String PACKAGE = "src_packagef7";
    private static final String BID_PACKAGE = "src_bidpackagef7";
    private static final String BY_ITEM = "ByItem";

    /**
     * Shows the "createpackage" button only for a project managed by purchase-list item that has
     * bid packages, which can then become section packages.
     */
    public static void setCreatePackageVisible(IFormView view) {
        if (null == view) {
            return;
        }
        DynamicObject projectObj = view.getModel().getDataEntity();
        long projectId = PdsCommonUtils.object2Long(projectObj.getPkValue());
        boolean isVisible = SrcBidOpenFacade.MANAGETYPE_PURLIST.equals(projectObj.getString("managetype")) && projectId > 0
                && QueryServiceHelper.exists(BID_PACKAGE,
                        new QFilter("parentid", "=", String.valueOf(projectId)).toArray());
        view.setVisible(isVisible, "createpackage");
    }

    /**
     * Makes a section package (src_packagef7) of each bid package of the project whose name the
     * project's packages do not have yet, and tells the user how many were made.
     */
    public static void createPackage(IFormView view, DynamicObject projectObj) {
        if (null == view || null == projectObj) {
            return;
        }
        long projectId = PdsCommonUtils.object2Long(projectObj.getPkValue());
        if (projectId <= 0) {
            view.showTipNotification(ResManager.loadKDString("请先保存寻源项目。", "SrcPackageUtil_0", "scm-src-common",
                    new Object[0]));
            return;
        }
        Set<String> bidPackageNames = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(BID_PACKAGE, "packagename",
                new QFilter("parentid", "=", String.valueOf(projectId)).toArray())) {
            String name = row.getString("packagename").trim();
            if (!name.isEmpty()) {
                bidPackageNames.add(name);
            }
        }
        if (bidPackageNames.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("该寻源项目没有标包，无需生成标段。", "SrcPackageUtil_1",
                    "scm-src-common", new Object[0]));
            return;
        }
        Set<String> packageNames = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(PACKAGE, "packagename",
                new QFilter("project", "=", projectId).toArray())) {
            packageNames.add(row.getString("packagename").trim());
        }
        List<DynamicObject> newPackages = new ArrayList<>();
        for (String name : bidPackageNames) {
            if (packageNames.add(name)) {
                newPackages.add(newPackage(projectId, name));
            }
        }
        savePackages(newPackages);
        view.showSuccessNotification(String.format(ResManager.loadKDString("已生成%s个标段。", "SrcPackageUtil_2",
                "scm-src-common", new Object[0]), newPackages.size()));
    }

    /**
     * Puts the project's purchase list rows (src_purlistf7) into its packages after a change of
     * manage type: a project not managed by section package gets its "ByItem" package (made when
     * missing) on all rows; one managed by section package takes "ByItem" off the rows, which are
     * then put into sections by hand.
     */
    public static void updateCompPackageData(DynamicObject projectObj) {
        if (null == projectObj) {
            return;
        }
        long projectId = PdsCommonUtils.object2Long(projectObj.getPkValue());
        if (projectId <= 0) {
            return;
        }
        boolean isByPackage = PdsCommonUtils.isByPackage(projectObj);
        long byItemId = getByItemPackageId(projectId);
        if (!isByPackage && byItemId == 0L) {
            List<DynamicObject> byItem = new ArrayList<>(1);
            byItem.add(newPackage(projectId, BY_ITEM));
            savePackages(byItem);
            byItemId = PdsCommonUtils.object2Long(byItem.get(0).getPkValue());
        }
        List<DynamicObject> changedRows = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("src_purlistf7", "id,package",
                new QFilter("project", "=", projectId).toArray())) {
            long packageId = PdsCommonUtils.object2Long(row.get("package"));
            if (!isByPackage && packageId != byItemId) {
                row.set("package", byItemId);
                changedRows.add(row);
            } else if (isByPackage && byItemId > 0 && packageId == byItemId) {
                row.set("package", null);
                changedRows.add(row);
            }
        }
        if (!changedRows.isEmpty()) {
            SaveServiceHelper.save(changedRows.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Deletes the packages the project's manage type no longer uses: the section packages of a
     * project not managed by section package (all but "ByItem"), or the "ByItem" package of one
     * that is.
     */
    public static void deletePackageData(DynamicObject projectObj) {
        if (null == projectObj) {
            return;
        }
        long projectId = PdsCommonUtils.object2Long(projectObj.getPkValue());
        if (projectId <= 0) {
            return;
        }
        QFilter qfilter = new QFilter("project", "=", projectId);
        if (PdsCommonUtils.isByPackage(projectObj)) {
            qfilter.and("packagename", "=", BY_ITEM);
        } else {
            qfilter.and("packagename", "!=", BY_ITEM);
        }
        DeleteServiceHelper.delete(PACKAGE, qfilter.toArray());
    }

    private static long getByItemPackageId(long projectId) {
        QFilter qfilter = new QFilter("project", "=", projectId);
        qfilter.and("packagename", "=", BY_ITEM);
        DynamicObject row = QueryServiceHelper.queryOne(PACKAGE, "id", qfilter.toArray());
        return null == row ? 0L : row.getLong("id");
    }

    private static DynamicObject newPackage(long projectId, String name) {
        DynamicObject packageObj = BusinessDataServiceHelper.newDynamicObject(PACKAGE);
        packageObj.set("project", projectId);
        packageObj.set("packagename", name);
        return packageObj;
    }

    /** Saves new packages; each package's package field then names the package itself. */
    private static void savePackages(List<DynamicObject> packages) {
        if (packages.isEmpty()) {
            return;
        }
        DynamicObject[] objs = packages.toArray(new DynamicObject[0]);
        SaveServiceHelper.save(objs);
        for (DynamicObject obj : objs) {
            obj.set("package", obj.getPkValue());
        }
        SaveServiceHelper.save(objs);
    }
}
