/*
 * Serves sourcing application and demand bills. After a successful audit it lists the projects
 * already linked to the bill. For an audited application, it pushes the entries not yet in a
 * project into a new saved project. applyManualPushProject creates the project, then its
 * purchase-list rows, then marks those entries pushed and saves the application before opening the
 * project for editing.
 */
package kd.scm.src.common.pushproject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.util.OpenFormUtils;

/**
 * 寻源申请、寻源需求下推寻源项目：审核后提示是否已生成寻源项目，以及寻源申请手工下推寻源项目。
 * 寻源项目以 srcapply 关联寻源申请、以 source 关联寻源需求；申请分录的需求状态 A 为未立项、B 为已立项。
 */
public class SrcPushProjectUtils {

    public static final String PROJECT = "src_project";

    public static final String PURLIST = "src_purlistf7";

    /** 需求状态：已立项 */
    public static final String DEMAND_STATUS_PUSHED = "B";

    private static final String STATUS_SAVE = "A";

    private static final String STATUS_AUDIT = "C";

    /**
     * 寻源申请审核成功后：已生成寻源项目的列出项目编号，否则提示可手工下推。
     */
    public static void showTipsAfterApplyAudit(IFormView view, AfterDoOperationEventArgs args) {
        showTipsAfterAudit(view, args, "srcapply");
    }

    /**
     * 寻源需求审核成功后：已生成寻源项目的列出项目编号，否则提示可下推寻源。
     */
    public static void showTipsAfterDemandAudit(IFormView view, AfterDoOperationEventArgs args) {
        showTipsAfterAudit(view, args, "source");
    }

    private static void showTipsAfterAudit(IFormView view, AfterDoOperationEventArgs args, String sourceField) {
        OperationResult result = args.getOperationResult();
        // A failed or missing operation result shows nothing.
        if (result == null || !result.isSuccess()) {
            return;
        }
        Object billId = view.getModel().getDataEntity().getPkValue();
        List<String> projectNos = getProjectNos(sourceField, billId);
        if (projectNos.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("审核成功，可下推寻源生成寻源项目。",
                    "SrcPushProjectUtils_0", "scm-src-common", new Object[0]));
        } else {
            view.showSuccessNotification(String.format(ResManager.loadKDString("审核成功，已生成寻源项目：%1$s。",
                    "SrcPushProjectUtils_1", "scm-src-common", new Object[0]), String.join("、", projectNos)));
        }
    }

    private static List<String> getProjectNos(String sourceField, Object billId) {
        List<String> projectNos = new ArrayList<>();
        // Project numbers are sorted by billno and joined with "、" into a single notice.
        for (DynamicObject row : QueryServiceHelper.query(PROJECT, "id,billno",
                new QFilter(sourceField, "=", billId).toArray(), "billno")) {
            projectNos.add(row.getString("billno"));
        }
        return projectNos;
    }

    /**
     * 寻源申请手工下推寻源项目：已审核的申请中未立项的分录生成一个暂存的寻源项目（含采购清单），
     * 分录改为已立项，再打开该项目。
     */
    public static void applyManualPushProject(IFormView view) {
        DynamicObject applyObj = view.getModel().getDataEntity(true);
        // An unsaved application has no key to link the project and purchase-list rows to, so it
        // is refused.
        if (isZero(applyObj.getPkValue())) {
            view.showTipNotification(ResManager.loadKDString("请先保存寻源申请。", "SrcPushProjectUtils_2",
                    "scm-src-common", new Object[0]));
            return;
        }
        if (!STATUS_AUDIT.equals(applyObj.getString("billstatus"))) {
            view.showTipNotification(ResManager.loadKDString("只有已审核的寻源申请才能下推寻源项目。",
                    "SrcPushProjectUtils_3", "scm-src-common", new Object[0]));
            return;
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : applyObj.getDynamicObjectCollection("entryentity")) {
            // Any status other than B is taken as not pushed, so an entry with a blank status is
            // pushed too.
            if (!DEMAND_STATUS_PUSHED.equals(row.getString("demandstatus"))) {
                rows.add(row);
            }
        }
        if (rows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("寻源申请已全部立项，不能重复下推。",
                    "SrcPushProjectUtils_4", "scm-src-common", new Object[0]));
            return;
        }
        DynamicObject projectObj = createProject(applyObj);
        createPurlist(projectObj, applyObj, rows);
        // Entries are marked only after the project and its rows are saved, and the application's
        // save persists the mark, so a second push skips them.
        for (DynamicObject row : rows) {
            row.set("demandstatus", DEMAND_STATUS_PUSHED);
        }
        SaveServiceHelper.save(new DynamicObject[] {applyObj});
        view.updateView("entryentity");
        view.showSuccessNotification(String.format(ResManager.loadKDString("已生成寻源项目：%1$s。",
                "SrcPushProjectUtils_5", "scm-src-common", new Object[0]), projectObj.getString("billno")));
        // The project's key was set by its own save in createProject, which is why it can be
        // opened here.
        OpenFormUtils.openBillPage(view, PROJECT, projectObj.getPkValue(),
                BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
    }

    private static DynamicObject createProject(DynamicObject applyObj) {
        DynamicObject projectObj = BusinessDataServiceHelper.newDynamicObject(PROJECT);
        projectObj.set("billstatus", STATUS_SAVE);
        projectObj.set("srcapply", applyObj);
        projectObj.set("org", applyObj.get("org"));
        projectObj.set("currency", applyObj.get("currency"));
        projectObj.set("bidname", applyObj.getString("billno"));
        // The first save assigns the key that the bill number is built from, so a second save is
        // needed; for example, key 1001 gives billno SRC-1001.
        SaveServiceHelper.save(new DynamicObject[] {projectObj});
        projectObj.set("billno", "SRC-" + projectObj.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {projectObj});
        return projectObj;
    }

    /**
     * 申请分录生成项目的采购清单行，并记下来源申请与分录。
     */
    private static void createPurlist(DynamicObject projectObj, DynamicObject applyObj, List<DynamicObject> rows) {
        List<DynamicObject> purlists = new ArrayList<>(rows.size());
        // Sequence numbers start at 1 and follow the order of the chosen entries, which is the
        // application's entry order.
        int seq = 1;
        for (DynamicObject row : rows) {
            DynamicObject purlist = BusinessDataServiceHelper.newDynamicObject(PURLIST);
            purlist.set("project", projectObj);
            // parentid set to the project's key is what the purchase-list loader filters by, and
            // isbizitem "0" puts the row among the ordinary rows there.
            purlist.set("parentid", projectObj.getPkValue());
            purlist.set("purlistseq", seq++);
            purlist.set("isbizitem", "0");
            purlist.set("material", row.get("material"));
            purlist.set("materialnane", getMaterialName(row));
            purlist.set("unit", row.get("unit"));
            purlist.set("qty", row.getBigDecimal("reqqty"));
            purlist.set("srcbillid", applyObj.getPkValue());
            // srcbillid and srcentryid record the application and the entry each row came from.
            purlist.set("srcentryid", row.getPkValue());
            purlists.add(purlist);
        }
        SaveServiceHelper.save(purlists.toArray(new DynamicObject[0]));
    }

    private static String getMaterialName(DynamicObject row) {
        String name = row.getString("materialnane");
        // The entry's own name wins; the material's name is used only when that name is null or
        // empty and a material is set.
        if ((name == null || name.isEmpty()) && row.getDynamicObject("material") != null) {
            name = row.getDynamicObject("material").getString("name");
        }
        return name;
    }

    private static boolean isZero(Object pk) {
        // Null, "0" and blank keys all count as unsaved.
        return pk == null || "0".equals(String.valueOf(pk)) || String.valueOf(pk).trim().isEmpty();
    }
}
