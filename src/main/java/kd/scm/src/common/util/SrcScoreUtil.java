package kd.scm.src.common.util;

import static kd.scm.src.common.util.SrcPurListUtil.hasProperty;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Helpers of the scoring indexes, their value rules and of scoring with them.
 */
public class SrcScoreUtil {

    /**
     * Opens the picker of the value rules of the current scoring row's index (score_entry): the
     * rules the row's scheme gives the index (src_schemerulef7, by index and scheme), or, when the
     * scheme gives none, the index's own rules (src_indexentryf7). The picker's closing comes back
     * to the plug-in named, with the picker's entity as action id.
     *
     * @param key the clicked field (value)
     */
    public static void openSchemeRuleF7(IFormView view, String pluginName, String key) {
        if (null == view) {
            return;
        }
        IDataModel model = view.getModel();
        int rowIndex = model.getEntryCurrentRowIndex("score_entry");
        DynamicObject row = rowIndex < 0 ? null : model.getEntryRowEntity("score_entry", rowIndex);
        long indexId = null == row ? 0L : PdsCommonUtils.object2Long(row.get("index"));
        if (indexId == 0L) {
            view.showTipNotification(ResManager.loadKDString("请先选择评分指标。", "SrcScoreUtil_0", "scm-src-common",
                    new Object[0]));
            return;
        }
        long schemeId = row.getLong("scoretask.scheme.id");
        QFilter ruleFilter = new QFilter("index", "=", indexId);
        if (schemeId > 0) {
            ruleFilter.and("scheme", "=", schemeId);
        }
        String formId = "src_schemerulef7";
        QFilter filter = ruleFilter;
        if (!QueryServiceHelper.exists(formId, ruleFilter.toArray())) {
            formId = "src_indexentryf7";
            filter = new QFilter("id", "=", indexId);
        }
        Map<String, Object> paramMap = new HashMap<>(2);
        paramMap.put("fieldkey", key);
        OpenFormUtils.openBaseF7Page(view, formId, ShowType.Modal, paramMap, filter,
                new CloseCallBack(pluginName, formId), false);
    }

    /**
     * Starts a new range row where the row above ends: its from field gets the to field of the row
     * above (0 for the first row) when it has no value yet.
     */
    public static void setScoreFromDefaultValue(IFormView view, int rowIndex, String toField, String fromField) {
        if (null == view || rowIndex < 0) {
            return;
        }
        IDataModel model = view.getModel();
        Object current = model.getValue(fromField, rowIndex);
        if (current instanceof Number && new BigDecimal(current.toString()).signum() != 0) {
            return;
        }
        Object from = rowIndex == 0 ? 0 : model.getValue(toField, rowIndex - 1);
        model.setValue(fromField, null == from ? 0 : from, rowIndex);
    }

    /**
     * Whether the index's value type (valuetype, on the bill or on its current entryentity row) is
     * chosen; if not the user is told to choose it first.
     */
    public static boolean verifyValueType(IFormView view) {
        if (null == view) {
            return false;
        }
        IDataModel model = view.getModel();
        Object valueType = null;
        if (hasProperty(model.getDataEntity(), "valuetype")) {
            valueType = model.getDataEntity().get("valuetype");
        } else {
            int rowIndex = model.getEntryCurrentRowIndex("entryentity");
            DynamicObject row = rowIndex < 0 ? null : model.getEntryRowEntity("entryentity", rowIndex);
            valueType = null == row || !hasProperty(row, "valuetype") ? null : row.get("valuetype");
        }
        if (null == valueType || String.valueOf(valueType).trim().isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请先选择值类型。", "SrcScoreUtil_1", "scm-src-common",
                    new Object[0]));
            return false;
        }
        return true;
    }
}
