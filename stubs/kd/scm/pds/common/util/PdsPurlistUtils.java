/*
 * Replacement of the shared sourcing library: questions and actions on a project's purchase list.
 * The list lives in src_purlistf7: one row per item (billtype "1", the item itself) and per
 * supplier quote of an item (supplier, turns, entrystatus, prices and amounts); "purlist" points
 * at the item. An item has ended (is no longer sourced) once one of its rows is discarded
 * (isdiscarded) or invalid (entrystatus ProjectStatusEnums.INVALID).
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

public class PdsPurlistUtils {

    public static final String ENTITY = "src_purlistf7";

    private static final String ENTRY = "entryentity";

    /**
     * The ended items of the project: the ids of the items and of all their src_purlistf7 rows
     * (ids are unique, so callers may test either "id" or "purlist.id" against the set).
     */
    public static Set<Long> getPurilstEndIds(long projectId) {
        Set<Long> endIds = new LinkedHashSet<>();
        if (projectId <= 0) {
            return endIds;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id,purlist,isdiscarded,entrystatus",
                new QFilter("project", "=", projectId).toArray());
        String invalid = ProjectStatusEnums.INVALID.getValue();
        Set<Long> endItems = new HashSet<>();
        for (DynamicObject row : rows) {
            if (row.getBoolean("isdiscarded") || invalid.equals(row.getString("entrystatus"))) {
                endItems.add(itemId(row));
            }
        }
        for (DynamicObject row : rows) {
            if (endItems.contains(itemId(row))) {
                endIds.add(itemId(row));
                endIds.add(row.getLong("id"));
            }
        }
        return endIds;
    }

    /** The project's own items (billtype "1") that have not ended. */
    public static QFilter getOriginalPurlistQFilter(long projectId) {
        QFilter filter = new QFilter("project", "=", projectId);
        filter.and("billtype", "=", "1");
        Set<Long> endIds = getPurilstEndIds(projectId);
        if (!endIds.isEmpty()) {
            filter.and("id", "not in", endIds);
        }
        return filter;
    }

    /** The items of the project that have a row in one of these entry statuses. */
    public static Set<Long> getValidPurilstIds(long projectId, Set<String> entryStatuses) {
        Set<Long> itemIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,purlist",
                getStatusFilter(projectId, entryStatuses).toArray())) {
            itemIds.add(itemId(row));
        }
        return itemIds;
    }

    /** Per item of the project: how many suppliers have a row in one of these entry statuses. */
    public static Map<Long, Integer> getValidPurilstCount(long projectId, Set<String> entryStatuses) {
        QFilter filter = getStatusFilter(projectId, entryStatuses);
        filter.and("supplier", ">", 0L);
        Map<Long, Set<Long>> suppliers = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,purlist,supplier", filter.toArray())) {
            suppliers.computeIfAbsent(itemId(row), key -> new HashSet<>()).add(row.getLong("supplier"));
        }
        Map<Long, Integer> counts = new LinkedHashMap<>();
        for (Map.Entry<Long, Set<Long>> entry : suppliers.entrySet()) {
            counts.put(entry.getKey(), entry.getValue().size());
        }
        return counts;
    }

    /** Runs the reference-price handlers registered under the name on the rows of the context. */
    public static void executeReferPrice(String handlerName, ExtPluginContext context, boolean isSingle) {
        ExtPluginFactory.executeExtplugin(handlerName, context, isSingle);
    }

    /**
     * Adds the totals of the last earlier round of the negotiation bill's project to the map. A
     * key "target_source" (e.g. "preamount_locamount") sums the field source of the project's
     * quote rows (of the bill's supplier, when it has one) whose turns is the highest below the
     * bill's turns.
     */
    public static void calcNegPreTurnsSumValue(Map<String, BigDecimal> valueMap, DynamicObject billObj) {
        if (valueMap == null || valueMap.isEmpty() || billObj == null) {
            return;
        }
        long projectId = toNumber(billObj.get("project")).longValue();
        if (projectId <= 0) {
            return;
        }
        BigDecimal turns = toNumber(billObj.get("turns"));
        QFilter filter = new QFilter("project", "=", projectId);
        filter.and("supplier", ">", 0L);
        long supplierId = toNumber(billObj.get("supplier")).longValue();
        if (supplierId > 0) {
            filter.and("supplier", "=", supplierId);
        }
        StringBuilder fields = new StringBuilder("id,turns");
        for (String key : valueMap.keySet()) {
            fields.append(',').append(sourceField(key));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, fields.toString(), filter.toArray());
        BigDecimal preTurns = null;
        for (DynamicObject row : rows) {
            BigDecimal rowTurns = toNumber(row.get("turns"));
            if (rowTurns.compareTo(turns) < 0 && (preTurns == null || rowTurns.compareTo(preTurns) > 0)) {
                preTurns = rowTurns;
            }
        }
        if (preTurns == null) {
            return;
        }
        for (DynamicObject row : rows) {
            if (toNumber(row.get("turns")).compareTo(preTurns) != 0) {
                continue;
            }
            for (Map.Entry<String, BigDecimal> entry : valueMap.entrySet()) {
                BigDecimal sum = entry.getValue() == null ? BigDecimal.ZERO : entry.getValue();
                entry.setValue(sum.add(row.getBigDecimal(sourceField(entry.getKey()))));
            }
        }
    }

    /** Writes each value of the map into the bill's field named by its key before "_". */
    public static void updateBillSumValue(Map<String, BigDecimal> valueMap, DynamicObject billObj) {
        if (valueMap == null || billObj == null) {
            return;
        }
        for (Map.Entry<String, BigDecimal> entry : valueMap.entrySet()) {
            String key = entry.getKey();
            int split = key.indexOf('_');
            billObj.set(split > 0 ? key.substring(0, split) : key,
                    entry.getValue() == null ? BigDecimal.ZERO : entry.getValue());
        }
    }

    /**
     * Discards the selected rows of the view's entry that may be discarded (isdiscardbid) and are
     * not yet, and marks their items discarded in the project's stored purchase list.
     */
    public static void batchDiscard(IFormView view, DynamicObject projectObj) {
        IDataModel model = view.getModel();
        int[] selected = getSelectRows(view);
        if (selected.length == 0) {
            view.showTipNotification("请选择要废弃的分录行。");
            return;
        }
        Set<Long> itemIds = new LinkedHashSet<>();
        for (int index : selected) {
            DynamicObject row = model.getEntryRowEntity(ENTRY, index);
            if (row == null || !row.getBoolean("isdiscardbid") || row.getBoolean("isdiscarded")) {
                continue;
            }
            model.setValue("isdiscarded", Boolean.TRUE, index);
            itemIds.add(itemId(row));
        }
        if (itemIds.isEmpty()) {
            view.showTipNotification("所选分录不允许废弃或已废弃。");
            return;
        }
        long projectId = projectObj == null ? 0L : toNumber(projectObj.getPkValue()).longValue();
        if (projectId > 0) {
            QFilter filter = new QFilter("project", "=", projectId);
            filter.and(new QFilter("purlist", "in", itemIds).or("id", "in", itemIds));
            DynamicObject[] stored = BusinessDataServiceHelper.load(ENTITY, "isdiscarded", filter.toArray());
            for (DynamicObject row : stored) {
                row.set("isdiscarded", Boolean.TRUE);
            }
            if (stored.length > 0) {
                SaveServiceHelper.save(stored);
            }
        }
        view.updateView(ENTRY);
        view.showSuccessNotification(String.format("已废弃%d条分录。", itemIds.size()));
    }

    /**
     * Fills the last quoted prices of the selected (or all) rows of the view's entry: for a
     * supplier's row, the supplier's quote of the same item in the highest earlier round of the
     * project; for an item row without supplier, the latest quote of the same material in another
     * project. historyprice/historytaxprice get its price/taxprice, preamount/pretaxamount its
     * amount/taxamount.
     */
    public static void updateLastPrice(IFormView view, DynamicObject projectObj) {
        IDataModel model = view.getModel();
        int[] selected = getSelectRows(view);
        if (selected.length == 0) {
            selected = new int[model.getEntryRowCount(ENTRY)];
            for (int i = 0; i < selected.length; i++) {
                selected[i] = i;
            }
        }
        long projectId = projectObj == null ? 0L : toNumber(projectObj.getPkValue()).longValue();
        int updated = 0;
        for (int index : selected) {
            DynamicObject row = model.getEntryRowEntity(ENTRY, index);
            DynamicObject last = row == null ? null : findLastQuote(row, projectId);
            if (last == null) {
                continue;
            }
            model.setValue("historyprice", last.getBigDecimal("price"), index);
            model.setValue("historytaxprice", last.getBigDecimal("taxprice"), index);
            model.setValue("preamount", last.getBigDecimal("amount"), index);
            model.setValue("pretaxamount", last.getBigDecimal("taxamount"), index);
            updated++;
        }
        view.updateView(ENTRY);
        if (updated == 0) {
            view.showTipNotification("没有找到最近报价。");
        }
    }

    private static DynamicObject findLastQuote(DynamicObject row, long projectId) {
        String fields = "id,turns,price,taxprice,amount,taxamount";
        long supplierId = toNumber(row.get("supplier")).longValue();
        if (supplierId > 0) {
            QFilter filter = new QFilter("project", "=", projectId);
            filter.and("supplier", "=", supplierId);
            filter.and(new QFilter("purlist", "=", itemId(row)).or("id", "=", itemId(row)));
            BigDecimal turns = toNumber(row.get("turns"));
            DynamicObject last = null;
            for (DynamicObject quote : QueryServiceHelper.query(ENTITY, fields, filter.toArray())) {
                BigDecimal quoteTurns = toNumber(quote.get("turns"));
                if (quoteTurns.compareTo(turns) < 0
                        && (last == null || quoteTurns.compareTo(toNumber(last.get("turns"))) > 0)) {
                    last = quote;
                }
            }
            return last;
        }
        long materialId = toNumber(row.get("material")).longValue();
        if (materialId <= 0) {
            return null;
        }
        QFilter filter = new QFilter("material", "=", materialId);
        filter.and("project", "!=", projectId);
        filter.and("supplier", ">", 0L);
        filter.and("taxprice", ">", BigDecimal.ZERO);
        DynamicObjectCollection quotes = QueryServiceHelper.query(ENTITY, fields, filter.toArray(), "id desc");
        return quotes.isEmpty() ? null : quotes.get(0);
    }

    private static QFilter getStatusFilter(long projectId, Set<String> entryStatuses) {
        QFilter filter = new QFilter("project", "=", projectId);
        if (entryStatuses != null && !entryStatuses.isEmpty()) {
            filter.and("entrystatus", "in", entryStatuses);
        }
        return filter;
    }

    private static int[] getSelectRows(IFormView view) {
        EntryGrid grid = view.getControl(ENTRY);
        return grid == null ? new int[0] : grid.getSelectRows();
    }

    /** The item a purchase-list row belongs to: its purlist, or the row itself for an item row. */
    private static long itemId(DynamicObject row) {
        long id = toNumber(row.get("purlist")).longValue();
        return id > 0 ? id : toNumber(row.getPkValue()).longValue();
    }

    private static String sourceField(String key) {
        int split = key.indexOf('_');
        return split > 0 ? key.substring(split + 1) : key;
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
