/*
 * Static helpers for bid opening, each keyed on a sourcing project id; getProjectId derives that
 * id from a bill. saveSupOpenData and synthCalculate both load the project's src_bidopensupplier
 * rows by billid. They match those rows to source data with the "packageId|supplierId" key from
 * getSupplierKey: the first copies rank fields, and the second writes summed scores and
 * per-package ranks. setProjectOpenStatus derives the project's open status from its negotiation
 * bills. hideSupplierName and setPurlistFieldVisible switch view fields on or off from project
 * settings.
 */
package kd.scm.src.common.bidopen;

import kd.scm.pds.common.util.PdsCommonUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.BidOpenStatusEnums;

/**
 * 开标门面：开标供应商的过滤与保存、供应商名称隐藏、标的列显示、项目开标状态和综合得分计算。
 * 寻源单据与其寻源项目同 id，开标供应商（src_bidopensupplier）以 billid 关联项目。
 */
public class SrcBidOpenFacade {

    private static final String PROJECT = "src_project";

    private static final String BIDOPEN_SUPPLIER = "src_bidopensupplier";

    private static final String SCORE_TASK = "src_scoretask";

    private static final String NEGOTIATE_BILL = "src_negotiatebill";

    /** 开标状态：已开标 */
    public static final String OPENSTATUS_OPENED = "2";

    /** 管理方式：按标的 */
    public static final String MANAGETYPE_PURLIST = "3";

    /** 开标排名字段，供应商开标单保存时写回开标供应商 */
    private static final String[] RANK_FIELDS = {"rank", "aptrank", "tecrank", "bizrank"};

    /**
     * 开标供应商过滤：除资格预审外只取已投标的供应商。
     *
     * @param qfilter 开标供应商的过滤条件，条件追加在其上
     * @param isTender 是否只取已投标供应商
     */
    public static void addSupplierOpenFilter(QFilter qfilter, boolean isTender) {
        // When isTender is false, the filter is left exactly as given.
        if (isTender) {
            qfilter.and("istender", "=", "1");
        }
    }

    /**
     * 项目设置了隐藏供应商时，隐藏页面上的供应商及供应商名称，只显示供应商代号。
     */
    public static void hideSupplierName(IFormView view, long projectId) {
        // An id of 0 means no project, so nothing is hidden.
        if (projectId == 0L) {
            return;
        }
        DynamicObject projectObj = QueryServiceHelper.queryOne(PROJECT, "id,ishidesupplier",
                new QFilter("id", "=", projectId).toArray());
        // A project that is not found leaves both fields visible.
        if (projectObj != null && projectObj.getBoolean("ishidesupplier")) {
            view.setVisible(Boolean.FALSE, "supplier", "suppliername");
        }
    }

    /**
     * 供应商开标单保存、提交后，把各供应商的开标排名写回项目的开标供应商（按标段、供应商匹配）。
     */
    public static void saveSupOpenData(DynamicObject billObj) {
        long projectId = getProjectId(billObj);
        if (projectId == 0L) {
            return;
        }
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        if (rows.isEmpty()) {
            return;
        }
        // Bill rows are indexed by package and supplier; if two rows share a key, the later one
        // wins.
        Map<String, DynamicObject> sourceRows = new HashMap<>();
        for (DynamicObject row : rows) {
            sourceRows.put(getSupplierKey(row), row);
        }
        DynamicObject[] targets = BusinessDataServiceHelper.load(BIDOPEN_SUPPLIER,
                "id,billid,package,supplier,rank,aptrank,tecrank,bizrank",
                new QFilter("billid", "=", projectId).toArray());
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject target : targets) {
            // Bid-open suppliers with no matching bill row are neither changed nor saved.
            DynamicObject source = sourceRows.get(getSupplierKey(target));
            if (source == null) {
                continue;
            }
            for (String field : RANK_FIELDS) {
                // Only rank fields that exist on the bill row's entity type are copied, so a bill
                // without, say, aptrank leaves the stored aptrank as it is.
                if (source.getDataEntityType().getProperties().containsKey(field)) {
                    target.set(field, source.get(field));
                }
            }
            changed.add(target);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    private static String getSupplierKey(DynamicObject row) {
        // The key is the package id and the supplier id joined by "|". For example, package 101
        // and supplier 7 give "101|7".
        return row.getLong("package.id") + "|" + row.getLong("supplier.id");
    }

    /**
     * 重新设置项目开标状态：有未开标的议价单时为议价中；不再议价时议价中的项目回到已开标。
     * 已定标、已归档、已终止的项目不变。
     */
    public static void setProjectOpenStatus(long projectId) {
        if (projectId == 0L) {
            return;
        }
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, PROJECT);
        if (projectObj == null) {
            return;
        }
        String openStatus = projectObj.getString("openstatus");
        // Decided, archived and terminated projects keep their status.
        if (BidOpenStatusEnums.DECISION.getValue().equals(openStatus)
                || BidOpenStatusEnums.ARCHIVED.getValue().equals(openStatus)
                || BidOpenStatusEnums.TERMINATED.getValue().equals(openStatus)) {
            return;
        }
        // Only negotiation bills of this project whose isquotebidopen is "0" count.
        QFilter negFilter = new QFilter("project", "=", projectId);
        negFilter.and("isquotebidopen", "=", "0");
        // Trace: if such a bill exists, any remaining status becomes NEGOTIATE. With none,
        // NEGOTIATE becomes "2", and every other status stays as it is.
        String newStatus = openStatus;
        if (QueryServiceHelper.exists(NEGOTIATE_BILL, negFilter.toArray())) {
            newStatus = BidOpenStatusEnums.NEGOTIATE.getValue();
        } else if (BidOpenStatusEnums.NEGOTIATE.getValue().equals(openStatus)) {
            newStatus = OPENSTATUS_OPENED;
        }
        // The project is saved only when the status actually changes.
        if (!newStatus.equals(openStatus)) {
            projectObj.set("openstatus", newStatus);
            SaveServiceHelper.save(new DynamicObject[] {projectObj});
        }
    }

    /**
     * 标的列只在按标的管理（管理方式为3）的项目中显示。
     *
     * @param view 页面
     * @param entryKey 分录标识
     * @param fieldKey 标的字段
     * @param projectObj 寻源项目或与项目同 id 的寻源单据，可为空
     */
    public static void setPurlistFieldVisible(IFormView view, String entryKey, String fieldKey,
            DynamicObject projectObj) {
        // An empty or unknown manage type hides the field, so the column shows only for type "3".
        view.setVisible(MANAGETYPE_PURLIST.equals(getManageType(projectObj)), fieldKey);
    }

    private static String getManageType(DynamicObject projectObj) {
        if (projectObj == null) {
            return "";
        }
        // A non-blank managetype on the object itself is used first; otherwise the project is
        // queried by the id from getProjectId.
        if (projectObj.getDataEntityType().getProperties().containsKey("managetype")) {
            String manageType = projectObj.getString("managetype");
            if (manageType != null && !manageType.trim().isEmpty()) {
                return manageType;
            }
        }
        long projectId = getProjectId(projectObj);
        if (projectId == 0L) {
            return "";
        }
        DynamicObject row = QueryServiceHelper.queryOne(PROJECT, "id,managetype",
                new QFilter("id", "=", projectId).toArray());
        return row == null ? "" : row.getString("managetype");
    }

    /**
     * 综合计算：按标段、供应商合计项目有效评分任务的得分（资格审查任务不计），写入开标供应商的
     * 综合得分 sumscore，并按标段以得分从高到低排出当前名次 currentrank。
     *
     * @param entityId 发起计算的单据
     * @param projectId 寻源项目
     */
    public static void synthCalculate(String entityId, long projectId) {
        if (projectId == 0L) {
            return;
        }
        QFilter taskFilter = new QFilter("project", "=", projectId);
        // Tasks with bizstatus "E" are left out of the totals.
        taskFilter.and("bizstatus", "!=", "E");
        DynamicObjectCollection tasks = QueryServiceHelper.query(SCORE_TASK,
                "package.id,supplier.id,sumscore,indextype.basetype", taskFilter.toArray());
        Map<String, BigDecimal> scores = new HashMap<>();
        for (DynamicObject task : tasks) {
            String baseType = task.getString("indextype.basetype");
            // Tasks whose index basetype is "4" or "7" add nothing to any score.
            if ("4".equals(baseType) || "7".equals(baseType)) {
                continue;
            }
            String key = task.getLong("package.id") + "|" + task.getLong("supplier.id");
            BigDecimal score = scores.get(key);
            // Scores add up per key. For example, tasks scoring 30 and 45.5 for "101|7" give 75.5.
            scores.put(key, (score == null ? BigDecimal.ZERO : score).add(task.getBigDecimal("sumscore")));
        }
        DynamicObject[] suppliers = BusinessDataServiceHelper.load(BIDOPEN_SUPPLIER,
                "id,billid,package,supplier,sumscore,currentrank", new QFilter("billid", "=", projectId).toArray());
        Map<Long, List<DynamicObject>> byPackage = new LinkedHashMap<>();
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject supplier : suppliers) {
            // Suppliers with no counted task keep their old sumscore and currentrank and are not
            // saved.
            BigDecimal score = scores.get(getSupplierKey(supplier));
            if (score == null) {
                continue;
            }
            supplier.set("sumscore", score);
            changed.add(supplier);
            long packageId = supplier.getLong("package.id");
            List<DynamicObject> group = byPackage.get(packageId);
            if (group == null) {
                group = new ArrayList<>();
                byPackage.put(packageId, group);
            }
            group.add(supplier);
        }
        for (List<DynamicObject> group : byPackage.values()) {
            // Each package's suppliers are sorted by score from high to low before ranks are
            // given.
            group.sort((a, b) -> b.getBigDecimal("sumscore").compareTo(a.getBigDecimal("sumscore")));
            int rank = 0;
            BigDecimal lastScore = null;
            for (int i = 0; i < group.size(); i++) {
                BigDecimal score = group.get(i).getBigDecimal("sumscore");
                // Equal scores share a rank and the next score skips ahead. For example, scores
                // 90, 90 and 80 get ranks 1, 1 and 3.
                if (lastScore == null || score.compareTo(lastScore) != 0) {
                    rank = i + 1;
                    lastScore = score;
                }
                group.get(i).set("currentrank", rank);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 单据的寻源项目 id：单据上的 project、projectf7、billid 字段，否则单据本身的 id。
     */
    static long getProjectId(DynamicObject billObj) {
        if (billObj == null) {
            return 0L;
        }
        // Of project and projectf7, the first field that exists and holds a value gives the id.
        for (String key : new String[] {"project", "projectf7"}) {
            if (billObj.getDataEntityType().getProperties().containsKey(key)) {
                DynamicObject project = billObj.getDynamicObject(key);
                if (project != null) {
                    return PdsCommonUtils.object2Long(project.getPkValue());
                }
            }
        }
        if (billObj.getDataEntityType().getProperties().containsKey("billid")) {
            // A billid of 0 is treated as absent.
            long billId = PdsCommonUtils.object2Long(billObj.get("billid"));
            if (billId != 0L) {
                return billId;
            }
        }
        // The last fallback is the bill's own id, since sourcing bills share their id with their
        // project.
        return PdsCommonUtils.object2Long(billObj.getPkValue());
    }
}
