package kd.scm.src.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * Helpers of a project's purchase list. Its rows are kept in src_purlistf7 under the project:
 * the items themselves (billtype "1", no supplier) and each supplier's quotes of them (billtype
 * "2"; "4" for negotiated quotes), the latest quote of an item and supplier flagged isnew "1";
 * business items (commercial terms) are flagged isbizitem "1". The purchase list bill src_purlist,
 * when the flow has one, shares the project's id.
 */
public class SrcPurListUtil {

    private static final BigDecimal HUNDRED = new BigDecimal("100");

    /** Whether the project's purchase list bill (src_purlist, with the model's bill id) has the status. */
    public static boolean checkPurlistStatus(IDataModel model, String billStatus) {
        if (null == model || null == billStatus) {
            return false;
        }
        long projectId = getProjectId(model.getDataEntity());
        if (projectId <= 0) {
            return false;
        }
        DynamicObject purlistObj = QueryServiceHelper.queryOne("src_purlist", "id,billstatus",
                new QFilter("id", "=", projectId).toArray());
        return null != purlistObj && billStatus.equals(purlistObj.getString("billstatus"));
    }

    /**
     * The filter of the bid-material picker of a purchase list: the items of the list's project,
     * without those already taken (excludeIds, may be null).
     */
    public static QFilter getBidMaterialFilter(DynamicObject purlistObj, Set<Long> excludeIds) {
        QFilter qfilter = new QFilter("project", "=", null == purlistObj ? 0L : getProjectId(purlistObj));
        if (null != excludeIds && !excludeIds.isEmpty()) {
            qfilter.and("id", "not in", excludeIds);
        }
        return qfilter;
    }

    /**
     * The material categories a purchase list may use: its own category field(s) and the
     * categories of its source bill (entryentitynotyear.category2, entryentityyear.category3). Empty
     * when nothing limits them.
     */
    public static Set<Object> getCategoryIds(DynamicObject purlistObj) {
        Set<Object> categoryIds = new LinkedHashSet<>();
        if (null == purlistObj) {
            return categoryIds;
        }
        addIds(categoryIds, purlistObj, "category");
        Object source = hasProperty(purlistObj, "source") ? purlistObj.get("source") : null;
        if (source instanceof DynamicObject) {
            DynamicObject sourceObj = loadWhole((DynamicObject) source);
            if (hasProperty(sourceObj, "entryentitynotyear")) {
                for (DynamicObject row : sourceObj.getDynamicObjectCollection("entryentitynotyear")) {
                    addIds(categoryIds, row, "category2");
                }
            }
            if (hasProperty(sourceObj, "entryentityyear")) {
                for (DynamicObject row : sourceObj.getDynamicObjectCollection("entryentityyear")) {
                    addIds(categoryIds, row, "category3");
                }
            }
        }
        return categoryIds;
    }

    /**
     * The suppliers of the materials in the source lists (pm_sourcelist), for the bill's org when
     * it has one: one map per material and supplier ({materialId, supplierId}); a material without
     * a supplier gives one map whose supplierId is null.
     */
    public static List<Map<String, Long>> getPmSourceListData(DynamicObject billObj, Set<Long> materialIds) {
        List<Map<String, Long>> dataList = new ArrayList<>();
        if (null == materialIds || materialIds.isEmpty()) {
            return dataList;
        }
        QFilter qfilter = new QFilter("material", "in", materialIds);
        long orgId = null != billObj && hasProperty(billObj, "org") ? PdsCommonUtils.object2Long(billObj.get("org"))
                : 0L;
        if (orgId > 0) {
            qfilter.and("org", "=", orgId);
        }
        Map<Long, Set<Long>> supplierMap = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("pm_sourcelist", "material,supplier", qfilter.toArray())) {
            long supplierId = PdsCommonUtils.object2Long(row.get("supplier"));
            if (supplierId > 0) {
                supplierMap.computeIfAbsent(PdsCommonUtils.object2Long(row.get("material")), key -> new LinkedHashSet<>())
                        .add(supplierId);
            }
        }
        for (Long materialId : materialIds) {
            Set<Long> supplierIds = supplierMap.get(materialId);
            if (null == supplierIds) {
                Map<String, Long> dataMap = new HashMap<>(2);
                dataMap.put("materialId", materialId);
                dataMap.put("supplierId", null);
                dataList.add(dataMap);
                continue;
            }
            for (Long supplierId : supplierIds) {
                Map<String, Long> dataMap = new HashMap<>(2);
                dataMap.put("materialId", materialId);
                dataMap.put("supplierId", supplierId);
                dataList.add(dataMap);
            }
        }
        return dataList;
    }

    /** Whether the bill's template has a purchase list tab. */
    public static boolean isContainPurlistComp(IFormView view, IDataModel model) {
        if (null == model) {
            return false;
        }
        List<String> compKeys = TemplateUtil.getCompKeyListByTplEntry(model.getDataEntity(true));
        if (null == compKeys) {
            return false;
        }
        Set<String> purlistKeys = TemplateUtil.getPurListCompKeySet();
        for (String compKey : compKeys) {
            if ((null != purlistKeys && purlistKeys.contains(compKey)) || compKey.startsWith("src_purlist")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps a purchase list row's awarded quantity and share in step: a new cfmqty sets orderratio
     * to cfmqty / qty × 100, a new orderratio sets cfmqty to qty × orderratio / 100, and a new qty
     * sets cfmqty from the share. A field ending in "_new" (a decision change) works on the "_new"
     * fields. Nothing changes for a row without a quantity.
     */
    public static void purlistEntryEditHandle(IFormView view, int rowIndex, String fieldKey, PropertyChangedArgs args) {
        if (null == view || rowIndex < 0 || null == fieldKey) {
            return;
        }
        String suffix = fieldKey.endsWith("_new") ? "_new" : "";
        String field = suffix.isEmpty() ? fieldKey : fieldKey.substring(0, fieldKey.length() - suffix.length());
        IDataModel model = view.getModel();
        DynamicObject row = model.getEntryRowEntity("entryentity", rowIndex);
        if (null == row) {
            return;
        }
        BigDecimal qty = row.getBigDecimal("qty" + suffix);
        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        int qtyScale = Math.max(qty.scale(), 4);
        model.beginInit();
        switch (field) {
            case "cfmqty": {
                BigDecimal cfmQty = row.getBigDecimal("cfmqty" + suffix);
                model.setValue("orderratio" + suffix,
                        cfmQty.multiply(HUNDRED).divide(qty, 2, RoundingMode.HALF_UP), rowIndex);
                break;
            }
            case "orderratio":
            case "qty": {
                BigDecimal ratio = row.getBigDecimal("orderratio" + suffix);
                model.setValue("cfmqty" + suffix, qty.multiply(ratio).divide(HUNDRED, qtyScale, RoundingMode.HALF_UP),
                        rowIndex);
                break;
            }
            default:
                break;
        }
        model.endInit();
        view.updateView("cfmqty" + suffix, rowIndex);
        view.updateView("orderratio" + suffix, rowIndex);
    }

    /** Whether an item of the project (given by a bill sharing its id) has no quantity or a zero one. */
    public static boolean purlistQtyIsZero(DynamicObject billObj) {
        long projectId = getProjectId(billObj);
        if (projectId <= 0) {
            return false;
        }
        for (DynamicObject row : QueryServiceHelper.query("src_purlistf7", "id,qty",
                getRowFilter(projectId, "1", "0").toArray())) {
            if (row.getBigDecimal("qty").compareTo(BigDecimal.ZERO) <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the quotes of a small purchase from its tendering suppliers (src_bidopensupplier,
     * whose billid is the project, that tendered and did not decline): each such supplier gets a
     * quote row of each item (of its package, or all items when it has none) that it lacks, and the
     * quote rows of suppliers that no longer tender are removed. Returns whether anything changed.
     *
     * @param billObj the decision (or pre-decision) bill, sharing the project's id
     */
    public static boolean quickBuildPurListData(DynamicObject billObj) {
        long projectId = getProjectId(billObj);
        if (projectId <= 0) {
            return false;
        }
        List<DynamicObject> items = loadItems(projectId, "0");
        Map<Long, DynamicObject> tenderSuppliers = getTenderSuppliers(projectId);
        boolean isChanged = false;
        Set<String> quoted = new HashSet<>();
        Set<Object> removeIds = new LinkedHashSet<>();
        for (DynamicObject quote : QueryServiceHelper.query("src_purlistf7", "id,purlist,supplier",
                getRowFilter(projectId, "2", "0").toArray())) {
            long supplierId = PdsCommonUtils.object2Long(quote.get("supplier"));
            if (!tenderSuppliers.containsKey(supplierId)) {
                removeIds.add(quote.get("id"));
                continue;
            }
            quoted.add(PdsCommonUtils.object2Long(quote.get("purlist")) + "_" + supplierId);
        }
        if (!removeIds.isEmpty()) {
            DeleteServiceHelper.delete("src_purlistf7", new QFilter("id", "in", removeIds).toArray());
            isChanged = true;
        }
        List<DynamicObject> newQuotes = new ArrayList<>();
        for (DynamicObject supRow : tenderSuppliers.values()) {
            long supplierId = PdsCommonUtils.object2Long(supRow.get("supplier"));
            long packageId = PdsCommonUtils.object2Long(supRow.get("package"));
            for (DynamicObject item : items) {
                if (packageId > 0 && packageId != PdsCommonUtils.object2Long(item.get("package"))) {
                    continue;
                }
                if (quoted.add(getPurlistId(item) + "_" + supplierId)) {
                    newQuotes.add(copyItemForSupplier(item, supRow, projectId));
                }
            }
        }
        if (!newQuotes.isEmpty()) {
            SaveServiceHelper.save(newQuotes.toArray(new DynamicObject[0]));
            isChanged = true;
        }
        return isChanged;
    }

    /**
     * Shows the bid-material column of a purchase list page only where bid materials exist: under
     * the purchase list bill itself, or for a project that has one.
     */
    public static void setBidMaterialDisplay(IFormView view) {
        if (null == view) {
            return;
        }
        IFormView parentView = view.getParentView();
        boolean isVisible = false;
        if (null != parentView) {
            if ("src_purlist".equals(parentView.getEntityId())) {
                isVisible = true;
            } else {
                long projectId = getProjectId(parentView.getModel().getDataEntity());
                isVisible = projectId > 0 && QueryServiceHelper.exists("src_purlist",
                        new QFilter("id", "=", projectId).toArray());
            }
        }
        view.setVisible(isVisible, "bidmaterial");
    }

    /**
     * Puts one loaded row into the table setter at the row index: each grid column that the row
     * has (a reference as its id, a multi-select as the ids it holds; other entries are left to the
     * sub-grids), and the row's key as srcentryid, by which the sub-grids find it again.
     */
    public static void setCompData(TableValueSetter ts, Entry<String, DynamicObject> entry, List<String> properties,
            int rowIndex) {
        DynamicObject row = entry.getValue();
        if (null == row) {
            return;
        }
        for (String property : properties) {
            if ("srcentryid".equals(property) || !hasProperty(row, property)) {
                continue;
            }
            Object value = row.get(property);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection items = (DynamicObjectCollection) value;
                List<Object> ids = new ArrayList<>(items.size());
                for (DynamicObject item : items) {
                    if (hasProperty(item, "fbasedataid")) {
                        ids.add(PdsCommonUtils.object2Long(item.get("fbasedataid")));
                    }
                }
                if (!ids.isEmpty()) {
                    ts.set(property, ids.toArray(), rowIndex);
                }
                continue;
            }
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            ts.set(property, value, rowIndex);
        }
        ts.set("srcentryid", entry.getKey(), rowIndex);
    }

    /**
     * Checks the rows of a decision's purchase list before it is submitted: a row with a material
     * name needs a supplier, and one supplier may not win the same material twice. A failed check
     * stops the submit with the rows named.
     */
    public static void validatorMaterialNaneSupplier(DynamicObjectCollection rows) {
        if (null == rows || rows.isEmpty()) {
            return;
        }
        StringBuilder message = new StringBuilder();
        Set<String> pairs = new HashSet<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            String materialName = row.getString("materialnane").trim();
            if (materialName.isEmpty()) {
                continue;
            }
            long supplierId = PdsCommonUtils.object2Long(row.get("supplier"));
            if (supplierId == 0L) {
                message.append(String.format(ResManager.loadKDString("第%1$s行：标的“%2$s”未填写供应商。",
                        "SrcPurListUtil_0", "scm-src-common", new Object[0]), i + 1, materialName)).append('\n');
                continue;
            }
            if (!pairs.add(materialName + '\u0001' + supplierId)) {
                message.append(String.format(ResManager.loadKDString("第%1$s行：标的“%2$s”与供应商重复。",
                        "SrcPurListUtil_1", "scm-src-common", new Object[0]), i + 1, materialName)).append('\n');
            }
        }
        if (message.length() > 0) {
            throw new KDBizException(message.toString());
        }
    }

    /** The items of the project (billtype "1"), with or without the business items. */
    static List<DynamicObject> loadItems(long projectId, String isBizItem) {
        List<DynamicObject> items = new ArrayList<>();
        for (DynamicObject item : BusinessDataServiceHelper.load("src_purlistf7", "id",
                getRowFilter(projectId, "1", isBizItem).toArray(), "seq")) {
            items.add(loadWhole(item));
        }
        return items;
    }

    /** The project's suppliers that tendered and did not decline, by supplier id. */
    static Map<Long, DynamicObject> getTenderSuppliers(long projectId) {
        Map<Long, DynamicObject> suppliers = new LinkedHashMap<>();
        for (DynamicObject supRow : BusinessDataServiceHelper.load("src_bidopensupplier",
                "package,suppliertype,supplier,isabandon,istender", new QFilter("billid", "=", projectId).toArray())) {
            long supplierId = PdsCommonUtils.object2Long(supRow.get("supplier"));
            if (supplierId > 0 && supRow.getBoolean("istender") && !supRow.getBoolean("isabandon")) {
                suppliers.putIfAbsent(supplierId, supRow);
            }
        }
        return suppliers;
    }

    /** The purchase list row an item stands for: its purlist field, else the item itself. */
    static long getPurlistId(DynamicObject item) {
        long purlistId = hasProperty(item, "purlist") ? PdsCommonUtils.object2Long(item.get("purlist")) : 0L;
        return purlistId > 0 ? purlistId : PdsCommonUtils.object2Long(item.getPkValue());
    }

    /**
     * A new quote row of the item for the supplier: the item's values (not its id, entries or
     * sequence) with the supplier, billtype "2", the latest-quote flag, the first turns and the
     * opened status.
     */
    static DynamicObject copyItemForSupplier(DynamicObject item, DynamicObject supRow, long projectId) {
        DynamicObject quote = BusinessDataServiceHelper.newDynamicObject("src_purlistf7");
        for (IDataEntityProperty property : item.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || "seq".equals(name)) {
                continue;
            }
            Object value = item.get(name);
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            quote.set(name, value);
        }
        quote.set("purlist", getPurlistId(item));
        quote.set("project", projectId);
        quote.set("parentid", String.valueOf(projectId));
        quote.set("suppliertype", supRow.get("suppliertype"));
        quote.set("supplier", supRow.get("supplier"));
        if (PdsCommonUtils.object2Long(supRow.get("package")) > 0) {
            quote.set("package", supRow.get("package"));
        }
        quote.set("billtype", "2");
        quote.set("isnew", "1");
        quote.set("turns", "1");
        quote.set("entrystatus", ProjectStatusEnums.OPENED.getValue());
        return quote;
    }

    private static void addIds(Set<Object> ids, DynamicObject obj, String field) {
        if (!hasProperty(obj, field)) {
            return;
        }
        Object value = obj.get(field);
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject item : (DynamicObjectCollection) value) {
                long id = PdsCommonUtils.object2Long(hasProperty(item, "fbasedataid") ? item.get("fbasedataid") : item);
                if (id > 0) {
                    ids.add(id);
                }
            }
            return;
        }
        long id = PdsCommonUtils.object2Long(value);
        if (id > 0) {
            ids.add(id);
        }
    }

    /** The project of a bill: its projectf7 / project field, else its own id (which a sourcing bill shares with its project). */
    static long getProjectId(DynamicObject billObj) {
        if (null == billObj) {
            return 0L;
        }
        long id = getProjectFieldId(billObj);
        return id > 0 ? id : PdsCommonUtils.object2Long(billObj.getPkValue());
    }

    /** The project a bill names in its projectf7 / project field (the first one set), else 0. */
    static long getProjectFieldId(DynamicObject billObj) {
        for (String key : new String[] {"projectf7", "project"}) {
            if (hasProperty(billObj, key)) {
                long id = PdsCommonUtils.object2Long(billObj.get(key));
                if (id > 0) {
                    return id;
                }
            }
        }
        return 0L;
    }

    /**
     * The stored object a reference stands for, loaded whole from its entity (a reference may hold
     * only some of its values); the reference itself when it cannot be loaded.
     */
    static DynamicObject loadWhole(DynamicObject ref) {
        String entityName = ref.getDataEntityType().getName();
        if (null != entityName && !entityName.isEmpty()) {
            DynamicObject loaded = BusinessDataServiceHelper.loadSingle(ref.getPkValue(), entityName);
            if (null != loaded) {
                return loaded;
            }
        }
        return ref;
    }

    /** The filter of the project's rows of the bill type ("1" items, "2" quotes), business items or not. */
    static QFilter getRowFilter(long projectId, String billType, String isBizItem) {
        QFilter qfilter = new QFilter("project", "=", projectId);
        qfilter.and("billtype", "=", billType);
        qfilter.and("isbizitem", "=", isBizItem);
        return qfilter;
    }

    /** Whether the data entity's type has the property. */
    static boolean hasProperty(DynamicObject obj, String name) {
        return null != obj && obj.getDynamicObjectType().getProperties().containsKey(name);
    }
}
