/*
 * Loads the purchase-list rows whose parentid is the context's project id and keeps either
 * business-item rows or ordinary rows, depending on the component. The kept rows are sorted by
 * purlistseq and returned in a map keyed by the row id as text. process puts the map values into
 * the context's sourceObjs, while processToReuslt wraps the map itself in a success result.
 */
package kd.scm.src.common.extplugin.purlist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.entity.Result;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 采购清单组件取数：父单据（上下文的 projectId 为父单据 id）的采购清单行（src_purlistf7，parentid 为
 * 父单据），商务项组件（src_purlist_item）取商务项行，其余组件取非商务项行，按清单序号排列。
 * 结果以来源分录 id（行 id 文本）为键，行带其子分录。
 */
public class SrcPurlistLoadDataHandle implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    public static final String PURLIST = "src_purlistf7";

    public static final String BIZ_ITEM_COMP = "src_purlist_item";

    /**
     * 取数结果放入上下文的 sourceObjs。
     */
    @Override
    public void process(ExtPluginContext context) {
        context.setSourceObjs(new ArrayList<>(loadRows(context).values()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Result<T> processToReuslt(ExtPluginContext context) {
        Map<String, DynamicObject> rows = loadRows(context);
        return (Result<T>) Result.success(rows);
    }

    private Map<String, DynamicObject> loadRows(ExtPluginContext context) {
        Map<String, DynamicObject> rowMap = new LinkedHashMap<>();
        long parentId = context.getProjectId();
        // A zero parent id returns the empty map without querying.
        if (parentId == 0L) {
            return rowMap;
        }
        boolean isBizItem = BIZ_ITEM_COMP.equals(context.getEntityId());
        // This first load fetches only ids; the second load by those ids brings the full rows with
        // their sub-entries.
        Object[] pks = Arrays.stream(BusinessDataServiceHelper.load(PURLIST, "id",
                new QFilter("parentid", "=", parentId).toArray())).map(DynamicObject::getPkValue).toArray();
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(pks,
                EntityMetadataCache.getDataEntityType(PURLIST))));
        rows.sort(Comparator.comparingInt(row -> row.getInt("purlistseq")));
        for (DynamicObject row : rows) {
            // A row is kept only when its isbizitem being "1" agrees with the component type. For
            // example, sorted seqs 1, 2, 3 with isbizitem 1, 0, 0 give rows 2 and 3 for a
            // non-business component.
            if ("1".equals(row.getString("isbizitem")) != isBizItem) {
                continue;
            }
            rowMap.put(String.valueOf(row.getPkValue()), row);
        }
        return rowMap;
    }
}
