/*
 * Lets a user click a button in an entry-grid cell, opens a list of scoring rules for that row's
 * index item, and writes the chosen rule back into the row when the list closes. process reads the
 * clicked field key and row from the context parameters, then resolves the row's index object,
 * either from score_entry_index directly or by matching it in the parent form's score_entry rows.
 * The lookup tries src_schemerulef7 by entryid first and falls back to src_indexentryf7 by index
 * library id. openF7Page tags the close callback with an "eg_button_" action id. The static
 * handleClosedCallBack, called by the owning form, recognizes that prefix, queries item and
 * itemscore for the selected ids, and writes the note and score fields.
 */
package kd.scm.src.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.spread.PdsEntryGridBuilder;
import kd.scm.pds.common.spread.PdsSpreadFullConfig;
import kd.scm.pds.common.spread.PdsSpreadHelper;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 评分分录 EntryGrid F7 按钮处理器。
 *
 * <p>支持两阶段 F7：</p>
 * <ul>
 *   <li>Stage 1：评分规则（src_schemerulef7）— 按索引项 entryid / srcindexid 查询</li>
 *   <li>Stage 2：索引项明细回退（src_indexentryf7）— 按 indexlib 查询</li>
 * </ul>
 */
public class SrcScoreEntryEditHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    private static final Log LOG = LogFactory.getLog(SrcScoreEntryEditHandler.class);

    @Override
    public void process(ExtPluginContext ctx) {
        // Without a button field key there is no target field to write back to, so the handler
        // does nothing.
        String buttonFieldKey = (String) ctx.getParamMap().get("buttonFieldKey");
        if (buttonFieldKey == null || buttonFieldKey.isEmpty()) {
            return;
        }

        PdsEntryGridBuilder builder = PdsSpreadHelper.getEntryGridBuilder(ctx);
        if (builder != null) {
            PdsSpreadFullConfig.FieldMapping fm = builder.getFieldKeyMappingMap().get(buttonFieldKey);
            // Fields the grid builder maps as basedata with an entity return here, so no
            // scoring-rule lookup opens for them.
            if (fm != null && fm.isBasedataWithEntity()) {
                return;
            }
        }

        IFormView view = ctx.getView();
        Integer rowIndex = (Integer) ctx.getParamMap().get("buttonRowIndex");
        // A missing row index falls back to row 0.
        int row = rowIndex != null ? rowIndex : 0;
        String callbackClass = (String) ctx.getParamMap().get("callbackClass");

        openSchemeRuleF7ForEntryGrid(view, buttonFieldKey, row, callbackClass);
    }

    /**
     * 从当前行读取 score_entry_index 索引项，
     * 按 entryid 或 srcindexid 查询 src_schemerulef7，
     * 无数据时降级到 src_indexentryf7（按 indexlib 查询）。
     */
    private void openSchemeRuleF7ForEntryGrid(IFormView view,
                                              String buttonFieldKey,
                                              int rowIndex,
                                              String callbackClass) {
        Object indexRaw;
        // Reading score_entry_index throws when the model has no such property; that is logged at
        // info level and the click is ignored.
        try {
            indexRaw = view.getModel().getValue("score_entry_index", rowIndex);
        } catch (Exception e) {
            LOG.info("[BD-DIAG] openSchemeRuleF7ForEntryGrid: score_entry_index property not found, skip. fieldKey={}", buttonFieldKey);
            return;
        }
        DynamicObject indexObj;
        if (indexRaw instanceof DynamicObject) {
            indexObj = (DynamicObject) indexRaw;
        } else {
            String indexName = indexRaw != null ? indexRaw.toString() : null;
            indexObj = resolveIndexFromParent(view, rowIndex, indexName);
        }
        if (indexObj == null) {
            return;
        }

        // Stage 1: 按 entryid 和 srcindexid 查询 src_schemerulef7
        long indexPkValue = PdsCommonUtils.object2Long(indexObj.getPkValue());
        // Matches rules whose entryid is the index's own key, widened by OR to srcindexid when it
        // is positive; e.g. key 101 and srcindexid 55 give entryid = 101 OR entryid = 55, while
        // srcindexid 0 leaves only entryid = 101.
        QFilter qfilters = new QFilter("entryid", "=", indexPkValue);
        long srcIndexId = indexObj.getLong("srcindexid");
        if (srcIndexId > 0) {
            qfilters.or("entryid", "=", srcIndexId);
        }

        // The existence check decides which list opens, so an empty rule list is never shown when
        // the fallback has rows.
        boolean ruleExists = QueryServiceHelper.exists("src_schemerulef7", qfilters.toArray());
        if (ruleExists) {
            openF7Page(view, buttonFieldKey, rowIndex, callbackClass, "src_schemerulef7", qfilters);
        } else {
            // Stage 2: 降级到 src_indexentryf7（按 indexlib 查询）
            openIndexEntryF7Fallback(view, buttonFieldKey, rowIndex, callbackClass, indexObj);
        }
    }

    /**
     * Stage 2 降级：按 indexlib 字段在 src_indexentryf7 查询。
     */
    private void openIndexEntryF7Fallback(IFormView view,
                                          String buttonFieldKey,
                                          int rowIndex,
                                          String callbackClass,
                                          DynamicObject indexObj) {
        // indexlib.id wins, and srcindexlibid is read only when it is 0; a final value of 0 or
        // below means no library, and nothing opens.
        long billId = indexObj.getLong("indexlib.id");
        if (billId == 0L) {
            billId = indexObj.getLong("srcindexlibid");
        }
        if (billId <= 0L) {
            return;
        }

        QFilter indexFilters = new QFilter("billid", "=", billId);
        boolean indexExists = QueryServiceHelper.exists("src_indexentryf7", indexFilters.toArray());
        // When neither list has rows, no lookup opens and no message is shown.
        if (indexExists) {
            openF7Page(view, buttonFieldKey, rowIndex, callbackClass, "src_indexentryf7", indexFilters);
        }
    }

    /**
     * 统一打开 F7 查找页面（actionId + 页面缓存记录待回写字段和行号）。
     */
    private void openF7Page(IFormView view,
                            String buttonFieldKey,
                            int rowIndex,
                            String callbackClass,
                            String formId,
                            QFilter qfilter) {
        // The action id carries the field key, e.g. score_entry_value1 gives
        // eg_button_score_entry_value1; the close handler checks only the prefix.
        String actionId = "eg_button_" + buttonFieldKey;

        // Stored as "fieldKey|row", e.g. "score_entry_value|3", before the page opens; each click
        // overwrites the earlier pending value.
        view.getPageCache().put("eg.pendingButtonField",
                buttonFieldKey + "|" + rowIndex);

        OpenFormUtils.openBaseF7Page(view, formId, ShowType.Modal, null, qfilter,
                new CloseCallBack(callbackClass, actionId), false);
    }

    /**
     * F7 关闭回调处理（便捷方法）。
     * 调用方的 closedCallBack 可在 actionId.startsWith("eg_button_") 分支直接调用。
     *
     * <p>处理步骤：</p>
     * 1. 解析 F7 返回的 ListSelectedRowCollection
     * 2. 查询评分规则的 item 和 itemscore（两阶段：src_schemerulef7 / src_indexentryf7）
     * 3. 回写评语字段和分数字段
     *
     * @param view       表单视图
     * @param e          关闭回调事件
     * @param fieldKey   触发按钮的字段键（如 "score_entry_value"）
     * @param rowIndex   当前行索引
     * @return true 表示已处理（调用方应 return），false 表示未处理
     */
    public static boolean handleClosedCallBack(IFormView view,
                                               ClosedCallBackEvent e,
                                               String fieldKey,
                                               int rowIndex) {
        String actionId = e.getActionId();
        // Returning false lets the caller go on with its own handling of other actions.
        if (actionId == null || !actionId.startsWith("eg_button_")) {
            return false;
        }

        Object returnData = e.getReturnData();
        // Closing the list without returning data counts as handled, and nothing is written.
        if (returnData == null) {
            return true;
        }
        if (!(returnData instanceof ListSelectedRowCollection)) {
            return false;
        }

        ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
        if (rows.isEmpty()) {
            return true;
        }

        Set<Long> idSet = new HashSet<>(rows.size());
        for (ListSelectedRow row : rows) {
            // Each selected row's primary key is cast to Long.
            idSet.add((Long) row.getPrimaryKeyValue());
        }

        // If several rows are selected, queryOne yields a single rule; if neither form has a
        // match, the event is reported as unhandled.
        DynamicObject ruleObj = queryScoreRule(idSet);
        if (ruleObj == null) {
            return false;
        }

        // 评估值字段对应的评语字段写入规则描述
        String valuePrefix = "score_entry_value";
        if (fieldKey.startsWith(valuePrefix)) {
            // The note key keeps the value key's suffix: score_entry_value2 becomes
            // score_entry_note2, and plain score_entry_value becomes score_entry_note.
            String noteFieldKey = "score_entry_note" + fieldKey.substring(valuePrefix.length());
            Object ruleDesc = ruleObj.get("item");
            String noteText = ruleDesc != null ? ruleDesc.toString() : "";
            LOG.info("[BD-DIAG] handleClosedCallBack: noteFieldKey={}, ruleDesc={}",
                    noteFieldKey, noteText);
            // A failed note write is only logged, so the score below is still written.
            try {
                // 使用 Model 直接写入，通过 updateView 同步到客户端
                view.getModel().setValue(noteFieldKey, noteText, rowIndex);
                view.updateView(noteFieldKey, rowIndex);
            } catch (Exception ex) {
                LOG.info("[BD-DIAG] handleClosedCallBack: write note FAILED, noteFieldKey={}, error={}",
                        noteFieldKey, ex.getMessage());
            }
        }

        BigDecimal score = ruleObj.getBigDecimal("itemscore");
        if (score != null) {
            // The score is rounded half-up to 2 places, e.g. 7.125 becomes 7.13; a null itemscore
            // is written as null.
            score = score.setScale(2, RoundingMode.HALF_UP);
        }
        // Unlike the note write, an exception here is not caught and reaches the caller.
        view.getModel().setValue(fieldKey, score, rowIndex);
        // 使用 Model 直接写入 + updateView 同步到客户端
        view.updateView(fieldKey, rowIndex);

        return true;
    }

    /**
     * 两阶段查询评分规则。
     */
    private static DynamicObject queryScoreRule(Set<Long> idSet) {
        // Both forms are queried with the same id filter and fields; src_indexentryf7 is read only
        // when src_schemerulef7 returns nothing.
        String selectFields = "item,itemscore";
        QFilter qf = new QFilter("id", "in", idSet);
        DynamicObject ruleObj = QueryServiceHelper.queryOne("src_schemerulef7", selectFields, qf.toArray());
        if (ruleObj == null) {
            ruleObj = QueryServiceHelper.queryOne("src_indexentryf7", selectFields, qf.toArray());
        }
        return ruleObj;
    }

    /**
     * 从父表单 score_entry 按当前行（或按索引名称）读取 index 索引对象。
     */
    private DynamicObject resolveIndexFromParent(IFormView view, int rowIndex, String indexName) {
        try {
            // Prefers the parent row at the same index when its index object matches the name or
            // no name is given; otherwise it scans every row for the first whose index text equals
            // the name. Any exception is logged and yields null.
            IFormView parentView = view.getParentView();
            if (parentView == null) {
                return null;
            }
            DynamicObjectCollection scoreEntries = parentView.getModel().getEntryEntity("score_entry");
            if (scoreEntries == null || scoreEntries.isEmpty()) {
                return null;
            }

            // An out-of-range row index skips straight to the name scan.
            if (rowIndex >= 0 && rowIndex < scoreEntries.size()) {
                DynamicObject entryRow = scoreEntries.get(rowIndex);
                DynamicObject candidate = entryRow.getDynamicObject("index");
                if (candidate != null) {
                    if (indexName == null || indexName.isEmpty()
                            || indexName.equals(candidate.getString("index"))) {
                        return candidate;
                    }
                }
            }

            // The scan runs only with a name; when several rows share it, the first one wins.
            if (indexName != null && !indexName.isEmpty()) {
                for (Object entryObj : scoreEntries) {
                    DynamicObject entryRow = (DynamicObject) entryObj;
                    DynamicObject candidate = entryRow.getDynamicObject("index");
                    if (candidate != null && indexName.equals(candidate.getString("index"))) {
                        return candidate;
                    }
                }
            }
        } catch (Exception ex) {
            LOG.error("resolveIndexFromParent failed, rowIndex={}, indexName={}", rowIndex, indexName, ex);
        }
        return null;
    }
}
