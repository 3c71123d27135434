/*
 * Static helpers for bid opening and evaluation pages, with no shared state. They build the
 * basetype filter for the technical or business side, flag repeated IPs in an entry, decide
 * whether the base price is entered by hand, and fill the project evaluation scheme on a
 * configuration row. setProjectSchemeValue finds the project id through getProjectId, which tries
 * the parent view's bill first and then the row's parentid.
 */
package kd.scm.src.common.bidopen;

import kd.scm.pds.common.util.PdsCommonUtils;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 开标、评标相关的工具方法：技术标与商务标的指标类型过滤、IP 重复标记、手工基准价判断，
 * 以及评标配置行的项目评标方案。
 */
public class SrcBidOpenUtils {

    /** 指标类型：商务标（价格） */
    public static final String BASETYPE_BIZ = "2";

    /** 指标类型：其他 */
    public static final String BASETYPE_OTHER = "3";

    /**
     * 按开标阶段取指标类型过滤：技术标排除商务指标，商务标只取商务指标；其他指标随商务标开标时
     * （isOthOpenByBiz）归入商务标一侧。
     *
     * @param fieldName 指标类型字段，如 billid.indextype.basetype
     * @param isTec 是否技术标
     * @param isOthOpenByBiz 其他指标是否随商务标开标
     */
    public static QFilter getBaseTypeFilter(String fieldName, boolean isTec, boolean isOthOpenByBiz) {
        // Trace: isTec true and isOthOpenByBiz false gives basetype != "2", which keeps "3". With
        // isOthOpenByBiz true, "3" is excluded as well.
        if (isTec) {
            QFilter filter = new QFilter(fieldName, "!=", BASETYPE_BIZ);
            if (isOthOpenByBiz) {
                filter.and(fieldName, "!=", BASETYPE_OTHER);
            }
            return filter;
        }
        // The business side takes "2", and also "3" when other indexes open with the business bid.
        if (isOthOpenByBiz) {
            return new QFilter(fieldName, "in", new String[] {BASETYPE_BIZ, BASETYPE_OTHER});
        }
        return new QFilter(fieldName, "=", BASETYPE_BIZ);
    }

    /**
     * 标记分录中 IP 重复的行：IP 不为空且在分录中出现多次的行标记为 true，其余为 false。
     */
    public static void setIPRepeated(IFormView view, String ipField, String flagField, String entryKey) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        if (rows == null || rows.isEmpty()) {
            return;
        }
        // The first pass counts each trimmed, non-blank IP; the second pass sets the flags.
        Map<String, Integer> counts = new HashMap<>();
        for (DynamicObject row : rows) {
            String ip = getIp(row, ipField);
            if (!ip.isEmpty()) {
                Integer count = counts.get(ip);
                counts.put(ip, count == null ? 1 : count + 1);
            }
        }
        for (DynamicObject row : rows) {
            String ip = getIp(row, ipField);
            Integer count = counts.get(ip);
            // Example: IPs "a", "a " and "b" trim to "a", "a" and "b", giving flags true, true and
            // false. Blank IPs are always false.
            row.set(flagField, !ip.isEmpty() && count != null && count > 1);
        }
        // The entry is refreshed so the new flags appear on the page.
        view.updateView(entryKey);
    }

    private static String getIp(DynamicObject row, String ipField) {
        String ip = row.getString(ipField);
        return ip == null ? "" : ip.trim();
    }

    /**
     * 基准价是否手工录入：单据为手工评分，且评标方案的基准价为手工录入。
     *
     * @param billObj 评标单据（父页面）
     * @param schemeObj 评标方案
     */
    public static boolean isManualBidBaseValue(DynamicObject billObj, DynamicObject schemeObj) {
        if (billObj == null || schemeObj == null) {
            return false;
        }
        // A bill without an ismanualscore field skips this check, and the result then depends on
        // the scheme alone.
        if (billObj.getDataEntityType().getProperties().containsKey("ismanualscore")
                && !billObj.getBoolean("ismanualscore")) {
            return false;
        }
        return schemeObj.getBoolean("ismanualbasevalue");
    }

    /**
     * 评标配置行改选标准方案后，带出该项目已有的项目评标方案（src_scheme，按项目与标准方案匹配）；
     * 没有时清空，待维护项目评标方案时再生成。
     */
    public static void setProjectSchemeValue(IFormView view, PropertyChangedArgs evt) {
        ChangeData[] changeSet = evt.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }
        // Only the first changed row is handled.
        int rowIndex = changeSet[0].getRowIndex();
        Object newValue = changeSet[0].getNewValue();
        long schemeId = PdsCommonUtils.object2Long(newValue);
        long projectId = getProjectId(view);
        Object proSchemeId = null;
        // A cleared scheme or an unknown project leaves proSchemeId null, so the row's proscheme
        // is cleared.
        if (schemeId != 0L && projectId != 0L) {
            QFilter filter = new QFilter("projectid", "=", projectId);
            filter.and("schemeid", "=", schemeId);
            DynamicObject proScheme = QueryServiceHelper.queryOne("src_scheme", "id", filter.toArray());
            if (proScheme != null) {
                proSchemeId = proScheme.get("id");
            }
        }
        view.getModel().setValue("proscheme", proSchemeId, rowIndex);
    }

    private static long getProjectId(IFormView view) {
        IFormView parentView = view.getParentView();
        if (parentView != null) {
            // The parent view's bill id comes first; a parent id of 0 falls through to the
            // parentid field.
            long id = PdsCommonUtils.object2Long(parentView.getModel().getDataEntity().getPkValue());
            if (id != 0L) {
                return id;
            }
        }
        return PdsCommonUtils.object2Long(view.getModel().getValue("parentid"));
    }
}
