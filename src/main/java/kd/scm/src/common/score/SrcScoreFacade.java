/*
 * Drives the scoring assistant from loading through return. createScoreContext, getQFilter and
 * queryScoreData find the current user's score details, and loadScoreData copies them into
 * score_entry rows keyed by detailid. inputControl checks a row's value and computes its score and
 * weighted score. saveScoreData writes rows back to the details, and submitScoreData also marks
 * tasks whose details are all scored. autoScoreForProject fills empty values from the system
 * score, and scoreReturn clears scored flags and reopens tasks. Each step picks its task and
 * detail entities from the same evaluate flag.
 */
package kd.scm.src.common.score;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmScoreStatusEnum;
import kd.scm.src.common.score.scorerfilter.SrcScorerFilterFacade;

/**
 * 评分门面。评分任务（src_scoretask，专家评价为 src_evaluatetask）按项目、供应商、指标类型下达，
 * 每个评分人在评分明细（src_scoretask_scorerf7 / src_evaluatetask_scorerf7）中对各指标录入评分值。
 * 评分助手的 score_entry 每行对应一条评分明细（detailid），由本门面查询、载入、校验、保存和提交；
 * 明细都评完的任务置为已评分。评分任务业务状态 E 为已作废，不参与评分。
 */
public class SrcScoreFacade {

    /**
     * Each row's detailid links it to one detail record. billid links it to that detail's task,
     * and is 0 when the detail has no task.
     */
    public static final String SCORE_ENTRY = "score_entry";

    public static final String SCORE_TASK = "src_scoretask";

    public static final String EVALUATE_TASK = "src_evaluatetask";

    public static final String SCORE_DETAIL = "src_scoretask_scorerf7";

    public static final String EVALUATE_DETAIL = "src_evaluatetask_scorerf7";

    /**
     * Written by saveReturnLogs, one record per returned detail; the evaluation variant follows
     * it.
     */
    public static final String SCORE_RETURN = "src_scorereturn";

    public static final String EVALUATE_RETURN = "src_evaluatereturn";

    /** 评分任务业务状态：已作废 */
    public static final String TASK_INVALID = "E";

    /** 评分任务业务状态：待评分（退回重评后） */
    public static final String TASK_TOSCORE = "A";

    /** 评分状态：未下达评分任务 */
    public static final String SCORESTATUS_NONE = "0";

    /** 评分状态：评分中 */
    public static final String SCORESTATUS_SCORING = "1";

    /** 评分状态：已全部评分 */
    public static final String SCORESTATUS_SCORED = "2";

    /** 评分方法：百分制 */
    private static final String SCOREMETHOD_PERCENT = "1";

    /**
     * Both the percent upper bound and the divisor in the percent and weight conversions.
     */
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    /**
     * The field list for every detail load in this class, and the default for queryScoreData.
     */
    private static final String DETAIL_FIELDS = "id,billid,project,package,supplier,purlist,index,scorer,agent,"
            + "value,note,isfitted,scorerscored,score,scorerscore,indexscore,sysscore,entryid,scorerveto";

    /**
     * 专家评价类页面（实体标识含 evaluate）按评价任务评分，其余按评标任务评分。
     */
    public static boolean isEvaluateScore(String entityId) {
        // A null id counts as bid scoring. For example, src_evaluatetask gives true and
        // src_scoretask gives false. getScoreStatus passes a bill's entity name here too.
        return entityId != null && entityId.contains("evaluate");
    }

    /**
     * 以页面建立评分上下文：页面自定义参数作为参数，参数 project 为项目。
     */
    public static SrcScoreContext createScoreContext(IFormView view) {
        SrcScoreContext context = new SrcScoreContext();
        context.setView(view);
        context.setEntityId(view.getEntityId());
        context.setEvaluate(isEvaluateScore(view.getEntityId()));
        Map<String, Object> paramMap = view.getFormShowParameter().getCustomParams();
        context.setParamMap(paramMap == null ? new HashMap<>() : paramMap);
        // toLong accepts a DynamicObject, a number or a numeric string, so an unusable "project"
        // param becomes 0, meaning no project.
        context.setProjectId(toLong(context.getParamMap().get("project")));
        return context;
    }

    /**
     * 评分明细的查询字段。
     */
    public static void getSelectFields(SrcScoreContext context) {
        context.setSelectFields(DETAIL_FIELDS);
    }

    /**
     * 评分明细的查询条件：当前用户为评分人或代评人、任务未作废；按项目或评分任务，
     * 按参数 basetype 的指标类型（评标助手缺省时不含资格审查），按供应商。
     */
    public static void getQFilter(SrcScoreContext context) {
        long userId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("billid.bizstatus", "!=", TASK_INVALID);
        // Matches details where the user is either the scorer or the agent.
        filter.and(new QFilter("scorer", "=", userId).or("agent", "=", userId));
        Map<String, Object> paramMap = context.getParamMap() == null ? new HashMap<>() : context.getParamMap();
        // Lets a caller that never set projectId still filter by the param.
        long projectId = context.getProjectId() > 0 ? context.getProjectId() : toLong(paramMap.get("project"));
        if (projectId > 0) {
            filter.and("project", "=", projectId);
        }
        if (context.getProjectSet() != null && !context.getProjectSet().isEmpty()) {
            filter.and("billid", "in", context.getProjectSet());
        }
        Object baseType = paramMap.get("basetype");
        // A non-empty collection gives an "in" filter, and a non-blank scalar gives an equality.
        // An empty collection, null or blank falls through to the last branch, which for bid
        // scoring excludes the two qualification-review types that getScoreStatus maps to 4 and 7.
        // Evaluation scoring gets no type filter then.
        if (baseType instanceof Collection && !((Collection<?>) baseType).isEmpty()) {
            filter.and("billid.indextype.basetype", "in", baseType);
        } else if (baseType != null && !(baseType instanceof Collection) && !String.valueOf(baseType).trim().isEmpty()) {
            filter.and("billid.indextype.basetype", "=", String.valueOf(baseType).trim());
        } else if (!context.isEvaluate()) {
            filter.and("billid.indextype.basetype", "!=", "4");
            filter.and("billid.indextype.basetype", "!=", "7");
        }
        if (context.getSupplierId() > 0) {
            filter.and("billid.supplier", "=", context.getSupplierId());
        }
        context.setScoreQFilter(filter);
    }

    /**
     * 按查询条件读出评分明细。
     */
    public static void queryScoreData(SrcScoreContext context) {
        // Builds the filter lazily, so a caller may set its own beforehand.
        if (context.getScoreQFilter() == null) {
            getQFilter(context);
        }
        String selectFields = context.getSelectFields() == null ? DETAIL_FIELDS : context.getSelectFields();
        // Sorted by project then task, so the first detail, whose project loadScoreData shows in
        // the header, comes from the first project in that order.
        context.setScoreObjs(BusinessDataServiceHelper.load(getDetailEntity(context.isEvaluate()), selectFields,
                context.getScoreQFilter().toArray(), "project,billid"));
    }

    /**
     * 把评分明细载入评分助手的 score_entry，表头 project 取第一行的项目。
     */
    public static void loadScoreData(SrcScoreContext context) {
        IFormView view = context.getView();
        if (view == null) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObject[] details = context.getScoreObjs();
        // The whole refill runs between beginInit and endInit. Old rows are deleted first, so a
        // reload replaces the entry instead of appending to it.
        model.beginInit();
        model.deleteEntryData(SCORE_ENTRY);
        // With no details, no rows are created, and the header project is set to null below.
        if (details.length > 0) {
            model.batchCreateNewEntryRow(SCORE_ENTRY, details.length);
        }
        DynamicObjectCollection rows = model.getEntryEntity(SCORE_ENTRY);
        // Bounded by both counts, in case the model created fewer rows than asked.
        for (int i = 0; i < details.length && i < rows.size(); i++) {
            fillEntryRow(rows.get(i), details[i]);
        }
        model.setValue("project", details.length > 0 ? details[0].getDynamicObject("project") : null);
        model.endInit();
        view.updateView(SCORE_ENTRY);
        // A fresh load is marked unchanged, so it does not count as unsaved edits.
        model.setDataChanged(false);
    }

    /**
     * Copies one detail into a row. The supplier falls back to the task's supplier when the detail
     * has none. Without a task, billid is 0 and basetype and bizstatus are blank. weight comes
     * from the detail's entryid.
     */
    private static void fillEntryRow(DynamicObject row, DynamicObject detail) {
        DynamicObject task = detail.getDynamicObject("billid");
        row.set("detailid", detail.getPkValue());
        row.set("billid", task == null ? 0L : task.getPkValue());
        row.set("project", detail.getDynamicObject("project"));
        row.set("package", detail.getDynamicObject("package"));
        DynamicObject supplier = detail.getDynamicObject("supplier");
        if (supplier == null && task != null) {
            supplier = task.getDynamicObject("supplier");
        }
        row.set("supplier", supplier);
        row.set("purlistname", detail.getDynamicObject("purlist"));
        row.set("index", detail.getDynamicObject("index"));
        row.set("basetype", task == null ? "" : task.getString("indextype.basetype"));
        row.set("bizstatus", task == null ? "" : task.getString("bizstatus"));
        row.set("scorer", detail.getDynamicObject("scorer"));
        row.set("agent", detail.getDynamicObject("agent"));
        row.set("value", detail.get("value"));
        row.set("note", detail.getString("note"));
        row.set("isfitted", detail.getBoolean("isfitted"));
        row.set("scorerscored", detail.getBoolean("scorerscored"));
        row.set("score", detail.getBigDecimal("score"));
        row.set("scorerscore", detail.getBigDecimal("scorerscore"));
        row.set("sysscore", detail.getBigDecimal("sysscore"));
        row.set("indexscore", detail.getBigDecimal("indexscore"));
        row.set("weight", detail.getBigDecimal("entryid.weight"));
        row.set("scorerveto", detail.get("scorerveto"));
    }

    /**
     * 校验评分助手一行的录入值：非数字或超出指标取值范围（百分制 0 到 100，分值制 0 到指标分值，
     * 指标设了上下限时按上下限）时提示并清空；有效值标记已评分并计算得分，清空值则标记未评分。
     */
    public static void inputControl(IFormView view, int rowIndex) {
        DynamicObject row = view.getModel().getEntryRowEntity(SCORE_ENTRY, rowIndex);
        if (row == null) {
            return;
        }
        // A blank value is not an error: the row just becomes unscored with zero scores.
        String value = row.getString("value");
        if (value == null || value.trim().isEmpty()) {
            setUnscored(row);
            view.updateView(SCORE_ENTRY, rowIndex);
            return;
        }
        // A value failing SrcScoreHelper.isNumberValue is reported with the 1-based row number,
        // then cleared and unscored.
        if (!SrcScoreHelper.isNumberValue(value)) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%1$s行输入的值不合法。",
                    "SrcScoreFacade_0", "scm-src-common", new Object[0]), rowIndex + 1));
            row.set("value", null);
            setUnscored(row);
            view.updateView(SCORE_ENTRY, rowIndex);
            return;
        }
        BigDecimal number = new BigDecimal(value.trim());
        DynamicObject index = row.getDynamicObject("index");
        // Out-of-range input is cleared like a non-number. A null upper bound means only the lower
        // bound applies.
        BigDecimal[] range = getValueRange(index, row.getBigDecimal("indexscore"));
        if (number.compareTo(range[0]) < 0 || (range[1] != null && number.compareTo(range[1]) > 0)) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%1$s行录入值应在%2$s至%3$s之间。",
                    "SrcScoreFacade_1", "scm-src-common", new Object[0]), rowIndex + 1,
                    range[0].stripTrailingZeros().toPlainString(),
                    range[1] == null ? "" : range[1].stripTrailingZeros().toPlainString()));
            row.set("value", null);
            setUnscored(row);
            view.updateView(SCORE_ENTRY, rowIndex);
            return;
        }
        // Example: a percent index with indexscore 20, a value of 85 and weight 60. The range is 0
        // to 100, score is 85 × 20 / 100 = 17.0000, and scorerscore is 17 × 60 / 100 = 10.2000.
        BigDecimal score = calcScore(number, index, row.getBigDecimal("indexscore"));
        row.set("score", score);
        row.set("scorerscore", applyWeight(score, row.getBigDecimal("weight")));
        row.set("scorerscored", Boolean.TRUE);
        view.updateView(SCORE_ENTRY, rowIndex);
    }

    /**
     * Zeroes both scores as well as the flag, so a cleared row never keeps a stale score.
     */
    private static void setUnscored(DynamicObject row) {
        row.set("scorerscored", Boolean.FALSE);
        row.set("score", BigDecimal.ZERO);
        row.set("scorerscore", BigDecimal.ZERO);
    }

    /**
     * 录入值范围：下限、上限（无上限时为 null）。
     */
    private static BigDecimal[] getValueRange(DynamicObject index, BigDecimal indexScore) {
        if (index == null) {
            return new BigDecimal[] {BigDecimal.ZERO, null};
        }
        BigDecimal high = index.getBigDecimal("hightvalue");
        if (high.compareTo(BigDecimal.ZERO) > 0) {
            return new BigDecimal[] {index.getBigDecimal("lowvalue"), high};
        }
        if (SCOREMETHOD_PERCENT.equals(index.getString("scoremethod"))) {
            return new BigDecimal[] {BigDecimal.ZERO, HUNDRED};
        }
        BigDecimal max = indexScore.compareTo(BigDecimal.ZERO) > 0 ? indexScore : index.getBigDecimal("score");
        return new BigDecimal[] {BigDecimal.ZERO, max.compareTo(BigDecimal.ZERO) > 0 ? max : null};
    }

    /**
     * 指标得分：百分制按指标分值折算（值 × 指标分值 / 100），分值制即录入值。
     */
    private static BigDecimal calcScore(BigDecimal value, DynamicObject index, BigDecimal indexScore) {
        // Without an index, or for a non-percent method, the entered value is the score.
        if (index == null || !SCOREMETHOD_PERCENT.equals(index.getString("scoremethod"))) {
            return value;
        }
        BigDecimal full = indexScore.compareTo(BigDecimal.ZERO) > 0 ? indexScore : index.getBigDecimal("score");
        // With no positive full score there is nothing to scale by, so the value is kept as
        // entered.
        if (full.compareTo(BigDecimal.ZERO) <= 0) {
            return value;
        }
        return value.multiply(full).divide(HUNDRED, 4, RoundingMode.HALF_UP);
    }

    /**
     * 评分人得分：得分按权重（百分比）折算，未设权重时不折算。
     */
    private static BigDecimal applyWeight(BigDecimal score, BigDecimal weight) {
        // A missing or non-positive weight leaves the score unchanged; for example, weight 0 keeps
        // 17 as 17.
        if (weight == null || weight.compareTo(BigDecimal.ZERO) <= 0) {
            return score;
        }
        return score.multiply(weight).divide(HUNDRED, 4, RoundingMode.HALF_UP);
    }

    /**
     * 保存评分助手的录入（录入值、说明、是否合格、已评分及得分）到评分明细；已评分的任务不再修改。
     */
    public static void saveScoreData(SrcScoreContext context) {
        IFormView view = context.getView();
        // Saves every row with a detailid, whether or not it is scored, and then clears the dirty
        // flag.
        saveEntryRows(view.getModel().getEntryEntity(SCORE_ENTRY), context.isEvaluate());
        view.getModel().setDataChanged(false);
        if (context.isShowMessage()) {
            view.showSuccessNotification(ResManager.loadKDString("保存成功。", "SrcScoreFacade_2", "scm-src-common",
                    new Object[0]));
        }
    }

    /**
     * Reloads the details fresh and copies only value, note, isfitted, scorerscored, score and
     * scorerscore, leaving other stored columns as they are. Rows with detailid 0 are ignored. If
     * two rows share a detailid, the later row wins in the map.
     */
    private static void saveEntryRows(DynamicObjectCollection rows, boolean isEvaluate) {
        Map<Long, DynamicObject> rowsByDetail = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            long detailId = row.getLong("detailid");
            if (detailId != 0L) {
                rowsByDetail.put(detailId, row);
            }
        }
        if (rowsByDetail.isEmpty()) {
            return;
        }
        DynamicObject[] details = BusinessDataServiceHelper.load(getDetailEntity(isEvaluate), DETAIL_FIELDS,
                new QFilter("id", "in", rowsByDetail.keySet()).toArray());
        String scored = SrmScoreStatusEnum.SCORED.getValue();
        List<DynamicObject> changed = new ArrayList<>(details.length);
        for (DynamicObject detail : details) {
            DynamicObject row = rowsByDetail.get(toLong(detail.getPkValue()));
            // Details whose task bizstatus equals SrmScoreStatusEnum.SCORED are left unchanged,
            // even if the row was edited.
            if (row == null || scored.equals(detail.getString("billid.bizstatus"))) {
                continue;
            }
            detail.set("value", row.get("value"));
            detail.set("note", row.getString("note"));
            detail.set("isfitted", row.getBoolean("isfitted"));
            detail.set("scorerscored", row.getBoolean("scorerscored"));
            detail.set("score", row.getBigDecimal("score"));
            detail.set("scorerscore", row.getBigDecimal("scorerscore"));
            changed.add(detail);
        }
        if (!changed.isEmpty()) {
            // Saves all changed details in one call, and only when at least one changed.
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 提交评分：每行都须已评分且录入值为数字；保存后，所有评分人都已评完的任务置为已评分，
     * 任务得分为各评分人得分合计的平均值。
     */
    public static void submitScoreData(SrcScoreContext context) {
        IFormView view = context.getView();
        DynamicObjectCollection rows = view.getModel().getEntryEntity(SCORE_ENTRY);
        // An empty entry fails with a message and saves nothing.
        if (rows.isEmpty()) {
            context.setCommitSucced(false);
            context.setCommitMessage(ResManager.loadKDString("没有可提交的评分记录。", "SrcScoreFacade_3",
                    "scm-src-common", new Object[0]));
            return;
        }
        StringBuilder message = new StringBuilder();
        // Collects a 1-based message for every failing row rather than stopping at the first. A
        // row fails when it is unflagged or its value does not pass isNumberValue. Any failure
        // aborts before saving.
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (!row.getBoolean("scorerscored") || !SrcScoreHelper.isNumberValue(row.getString("value"))) {
                message.append(String.format(ResManager.loadKDString("第%1$s行未评分。", "SrcScoreFacade_4",
                        "scm-src-common", new Object[0]), i + 1)).append('\n');
            }
        }
        if (message.length() > 0) {
            context.setCommitSucced(false);
            context.setCommitMessage(message.toString());
            return;
        }
        // Rows must be saved first, because finishTasks reads the stored details to decide which
        // tasks are done.
        saveEntryRows(rows, context.isEvaluate());
        Set<Long> taskIds = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            taskIds.add(row.getLong("billid"));
        }
        // Duplicates collapse in the set; the 0 of task-less rows is removed inside finishTasks.
        finishTasks(taskIds, context.isEvaluate());
        view.getModel().setDataChanged(false);
        context.setCommitSucced(true);
        context.setCommitMessage(ResManager.loadKDString("提交成功。", "SrcScoreFacade_5", "scm-src-common",
                new Object[0]));
        if (context.isShowMessage()) {
            view.showSuccessNotification(context.getCommitMessage());
        }
    }

    /**
     * 明细都已评分的任务置为已评分。
     */
    private static void finishTasks(Set<Long> taskIds, boolean isEvaluate) {
        // Removes 0, which stands for rows without a task, so it is never queried as a task id.
        taskIds.remove(0L);
        if (taskIds.isEmpty()) {
            return;
        }
        // Loads every detail of each task, not only the current user's, so a task finishes only
        // when all scorers are done.
        Map<Long, List<DynamicObject>> detailsByTask = new HashMap<>();
        for (DynamicObject detail : BusinessDataServiceHelper.load(getDetailEntity(isEvaluate), DETAIL_FIELDS,
                new QFilter("billid", "in", taskIds).toArray())) {
            long taskId = detail.getLong("billid.id");
            List<DynamicObject> details = detailsByTask.get(taskId);
            if (details == null) {
                details = new ArrayList<>();
                detailsByTask.put(taskId, details);
            }
            details.add(detail);
        }
        DynamicObject[] tasks = BusinessDataServiceHelper.load(getTaskEntity(isEvaluate), "id,bizstatus,sumscore,finishdate",
                new QFilter("id", "in", taskIds).toArray());
        List<DynamicObject> finished = new ArrayList<>();
        for (DynamicObject task : tasks) {
            List<DynamicObject> details = detailsByTask.get(toLong(task.getPkValue()));
            if (details == null || details.isEmpty()) {
                continue;
            }
            Map<Long, BigDecimal> scorerTotals = new HashMap<>();
            boolean allScored = true;
            for (DynamicObject detail : details) {
                // One unscored detail leaves the whole task unchanged.
                if (!detail.getBoolean("scorerscored")) {
                    allScored = false;
                    break;
                }
                long scorerId = detail.getLong("scorer.id");
                BigDecimal total = scorerTotals.get(scorerId);
                // Adds up each scorer's weighted scores.
                scorerTotals.put(scorerId, (total == null ? BigDecimal.ZERO : total).add(detail.getBigDecimal("scorerscore")));
            }
            if (!allScored) {
                continue;
            }
            BigDecimal sum = BigDecimal.ZERO;
            for (BigDecimal total : scorerTotals.values()) {
                sum = sum.add(total);
            }
            // The task score is the mean of the scorer totals. For example, scorer totals of 30
            // and 40 give 70 / 2 = 35.0000. The task is stamped as scored with the current time.
            task.set("sumscore", sum.divide(new BigDecimal(scorerTotals.size()), 4, RoundingMode.HALF_UP));
            task.set("bizstatus", SrmScoreStatusEnum.SCORED.getValue());
            task.set("finishdate", TimeServiceHelper.now());
            finished.add(task);
        }
        if (!finished.isEmpty()) {
            SaveServiceHelper.save(finished.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 自动评分：当前用户在项目中尚未录入值的评分明细，取系统得分（sysscore）作为录入值并计算得分。
     */
    public static void autoScoreForProject(SrcScoreContext context) {
        IFormView view = context.getView();
        // Refuses without a project, showing a tip even when showMessage is off.
        if (context.getProjectId() == 0L) {
            view.showTipNotification(ResManager.loadKDString("请选择寻源项目。", "SrcScoreFacade_6",
                    "scm-src-common", new Object[0]));
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("project", "=", context.getProjectId());
        filter.and(new QFilter("scorer", "=", userId).or("agent", "=", userId));
        filter.and("billid.bizstatus", "!=", TASK_INVALID);
        String scored = SrmScoreStatusEnum.SCORED.getValue();
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject detail : BusinessDataServiceHelper.load(getDetailEntity(context.isEvaluate()), DETAIL_FIELDS,
                filter.toArray())) {
            // Skips details of finished tasks and details whose value already passes
            // isNumberValue, so values entered by hand are never overwritten.
            if (scored.equals(detail.getString("billid.bizstatus"))
                    || SrcScoreHelper.isNumberValue(detail.getString("value"))) {
                continue;
            }
            BigDecimal sysScore = detail.getBigDecimal("sysscore");
            // Details without a stored system score are skipped.
            if (detail.get("sysscore") == null) {
                continue;
            }
            // Scores the way inputControl does but without the range check. The value is stored as
            // a plain string, so 85.50 becomes "85.5". The weight comes from the detail's entryid.
            BigDecimal score = calcScore(sysScore, detail.getDynamicObject("index"), detail.getBigDecimal("indexscore"));
            detail.set("value", sysScore.stripTrailingZeros().toPlainString());
            detail.set("score", score);
            detail.set("scorerscore", applyWeight(score, detail.getBigDecimal("entryid.weight")));
            detail.set("scorerscored", Boolean.TRUE);
            changed.add(detail);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        // The outcome message is shown only with showMessage, after any save has already happened.
        if (!context.isShowMessage()) {
            return;
        }
        if (changed.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有可自动评分的指标。", "SrcScoreFacade_7",
                    "scm-src-common", new Object[0]));
        } else {
            view.showSuccessNotification(String.format(ResManager.loadKDString("自动评分完成，共评分%1$s条。",
                    "SrcScoreFacade_8", "scm-src-common", new Object[0]), changed.size()));
        }
    }

    /**
     * 单据（寻源项目或与项目同 id 的评审单）的评分状态：未下达、评分中、已全部评分。
     * 资格预审、资格后审单据只看对应的资格审查任务，其余评审单不含资格审查任务。
     */
    public static String getScoreStatus(DynamicObject billObj) {
        // A null bill counts as not yet issued.
        if (billObj == null) {
            return SCORESTATUS_NONE;
        }
        String entityName = billObj.getDataEntityType().getName();
        // The bill's entity name decides between evaluation and bid-scoring tasks.
        boolean isEvaluate = isEvaluateScore(entityName);
        QFilter filter = new QFilter("project", "=", getProjectId(billObj));
        filter.and("bizstatus", "!=", TASK_INVALID);
        // For bid scoring, the two qualification-review bills see only their own type, 4 or 7, and
        // other bills exclude both. Evaluation tasks are not filtered by type.
        if (!isEvaluate) {
            if ("src_aptitudeaudit".equals(entityName)) {
                filter.and("indextype.basetype", "=", "4");
            } else if ("src_aptitudeaudit2".equals(entityName)) {
                filter.and("indextype.basetype", "=", "7");
            } else {
                filter.and("indextype.basetype", "!=", "4");
                filter.and("indextype.basetype", "!=", "7");
            }
        }
        DynamicObjectCollection tasks = QueryServiceHelper.query(getTaskEntity(isEvaluate), "id,bizstatus",
                filter.toArray());
        // No active task gives "not issued"; a single task not yet scored gives "scoring"; only
        // when all are scored does it give "scored".
        if (tasks.isEmpty()) {
            return SCORESTATUS_NONE;
        }
        String scored = SrmScoreStatusEnum.SCORED.getValue();
        for (DynamicObject task : tasks) {
            if (!scored.equals(task.getString("bizstatus"))) {
                return SCORESTATUS_SCORING;
            }
        }
        return SCORESTATUS_SCORED;
    }

    /**
     * 按评分状态的评分人过滤：评分完成前只看自己（或代评）的评分明细，项目负责人等角色不限；
     * 评分完成后不限（返回 null）。
     */
    public static QFilter getScorerFilter(DynamicObject billObj, String scoreStatus) {
        // Once scoring is complete, or with no bill, there is no scorer restriction. Otherwise the
        // filter for the bill's project comes from SrcScorerFilterFacade, with an empty parameter
        // map.
        if (billObj == null || SCORESTATUS_SCORED.equals(scoreStatus)) {
            return null;
        }
        return SrcScorerFilterFacade.getScorerFilterByProjectId(getProjectId(billObj), new HashMap<>());
    }

    /**
     * 分录 entryentity 选中行对应的评分明细 id（行上的 detailid，无则为来源行 srcentryid）。
     */
    public static Object[] getSelectDetailids(IFormView view) {
        // A form without the entryentity grid yields no ids.
        EntryGrid grid = view.getControl("entryentity");
        if (grid == null) {
            return new Object[0];
        }
        List<Object> ids = new ArrayList<>();
        for (int rowIndex : grid.getSelectRows()) {
            DynamicObject row = view.getModel().getEntryRowEntity("entryentity", rowIndex);
            if (row == null) {
                continue;
            }
            // Falls back to srcentryid when the row has no detailid. Ids that are still 0 are
            // dropped, and duplicates are kept once, in selection order.
            long detailId = row.getLong("detailid");
            if (detailId == 0L) {
                detailId = row.getLong("srcentryid");
            }
            if (detailId != 0L && !ids.contains(detailId)) {
                ids.add(detailId);
            }
        }
        return ids.toArray();
    }

    /**
     * 退回重评：所选的已评分明细改为未评分，所属任务回到待评分，并记录退回日志；
     * 未选择或所选都未评分时提示并取消操作。
     */
    public static void scoreReturn(IFormView view, BeforeDoOperationEventArgs args, Object[] detailIds) {
        // Cancels the operation when nothing is selected.
        if (detailIds == null || detailIds.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择待退回重评的记录。", "SrcScoreFacade_9",
                    "scm-src-common", new Object[0]));
            args.setCancel(true);
            return;
        }
        // Treated as evaluation if either this view or its parent is an evaluation page.
        boolean isEvaluate = isEvaluateScore(view.getEntityId())
                || (view.getParentView() != null && isEvaluateScore(view.getParentView().getEntityId()));
        QFilter idFilter = new QFilter("id", "in", detailIds);
        DynamicObject[] details = BusinessDataServiceHelper.load(getDetailEntity(isEvaluate), DETAIL_FIELDS,
                idFilter.toArray());
        // If no detail is found, the other detail entity is tried. The switched flag then also
        // picks the task entity and the return log entity.
        if (details.length == 0) {
            isEvaluate = !isEvaluate;
            details = BusinessDataServiceHelper.load(getDetailEntity(isEvaluate), DETAIL_FIELDS, idFilter.toArray());
        }
        List<DynamicObject> returned = new ArrayList<>();
        for (DynamicObject detail : details) {
            // Only the scored flag is cleared; the value and scores stay stored. Unscored
            // selections are ignored.
            if (detail.getBoolean("scorerscored")) {
                detail.set("scorerscored", Boolean.FALSE);
                returned.add(detail);
            }
        }
        if (returned.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("所选记录尚未评分，无需退回。", "SrcScoreFacade_10",
                    "scm-src-common", new Object[0]));
            args.setCancel(true);
            return;
        }
        // The details are saved first, then their tasks are reopened and one return log is written
        // per detail.
        SaveServiceHelper.save(returned.toArray(new DynamicObject[0]));
        reopenTasks(returned, isEvaluate);
        saveReturnLogs(returned, isEvaluate);
        view.showSuccessNotification(String.format(ResManager.loadKDString("已退回%1$s条评分记录。", "SrcScoreFacade_11",
                "scm-src-common", new Object[0]), returned.size()));
    }

    /**
     * Only tasks currently marked scored go back to TASK_TOSCORE with their finish date cleared.
     * Tasks still being scored are not saved.
     */
    private static void reopenTasks(List<DynamicObject> details, boolean isEvaluate) {
        Set<Long> taskIds = new LinkedHashSet<>();
        for (DynamicObject detail : details) {
            taskIds.add(detail.getLong("billid.id"));
        }
        String scored = SrmScoreStatusEnum.SCORED.getValue();
        List<DynamicObject> reopened = new ArrayList<>();
        for (DynamicObject task : BusinessDataServiceHelper.load(getTaskEntity(isEvaluate), "id,bizstatus,finishdate",
                new QFilter("id", "in", taskIds).toArray())) {
            if (scored.equals(task.getString("bizstatus"))) {
                task.set("bizstatus", TASK_TOSCORE);
                task.set("finishdate", null);
                reopened.add(task);
            }
        }
        if (!reopened.isEmpty()) {
            SaveServiceHelper.save(reopened.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Each log copies the detail's context and value, and records the current user and time as who
     * returned it and when.
     */
    private static void saveReturnLogs(List<DynamicObject> details, boolean isEvaluate) {
        String logEntity = isEvaluate ? EVALUATE_RETURN : SCORE_RETURN;
        long userId = RequestContext.get().getCurrUserId();
        List<DynamicObject> logs = new ArrayList<>(details.size());
        for (DynamicObject detail : details) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(logEntity);
            log.set("project", detail.getDynamicObject("project"));
            log.set("billid", detail.getDynamicObject("billid"));
            log.set("detailid", detail.getPkValue());
            log.set("package", detail.getDynamicObject("package"));
            log.set("supplier", detail.getDynamicObject("supplier"));
            log.set("index", detail.getDynamicObject("index"));
            log.set("scorer", detail.getDynamicObject("scorer"));
            log.set("agent", detail.getDynamicObject("agent"));
            log.set("value", detail.get("value"));
            log.set("returnuser", userId);
            log.set("returndate", TimeServiceHelper.now());
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    private static String getDetailEntity(boolean isEvaluate) {
        return isEvaluate ? EVALUATE_DETAIL : SCORE_DETAIL;
    }

    private static String getTaskEntity(boolean isEvaluate) {
        return isEvaluate ? EVALUATE_TASK : SCORE_TASK;
    }

    /**
     * 单据的寻源项目 id：单据上的 project、projectf7，否则单据本身的 id（寻源单据与项目同 id）。
     */
    private static long getProjectId(DynamicObject billObj) {
        // Checks that the property exists before reading it, since bill types differ in which
        // project field they carry. Without either field, the bill's own id is used as the project
        // id.
        for (String key : new String[] {"project", "projectf7"}) {
            if (billObj.getDataEntityType().getProperties().containsKey(key)) {
                DynamicObject project = billObj.getDynamicObject(key);
                if (project != null) {
                    return toLong(project.getPkValue());
                }
            }
        }
        return toLong(billObj.getPkValue());
    }

    /**
     * Null and non-numeric text give 0. A DynamicObject resolves through its primary key. For
     * example, " 123 " gives 123 and "abc" gives 0.
     */
    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
