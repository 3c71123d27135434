package kd.scm.src.common.util;

import static kd.scm.src.common.util.SrcPurListUtil.hasProperty;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Helpers of scoring by supplier (整单按供应商评分): the score form (score_entry) has, per supplier,
 * a checkbox column (prefixcheckbox_&lt;supplier key&gt;, for fit items), a value column
 * (prefixtext_&lt;supplier key&gt;, for scored items) and a note column (prefixnote_&lt;supplier
 * key&gt;). Each of its rows is one index of one package; the parent scoring page (score_entry)
 * has one row per index, package and supplier.
 */
public class SrcScoreBySupUtil {

    private static final String CHECKBOX_PREFIX = "prefixcheckbox";
    private static final String TEXT_PREFIX = "prefixtext";
    private static final String NOTE_PREFIX = "prefixnote";
    private static final String SCORE_ENTRY = "score_entry";

    /** Runs all the handlers registered under the name on the context, until one fails. */
    public static void excuteExtPlugin(ExtPluginContext context, String name) {
        ExtPluginFactory.executeExtplugin(name, context, false);
    }

    /** The checkbox column of the supplier. */
    public static String getCheckBoxKey(String supplierKey) {
        return CHECKBOX_PREFIX + '_' + supplierKey;
    }

    /** The value column of the supplier. */
    public static String getTextKey(String supplierKey) {
        return TEXT_PREFIX + '_' + supplierKey;
    }

    /** The note column of the supplier. */
    public static String getTextNoteKey(String supplierKey) {
        return NOTE_PREFIX + '_' + supplierKey;
    }

    /** The columns of the prefix, one per supplier, in the suppliers' order. */
    public static String[] getSupFieldKey(Map<String, String> supMap, String prefix) {
        if (null == supMap || supMap.isEmpty()) {
            return new String[0];
        }
        String[] keys = new String[supMap.size()];
        int i = 0;
        for (String supplierKey : supMap.keySet()) {
            keys[i++] = prefix + '_' + supplierKey;
        }
        return keys;
    }

    /**
     * The rows of the parent scoring page, by package, index and supplier ("package_index_supplier",
     * ids); the first row of a key is kept. Empty without a parent page.
     */
    public static Map<String, DynamicObject> getParentEntryMap(IFormView parentView) {
        Map<String, DynamicObject> entryMap = new LinkedHashMap<>();
        if (null == parentView) {
            return entryMap;
        }
        for (DynamicObject row : parentView.getModel().getEntryEntity(SCORE_ENTRY)) {
            String key = groupKey(row.get("package"), row.get("index"), String.valueOf(
                    PdsCommonUtils.object2Long(row.get("supplier"))));
            entryMap.putIfAbsent(key, row);
        }
        return entryMap;
    }

    /** The key of a by-supplier row's cell of the supplier, as getParentEntryMap keys the parent's rows. */
    public static String getRowGroupKey(DynamicObject scoreEntry, String supplierKey) {
        Object index = hasProperty(scoreEntry, "indexid") ? scoreEntry.get("indexid") : scoreEntry.get("index");
        return groupKey(scoreEntry.get("package"), index, supplierKey);
    }

    private static String groupKey(Object packageValue, Object indexValue, String supplierKey) {
        return PdsCommonUtils.object2Long(packageValue) + "_" + PdsCommonUtils.object2Long(indexValue) + "_"
                + supplierKey;
    }
}
