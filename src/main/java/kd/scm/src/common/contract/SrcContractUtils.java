/*
 * Helper routines for pushing sourcing contract rows to downstream bills and for checking those
 * rows before the push. Rows come from the contract form's entry grid, from the contracts and
 * entry ids in an extension context's parameter map, from the operation's selected list rows, or
 * from queries on the contract entity. Each check turns its failing rows into a comma-joined
 * row-number string through getRowNos. The form, list and context variants wrap that string in a
 * localized message and then either cancel the operation with a tip or mark the context as failed.
 * For pushes, getSourceInfo feeds wrapRowsMapInfos, and getPushArg and getPushArgs then build the
 * arguments for each group.
 */
package kd.scm.src.common.contract;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.src.common.enums.SrcSupplierTypeEnum;
import kd.scm.src.common.srcbotp.SrcBotpUtils;

/**
 * 寻源采购合同下推（采购订单、采购合同、价目表）的公共方法：取所选分录、下推参数、来源采购申请的分组，
 * 以及下推前的校验（物料采购信息、潜在供应商、临时供应商、数量、物料与汇率、需求来源）。
 * 合同分录字段：material 物料、qty 数量、orderqty 关联订单数量、exrate 汇率、reqsource 需求来源、
 * bdsupplier 成交的正式供应商、suppliertype 供应商类型、srcbillid / srcentryid 来源采购申请及其分录。
 */
public class SrcContractUtils {

    public static final String CONTRACT = "src_contract";

    /**
     * This key is also the grid control key read in getSelectRows, so the entry and its grid must
     * share it.
     */
    public static final String ENTRY = "entryentity";

    /** 物料采购信息 */
    public static final String MATERIAL_PURCHASE_INFO = "bd_materialpurchaseinfo";

    /** 来源采购申请的分录标识 */
    public static final String APPLY_ENTRY = "billentry";

    /** 方案竞价（不校验关联订单数量）的寻源方式编码 */
    public static final String SRCTYPE_FAJB = "SYS002";

    /**
     * 生成按钮随集成配置显示：generate 随采购订单集成，eas_generate 随外部系统集成。
     */
    public static void setGenerateVisible(IFormView view) {
        view.setVisible(ApiConfigUtil.hasXKScmConfig(), "generate");
        view.setVisible(ApiConfigUtil.hasEASScmConfig(), "eas_generate");
    }

    /**
     * 分录中选中的行；没有选中行时为全部分录。不修改传入的 selectedRowList。
     */
    public static DynamicObjectCollection getSelectRows(IFormView view, IDataModel model,
            DynamicObjectCollection entryentity, List<ListSelectedRow> selectedRowList) {
        // A null collection gives a null result, and isExistsMaterialPurchaseInfoByEntryIds treats
        // that as no rows to check.
        if (entryentity == null) {
            return null;
        }
        EntryGrid grid = view.getControl(ENTRY);
        // A missing grid control behaves like an empty selection, so every entry row is returned.
        int[] selected = grid == null ? new int[0] : grid.getSelectRows();
        if (selected == null || selected.length == 0) {
            return entryentity;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (int index : selected) {
            // Indexes outside the entry range are dropped instead of failing; for example,
            // selection {0,5} on three rows yields only row 0.
            if (index >= 0 && index < entryentity.size()) {
                rows.add(entryentity.get(index));
            }
        }
        return rows;
    }

    /**
     * 合同分录的来源信息：合同、分录、需求来源、成交供应商和来源采购申请（分录）。
     */
    public static DynamicObjectCollection getSourceInfo(QFilter filter) {
        // The aliases entryid, seq, supplierid, srcbillid and srcentryid are the names that
        // wrapRowsMapInfos and getRowNo read, so renaming one here breaks them.
        return QueryServiceHelper.query(CONTRACT, "id,billno,entryentity.id entryid,entryentity.seq seq,"
                + "entryentity.reqsource reqsource,entryentity.bdsupplier.id supplierid,"
                + "entryentity.srcbillid srcbillid,entryentity.srcentryid srcentryid", filter.toArray());
    }

    /**
     * 按合同与成交供应商把来源采购申请分录分组，每组单独下推；propertyMap 同键记下该组的合同与供应商。
     */
    public static Map<String, List<ListSelectedRow>> wrapRowsMapInfos(DynamicObjectCollection sourceInfo,
            Map<String, Map<String, Object>> propertyMap) {
        Map<String, List<ListSelectedRow>> rowsMap = new LinkedHashMap<>();
        for (DynamicObject row : sourceInfo) {
            long srcBillId = row.getLong("srcbillid");
            // Rows with srcbillid 0 have no source purchase application and are left out of every
            // group.
            if (srcBillId == 0L) {
                continue;
            }
            // For example, contract 100 with supplier 200 gives the key "100_200". The rows of one
            // contract split per supplier, and a row without a supplier falls into "100_0".
            String key = row.getLong("id") + "_" + row.getLong("supplierid");
            List<ListSelectedRow> rows = rowsMap.get(key);
            // The property entry is written only when a key is first seen, so it holds the values
            // of that group's first row. propertyMap is filled in place and must be mutable.
            if (rows == null) {
                rows = new ArrayList<>();
                rowsMap.put(key, rows);
                Map<String, Object> properties = new HashMap<>(4);
                properties.put("contractid", row.getLong("id"));
                properties.put("contractbillno", row.getString("billno"));
                properties.put("supplier", row.getLong("supplierid"));
                propertyMap.put(key, properties);
            }
            // Each selected row points at one application entry: bill id srcbillid, entry key
            // billentry, entry id srcentryid.
            ListSelectedRow selectedRow = new ListSelectedRow(srcBillId);
            selectedRow.setEntryEntityKey(APPLY_ENTRY);
            selectedRow.setEntryPrimaryKeyValue(row.getLong("srcentryid"));
            rows.add(selectedRow);
        }
        return rowsMap;
    }

    /**
     * 一组的下推参数：在公共下推参数上加上该组的合同与供应商（自定义参数）。
     */
    public static PushArgs getPushArgs(Map<String, Object> propertyInfos, PushArgs args) {
        // Values are stored as strings, so contractid 100 becomes "100". args is changed in place
        // and the same instance is returned; a null propertyInfos leaves it unchanged.
        if (propertyInfos != null) {
            for (Map.Entry<String, Object> property : propertyInfos.entrySet()) {
                args.addCustomParam(property.getKey(), String.valueOf(property.getValue()));
            }
        }
        return args;
    }

    /**
     * 合同分录下推的参数；目标单不自动保存，留在页面上打开。
     */
    public static PushArgs getPushArg(List<ListSelectedRow> selectedRows, String sourceEntity, String targetEntity) {
        PushArgs pushArgs = SrcBotpUtils.getPushArg(selectedRows, sourceEntity, targetEntity);
        pushArgs.setAutoSave(false);
        return pushArgs;
    }

    /**
     * 物料为空的行号，如 “1,3”。
     */
    public static String getEmptyMaterialIndex(DynamicObjectCollection rows) {
        return getRowNos(rows, row -> getMaterialId(row) == 0L);
    }

    /**
     * 汇率为空（不大于0）的行号。
     */
    public static String getEmptyExrateIndex(DynamicObjectCollection rows) {
        return getRowNos(rows, row -> row.getBigDecimal("exrate").compareTo(BigDecimal.ZERO) <= 0);
    }

    /**
     * 关联订单数量已大于等于数量的行号。
     */
    public static String getExcessIndex(DynamicObjectCollection rows) {
        // A null collection gives an empty string, which callers read as no failing rows.
        if (rows == null) {
            return "";
        }
        // For example, orderqty 5 with qty 5 reports the row, while orderqty 4 with qty 5 does
        // not.
        return getRowNos(rows, row -> row.getBigDecimal("orderqty").compareTo(row.getBigDecimal("qty")) >= 0);
    }

    /**
     * 成交供应商为潜在供应商（没有正式供应商）的行号；没有任何供应商的行另在 sb 中提示。
     */
    public static String getPotentialSupplierIndex(DynamicObjectCollection rows, StringBuilder sb) {
        List<String> indexes = new ArrayList<>();
        List<String> emptyIndexes = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // A row passes when it has a formal supplier: bdsupplier.id, or supplier.id on rows
            // that lack a bdsupplier property.
            if (getBdSupplierId(row) != 0L) {
                continue;
            }
            // A row without a formal supplier counts as potential when it has a supplier.id
            // property or a supplier object. Otherwise it goes to the empty list, so a row appears
            // in at most one of the two lists.
            if (row.containsProperty("supplier.id") || row.getDynamicObject("supplier") != null) {
                indexes.add(getRowNo(row, i));
            } else {
                emptyIndexes.add(getRowNo(row, i));
            }
        }
        // The empty-supplier message goes into sb with a trailing newline, while the potential
        // rows are returned for the caller to word.
        if (!emptyIndexes.isEmpty()) {
            sb.append(String.format(ResManager.loadKDString("第%1$s行分录供应商为空。", "SrcContractUtils_0",
                    "scm-src-common", new Object[0]), String.join(",", emptyIndexes))).append('\n');
        }
        return String.join(",", indexes);
    }

    /**
     * 供应商类型为临时供应商的行号。列表中查出的行（含 entryId）按分录 id 取其供应商类型。
     */
    public static String getTempSupplierIndex(DynamicObjectCollection rows, StringBuilder sb) {
        Map<Long, String> typesByEntry = getSupplierTypes(rows);
        String tempType = SrcSupplierTypeEnum.SRC_SUPPLIER_TMP.getValue();
        // Rows that carry entryId use the queried type and are not reported when their entry is
        // not found. All other rows read suppliertype directly.
        return getRowNos(rows, row -> tempType.equals(row.containsProperty("entryId")
                ? typesByEntry.get(row.getLong("entryId")) : row.getString("suppliertype")));
    }

    private static Map<Long, String> getSupplierTypes(DynamicObjectCollection rows) {
        Set<Long> entryIds = new HashSet<>();
        for (DynamicObject row : rows) {
            if (row.containsProperty("entryId")) {
                entryIds.add(row.getLong("entryId"));
            }
        }
        Map<Long, String> types = new HashMap<>();
        // With no entry ids, no query is issued and the map stays empty.
        if (entryIds.isEmpty()) {
            return types;
        }
        // One query covers all entry ids, and its results are keyed by the entryid alias.
        for (DynamicObject row : QueryServiceHelper.query(CONTRACT,
                "entryentity.id entryid,entryentity.suppliertype suppliertype",
                new QFilter("entryentity.id", "in", entryIds).toArray())) {
            types.put(row.getLong("entryid"), row.getString("suppliertype"));
        }
        return types;
    }

    /**
     * 列表所选合同（paramMap 的 contractobjs，限 entryIdSet 中的分录）的需求来源；没有合同时为 null。
     */
    public static Set<String> collectFromList(Map<Object, Object> paramMap) {
        Object contractObjs = paramMap.get("contractobjs");
        // A missing or non-array contractobjs gives null. An empty set instead means contracts
        // were present but none of their rows was selected.
        if (!(contractObjs instanceof DynamicObject[])) {
            return null;
        }
        Set<String> entryIds = getEntryIdSet(paramMap);
        // The set keeps insertion order and drops duplicates, so each demand source appears once,
        // in the order first seen.
        Set<String> reqSources = new LinkedHashSet<>();
        for (DynamicObject contract : (DynamicObject[]) contractObjs) {
            for (DynamicObject row : getListRows(contract, entryIds)) {
                reqSources.add(row.getString("reqsource"));
            }
        }
        return reqSources;
    }

    /**
     * 列表所选分录的 id（paramMap 的 entryIdSet）；没有时为 null，即不限分录。
     */
    @SuppressWarnings("unchecked")
    private static Set<String> getEntryIdSet(Map<Object, Object> paramMap) {
        Object entryIds = paramMap.get("entryIdSet");
        // Any value that is not a Set is treated as absent, which means all entries.
        return entryIds instanceof Set ? (Set<String>) entryIds : null;
    }

    /**
     * 合同中列表所选的分录行（entryIds 为 null 时为全部分录）。
     */
    private static DynamicObjectCollection getListRows(DynamicObject contract, Set<String> entryIds) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject row : contract.getDynamicObjectCollection(ENTRY)) {
            // Ids are compared as strings, so the set must hold String.valueOf of each entry
            // primary key.
            if (entryIds == null || entryIds.contains(String.valueOf(row.getPkValue()))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * 合同页面所选分录（未选时全部分录）的需求来源；没有分录时为 null。
     */
    public static Set<String> collectFromForm(IFormView view) {
        DynamicObjectCollection entryentity = view.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY);
        // A fresh empty list is passed because getSelectRows reads the grid selection itself.
        DynamicObjectCollection rows = getSelectRows(view, view.getModel(), entryentity, new ArrayList<>());
        // A missing or empty row set gives null, the same signal collectFromList uses when there
        // are no contracts.
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        Set<String> reqSources = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            reqSources.add(row.getString("reqsource"));
        }
        return reqSources;
    }

    /**
     * 合同页面所选分录的物料都须有物料采购信息，否则提示并取消操作。
     */
    public static void isExistsMaterialPurchaseInfoByEntryIds(IDataModel model, IFormView view,
            BeforeDoOperationEventArgs args) {
        DynamicObjectCollection entryentity = model.getDataEntity(true).getDynamicObjectCollection(ENTRY);
        DynamicObjectCollection rows = getSelectRows(view, model, entryentity, new ArrayList<>());
        // Null rows become an empty index, and with an empty index cancelWithTip neither cancels
        // nor shows anything.
        String index = rows == null ? "" : getNoPurchaseInfoIndex(rows);
        cancelWithTip(view, args, index.isEmpty() ? "" : formatNoPurchaseInfo(null, index));
    }

    /**
     * 合同页面全部分录的物料都须有物料采购信息，否则提示并取消操作。
     */
    public static void isExistsMaterialPurchaseInfoByEdit(IDataModel model, IFormView view,
            BeforeDoOperationEventArgs args) {
        // Every entry row is checked, whatever is selected in the grid, unlike the ByEntryIds
        // variant.
        String index = getNoPurchaseInfoIndex(model.getDataEntity(true).getDynamicObjectCollection(ENTRY));
        cancelWithTip(view, args, index.isEmpty() ? "" : formatNoPurchaseInfo(null, index));
    }

    /**
     * 列表所选合同分录的物料都须有物料采购信息，否则提示并取消操作。
     */
    public static void isExistsMaterialPurchaseInfoByList(IFormView view, BeforeDoOperationEventArgs args) {
        cancelWithTip(view, args, getListNoPurchaseInfoMessage(args));
    }

    /**
     * 同 {@link #isExistsMaterialPurchaseInfoByEdit(IDataModel, IFormView, BeforeDoOperationEventArgs)}，
     * 结果写入扩展上下文（不成功、消息）并取消操作。
     */
    public static void isExistsMaterialPurchaseInfoByEdit(ExtPluginContext context) {
        IFormView view = context.getView();
        // Without a view there is nothing to check, and the context is left untouched.
        if (view == null) {
            return;
        }
        String index = getNoPurchaseInfoIndex(view.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY));
        failContext(context, index.isEmpty() ? "" : formatNoPurchaseInfo(null, index));
    }

    /**
     * 同 {@link #isExistsMaterialPurchaseInfoByList(IFormView, BeforeDoOperationEventArgs)}，
     * 结果写入扩展上下文（不成功、消息）并取消操作。
     */
    public static void isExistsMaterialPurchaseInfoByList(ExtPluginContext context) {
        failContext(context, getListNoPurchaseInfoMessage(context.getBeforeDoOperationEventArgs()));
    }

    /**
     * 列表下推校验：对 paramMap 中所选合同（contractobjs，限 entryIdSet 中的分录）按校验项逐张校验，
     * 不通过的消息按单据写入 sb。校验项：materialValidator 物料采购信息，supplierValidator 潜在供应商，
     * qtyValidator 关联订单数量（方案竞价不校验），otherValidator 物料与汇率为空。
     */
    public static void varifyDataByList(ExtPluginContext context, StringBuilder sb, String validatorKey) {
        Map<Object, Object> paramMap = context.getParamMap();
        Object contractObjs = paramMap.get("contractobjs");
        if (!(contractObjs instanceof DynamicObject[])) {
            return;
        }
        Set<String> entryIds = getEntryIdSet(paramMap);
        // Messages build up in sb across all contracts, so one call reports every failing bill.
        // Contracts with no matching rows are skipped.
        for (DynamicObject contract : (DynamicObject[]) contractObjs) {
            DynamicObjectCollection rows = getListRows(contract, entryIds);
            if (rows.isEmpty()) {
                continue;
            }
            String billNo = contract.getString("billno");
            // Switching on a String throws NullPointerException when validatorKey is null. An
            // unknown key appends nothing.
            switch (validatorKey) {
                case "materialValidator":
                    String noInfo = getNoPurchaseInfoIndex(rows);
                    if (!noInfo.isEmpty()) {
                        sb.append(formatNoPurchaseInfo(billNo, noInfo)).append('\n');
                    }
                    break;
                case "supplierValidator":
                    StringBuilder supplierMsg = new StringBuilder();
                    String potential = getPotentialSupplierIndex(rows, supplierMsg);
                    // supplierMsg already ends with a newline, so only the bill prefix is added
                    // before it.
                    if (supplierMsg.length() > 0) {
                        sb.append(billPrefix(billNo)).append(supplierMsg);
                    }
                    if (!potential.isEmpty()) {
                        sb.append(billPrefix(billNo)).append(String.format(ResManager.loadKDString(
                                "第%1$s行分录供应商为潜在供应商，不允许下推采购订单。", "SrcContractUtils_1",
                                "scm-src-common", new Object[0]), potential)).append('\n');
                    }
                    break;
                case "qtyValidator":
                    // Contracts whose sourcing type number is SYS002 skip the quantity check
                    // entirely.
                    if (SRCTYPE_FAJB.equals(contract.getString("srctype.number"))) {
                        break;
                    }
                    String excess = getExcessIndex(rows);
                    if (!excess.isEmpty()) {
                        sb.append(billPrefix(billNo)).append(String.format(ResManager.loadKDString(
                                "第%1$s行关联订单数量大于等于数量，无法下推采购订单。", "SrcContractUtils_2",
                                "scm-src-common", new Object[0]), excess)).append('\n');
                    }
                    break;
                case "otherValidator":
                    // The material and exchange-rate checks run independently, so one bill can get
                    // two lines.
                    String emptyMaterial = getEmptyMaterialIndex(rows);
                    if (!emptyMaterial.isEmpty()) {
                        sb.append(billPrefix(billNo)).append(String.format(ResManager.loadKDString(
                                "第%1$s行分录物料编码为空，不允许下推采购订单。", "SrcContractUtils_3",
                                "scm-src-common", new Object[0]), emptyMaterial)).append('\n');
                    }
                    String emptyExrate = getEmptyExrateIndex(rows);
                    if (!emptyExrate.isEmpty()) {
                        sb.append(billPrefix(billNo)).append(String.format(ResManager.loadKDString(
                                "第%1$s行分录汇率为空，不允许下推采购订单。", "SrcContractUtils_4",
                                "scm-src-common", new Object[0]), emptyExrate)).append('\n');
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 列表所选合同分录中没有物料采购信息的，按单据给出消息；所选分录取自操作的列表选中行。
     */
    private static String getListNoPurchaseInfoMessage(BeforeDoOperationEventArgs args) {
        if (args == null || args.getListSelectedData() == null) {
            return "";
        }
        ListSelectedRowCollection selected = args.getListSelectedData();
        Set<Object> entryIds = new HashSet<>();
        Set<Object> billIds = new HashSet<>();
        for (ListSelectedRow row : selected) {
            // If at least one selected row carries an entry key, only entry ids form the filter.
            // Bill ids are used only when no row carries one.
            if (row.getEntryPrimaryKeyValue() != null) {
                entryIds.add(row.getEntryPrimaryKeyValue());
            }
            billIds.add(row.getPrimaryKeyValue());
        }
        QFilter filter = entryIds.isEmpty() ? new QFilter("id", "in", billIds)
                : new QFilter("entryentity.id", "in", entryIds);
        // Query rows are grouped by bill number in the order first seen, so each message names its
        // own bill.
        Map<String, DynamicObjectCollection> rowsByBill = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(CONTRACT,
                "id,billno,entryentity.id entryid,entryentity.seq seq,entryentity.material.id materialid",
                filter.toArray())) {
            DynamicObjectCollection rows = rowsByBill.get(row.getString("billno"));
            if (rows == null) {
                rows = new DynamicObjectCollection();
                rowsByBill.put(row.getString("billno"), rows);
            }
            rows.add(row);
        }
        StringBuilder message = new StringBuilder();
        for (Map.Entry<String, DynamicObjectCollection> bill : rowsByBill.entrySet()) {
            // The query rows carry the aliases materialid and seq, which getMaterialId and
            // getRowNo read.
            String index = getNoPurchaseInfoIndex(bill.getValue());
            if (!index.isEmpty()) {
                message.append(formatNoPurchaseInfo(bill.getKey(), index)).append('\n');
            }
        }
        return message.toString();
    }

    /**
     * 物料没有物料采购信息的行号（物料为空的行不在此校验）。
     */
    private static String getNoPurchaseInfoIndex(DynamicObjectCollection rows) {
        Set<Long> materialIds = new HashSet<>();
        for (DynamicObject row : rows) {
            long materialId = getMaterialId(row);
            // Rows without a material are skipped here; getEmptyMaterialIndex reports them
            // instead.
            if (materialId != 0L) {
                materialIds.add(materialId);
            }
        }
        // With no materials, no query runs and no row fails.
        if (materialIds.isEmpty()) {
            return "";
        }
        Set<Long> withInfo = new HashSet<>();
        // One query fetches every material that has purchase info. For example, with materials 10
        // and 20 where only 10 has info, the rows holding 20 are reported.
        for (DynamicObject info : QueryServiceHelper.query(MATERIAL_PURCHASE_INFO, "masterid.id",
                new QFilter("masterid", "in", materialIds).toArray())) {
            withInfo.add(info.getLong("masterid.id"));
        }
        return getRowNos(rows, row -> {
            long materialId = getMaterialId(row);
            return materialId != 0L && !withInfo.contains(materialId);
        });
    }

    private static String formatNoPurchaseInfo(String billNo, String index) {
        return billPrefix(billNo) + String.format(ResManager.loadKDString(
                "第%1$s行分录物料不存在物料采购信息，不允许下推。", "SrcContractUtils_5", "scm-src-common",
                new Object[0]), index);
    }

    private static String billPrefix(String billNo) {
        // Form checks pass null, so their messages carry no bill prefix.
        if (billNo == null || billNo.isEmpty()) {
            return "";
        }
        return String.format(ResManager.loadKDString("单据%1$s：", "SrcContractUtils_6", "scm-src-common",
                new Object[0]), billNo);
    }

    private static void cancelWithTip(IFormView view, BeforeDoOperationEventArgs args, String message) {
        // An empty message means the check passed, and nothing happens.
        if (message == null || message.isEmpty()) {
            return;
        }
        // With null args the tip is still shown, but nothing is cancelled.
        if (args != null) {
            args.setCancel(true);
        }
        view.showTipNotification(message);
    }

    private static void failContext(ExtPluginContext context, String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        context.setSucced(false);
        context.setMessage(message);
        if (context.getBeforeDoOperationEventArgs() != null) {
            context.getBeforeDoOperationEventArgs().setCancel(true);
        }
    }

    private static long getMaterialId(DynamicObject row) {
        // List queries alias the material as materialid, while form rows expose material.id.
        if (row.containsProperty("materialid")) {
            return row.getLong("materialid");
        }
        return row.getLong("material.id");
    }

    private static long getBdSupplierId(DynamicObject row) {
        // Rows that hold supplier.id but no bdsupplier property take supplier.id as the formal
        // supplier. All other rows read bdsupplier.id.
        if (row.containsProperty("supplier.id") && !row.containsProperty("bdsupplier")) {
            return row.getLong("supplier.id");
        }
        return row.getLong("bdsupplier.id");
    }

    /**
     * 满足条件的行的行号，如 “1,3”。
     */
    private static String getRowNos(DynamicObjectCollection rows, Predicate<DynamicObject> test) {
        List<String> indexes = new ArrayList<>();
        // For example, rows with seq 1, 2 and 3 where the second and third match give "2,3". No
        // match gives an empty string, which callers read as a pass.
        for (int i = 0; i < rows.size(); i++) {
            if (test.test(rows.get(i))) {
                indexes.add(getRowNo(rows.get(i), i));
            }
        }
        return String.join(",", indexes);
    }

    /**
     * 行号：分录序号，没有时为行位置加1。
     */
    private static String getRowNo(DynamicObject row, int position) {
        // A seq of 0 falls back to position + 1; for example, the third row gives "3".
        int seq = row.getInt("seq");
        return String.valueOf(seq > 0 ? seq : position + 1);
    }
}
