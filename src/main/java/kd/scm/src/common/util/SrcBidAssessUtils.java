package kd.scm.src.common.util;

import static kd.scm.src.common.util.SrcPurListUtil.hasProperty;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Helpers of the bid assessment: the technical assessment (src_bidassess) and the business
 * comparison (src_compare), which share the project's id, and their scoring components.
 * <p>
 * The project's open type (opentype) decides which index types each of them scores: "1" opens
 * technical and business bids together, so each bill scores all indexes; "2" opens them one after
 * the other, so the technical assessment scores the non-business indexes and the comparison the
 * business ones (control type "1"); "3" opens them in parallel, with the same split.
 */
public class SrcBidAssessUtils {

    /** Open type: technical and business bids opened one after the other. */
    private static final String OPENTYPE_SEPARATE = "2";

    /** Open type: technical and business bids opened in parallel. */
    private static final String OPENTYPE_PARALLEL = "3";

    /** The score method of a configuration whose index weights are final values, not percentages. */
    private static final String SCOREMETHOD_FINAL_VALUE = "2";

    /**
     * Whether the scoring configuration in the model gives its indexes final values (score method
     * "2"), so that the ratios follow from the index weights rather than limit them.
     */
    public static boolean isFinalValue(IDataModel model) {
        if (null == model) {
            return false;
        }
        return SCOREMETHOD_FINAL_VALUE.equals(model.getDataEntity().getString("scoremethod"));
    }

    /** Whether the bill is the technical assessment of a project opened in parallel. */
    public static boolean isParallelOpenTec(DynamicObject billObj) {
        return isEntity(billObj, "src_bidassess") && OPENTYPE_PARALLEL.equals(getOpenType(billObj));
    }

    /** Whether the bill is the business comparison of a project opened in parallel. */
    public static boolean isParallelOpenBiz(DynamicObject billObj) {
        return isEntity(billObj, "src_compare") && OPENTYPE_PARALLEL.equals(getOpenType(billObj));
    }

    /**
     * How the index types are split between the technical assessment and the business comparison
     * of the bill's project: "1" both keep to their own types (open type "2"), "0" no split.
     */
    public static String isNeedIndexTypeControl(DynamicObject billObj) {
        if (null == billObj) {
            return "0";
        }
        return OPENTYPE_SEPARATE.equals(getOpenType(billObj)) ? "1" : "0";
    }

    /**
     * Whether a scoring component under the technical assessment must leave out the business
     * indexes, because the project scores them in its business comparison (open type "2" or "3").
     */
    public static boolean isNeedExcludeBizIndex(IFormView view) {
        if (null == view || null == view.getParentView()) {
            return false;
        }
        IFormView parentView = view.getParentView();
        if (!"src_bidassess".equals(parentView.getEntityId())) {
            return false;
        }
        String openType = getOpenType(parentView.getModel().getDataEntity());
        return OPENTYPE_SEPARATE.equals(openType) || OPENTYPE_PARALLEL.equals(openType);
    }

    /**
     * The filter of the project's assessment rows (src_bidassess_tec, whose billid is the project)
     * for the scoring component: the aptitude indexes (base type "4") under the first aptitude
     * audit, those of base type "7" under the second, and all others under any other bill.
     */
    public static QFilter getProjectFilter(IFormView view) {
        long projectId = 0L;
        DynamicObject dataEntity = view.getModel().getDataEntity();
        if (hasProperty(dataEntity, "projectf7")) {
            projectId = PdsCommonUtils.object2Long(dataEntity.get("projectf7"));
        }
        IFormView parentView = view.getParentView();
        if (projectId == 0L && null != parentView) {
            projectId = PdsCommonUtils.object2Long(parentView.getModel().getDataEntity().getPkValue());
        }
        QFilter qfilter = new QFilter("billid", "=", projectId);
        String parentEntity = null == parentView ? "" : parentView.getEntityId();
        if ("src_aptitudeaudit".equals(parentEntity)) {
            qfilter.and("scoretask.basetype", "=", "4");
        } else if ("src_aptitudeaudit2".equals(parentEntity)) {
            qfilter.and("scoretask.basetype", "=", "7");
        } else {
            qfilter.and("scoretask.basetype", "!=", "4");
            qfilter.and("scoretask.basetype", "!=", "7");
        }
        return qfilter;
    }

    /**
     * Names, on each scoring row, the scorers who have not finished its score task: the field
     * unfinishscorer gets the names of the scorers (src_scoretask_scorerf7, or
     * src_evaluatetask_scorerf7 for an evaluation, whose billid is the row's scoretask) whose
     * scorerscored is not set, joined by "、"; it is emptied when all have scored.
     */
    public static void setUnFinishScorer(IFormView view) {
        if (null == view) {
            return;
        }
        IDataModel model = view.getModel();
        int rowCount = model.getEntryRowCount("entryentity");
        if (rowCount == 0) {
            return;
        }
        String scorerEntity = view.getEntityId().contains("evaluate") ? "src_evaluatetask_scorerf7"
                : "src_scoretask_scorerf7";
        Map<Long, String> unFinishMap = new HashMap<>(rowCount);
        model.beginInit();
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = model.getEntryRowEntity("entryentity", i);
            long taskId = row.getLong("scoretask.id");
            if (taskId == 0L) {
                continue;
            }
            String names = unFinishMap.get(taskId);
            if (null == names) {
                Set<String> nameSet = new LinkedHashSet<>();
                for (DynamicObject scorerRow : QueryServiceHelper.query(scorerEntity, "scorer.name,scorerscored",
                        new QFilter("billid", "=", taskId).toArray())) {
                    if (!scorerRow.getBoolean("scorerscored")) {
                        nameSet.add(scorerRow.getString("scorer.name"));
                    }
                }
                names = String.join("、", nameSet);
                unFinishMap.put(taskId, names);
            }
            model.setValue("unfinishscorer", names, i);
        }
        model.endInit();
        view.updateView("entryentity");
    }

    /**
     * Opens the bid-opening review summary (唱标复核汇总表, src_bidassessresult) of the bill's
     * project in a new tab. Nothing opens for an unsaved bill.
     */
    public static void openBidAssessResult(IFormView view) {
        if (null == view) {
            return;
        }
        long projectId = getProjectId(view.getModel().getDataEntity());
        if (projectId <= 0) {
            view.showTipNotification(ResManager.loadKDString("请先保存单据。", "SrcBidAssessUtils_0", "scm-src-common",
                    new Object[0]));
            return;
        }
        Map<String, Object> paramMap = new HashMap<>(2);
        paramMap.put("project", projectId);
        paramMap.put("entityname", view.getEntityId());
        OpenFormUtils.openDynamicPage(view, "src_bidassessresult", ShowType.MainNewTabPage, paramMap, null);
    }

    private static boolean isEntity(DynamicObject billObj, String entityName) {
        return null != billObj && entityName.equals(billObj.getDataEntityType().getName());
    }

    /** The bill's open type, else its project's. */
    private static String getOpenType(DynamicObject billObj) {
        if (null == billObj) {
            return "";
        }
        String openType = hasProperty(billObj, "opentype") ? billObj.getString("opentype") : "";
        if (!openType.isEmpty()) {
            return openType;
        }
        long projectId = getProjectId(billObj);
        if (projectId == 0L) {
            return "";
        }
        DynamicObject projectObj = QueryServiceHelper.queryOne("src_project", "opentype",
                new QFilter("id", "=", projectId).toArray());
        return null == projectObj ? "" : projectObj.getString("opentype");
    }

    /** The bill's project: its projectf7, else its own id (which it shares with the project). */
    private static long getProjectId(DynamicObject billObj) {
        long projectId = hasProperty(billObj, "projectf7") ? PdsCommonUtils.object2Long(billObj.get("projectf7"))
                : 0L;
        return projectId == 0L ? PdsCommonUtils.object2Long(billObj.getPkValue()) : projectId;
    }
}
