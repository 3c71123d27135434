package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * Helpers of the negotiation (议价) of a project's quotes. The quotes are the project's rows of
 * src_purlistf7 with billtype "2" (supplier quotes) or "4" (negotiated quotes), the latest of an
 * item and supplier flagged isnew "1". A negotiation bill (src_negotiatebill) refers to its project
 * and has numbered turns; the project's first bill is the main bill (isreplenish "0"), later rounds
 * are follow-up bills ("1"). The quotes put to negotiation are copied into src_purlistf7 under the
 * negotiation bill (parentid = the bill's id, billtype "4", the bill's turns).
 */
public class SrcNegotiateUtil {

    private static final String NEG_BILL = "src_negotiatebill";
    private static final String PURLIST = "src_purlistf7";
    private static final String QUOTE_FIELDS = "id,project,purlist,supplier,suppliertype,package,turns,isnew,"
            + "isdecision,billtype,isbizitem";

    /** Whether the stored bill of the entity with the id is audited. */
    public static boolean isAudit(long billId, String formId) {
        if (billId <= 0 || null == formId) {
            return false;
        }
        QFilter qfilter = new QFilter("id", "=", billId);
        qfilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        return QueryServiceHelper.exists(formId, qfilter.toArray());
    }

    /**
     * The negotiation bill of the latest turns of the bill's project (the bill's project field,
     * else its own id), or with onlyMain the project's main bill; null when there is none.
     */
    public static DynamicObject getNegBillObj(DynamicObject billObj, boolean onlyMain) {
        if (null == billObj) {
            return null;
        }
        QFilter qfilter = new QFilter("project", "=", SrcPurListUtil.getProjectId(billObj));
        if (onlyMain) {
            qfilter.and("isreplenish", "=", "0");
        }
        return getQuoteBill(NEG_BILL, qfilter);
    }

    /** The negotiation bill of the latest turns of the project of the page's parent bill. */
    public static DynamicObject getLastTurnsNegBill(IFormView view) {
        if (null == view || null == view.getParentView()) {
            return null;
        }
        return getNegBillObj(view.getParentView().getModel().getDataEntity(), false);
    }

    /** The projects whose quotes a page under the parent bill shows: the parent's project. */
    public static Object[] getProjectIds(IFormView parentView) {
        if (null == parentView) {
            return new Object[0];
        }
        return new Object[] {SrcPurListUtil.getProjectId(parentView.getModel().getDataEntity())};
    }

    /**
     * The quotes of the projects for a quote page, by their id as text, in item, supplier and
     * turns order: the latest quotes, or with isQueryAll every turn. The business-item component
     * (src_purlist_item) gets the business items' answers, any other the items' quotes. Under a
     * bill of one supplier (a supplier-side bill with a supplier field) only that supplier's quotes
     * are given.
     */
    public static Map<String, DynamicObject> getComponetDataMap(String compKey, Object[] parentIds, IFormView view,
            boolean isQueryAll) {
        Map<String, DynamicObject> dataMap = new LinkedHashMap<>();
        if (null == parentIds || parentIds.length == 0) {
            return dataMap;
        }
        Set<Long> projectIds = new HashSet<>();
        for (Object parentId : parentIds) {
            projectIds.add(PdsCommonUtils.object2Long(parentId));
        }
        QFilter qfilter = new QFilter("project", "in", projectIds);
        qfilter.and("billtype", "in", PdsCommonUtils.buildSet("2", "4"));
        qfilter.and("isbizitem", "=", "src_purlist_item".equals(compKey) ? "1" : "0");
        if (!isQueryAll) {
            qfilter.and("isnew", "=", "1");
        }
        IFormView parentView = null == view ? null : view.getParentView();
        if (null != parentView) {
            DynamicObject parentData = parentView.getModel().getDataEntity();
            if (SrcPurListUtil.hasProperty(parentData, "supplier") && parentData.get("supplier") instanceof DynamicObject) {
                qfilter.and("supplier", "=", PdsCommonUtils.object2Long(parentData.get("supplier")));
            }
        }
        for (DynamicObject row : BusinessDataServiceHelper.load(PURLIST, QUOTE_FIELDS, qfilter.toArray(),
                "purlist,supplier,turns")) {
            dataMap.put(String.valueOf(row.getPkValue()), row);
        }
        return dataMap;
    }

    /**
     * The current quotes (latest turns) of the items on the negotiation page's rows, by their id
     * as text, each with its purlist, supplier, turns and isdecision.
     */
    public static Map<String, DynamicObject> queryQuote(IFormView view) {
        Map<String, DynamicObject> quoteMap = new LinkedHashMap<>();
        if (null == view) {
            return quoteMap;
        }
        Set<Long> purlistIds = new HashSet<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            long purlistId = row.getLong("purlist.id");
            if (purlistId > 0) {
                purlistIds.add(purlistId);
            }
        }
        if (purlistIds.isEmpty()) {
            return quoteMap;
        }
        long projectId = null == view.getParentView() ? SrcPurListUtil.getProjectId(view.getModel().getDataEntity())
                : SrcPurListUtil.getProjectId(view.getParentView().getModel().getDataEntity());
        QFilter qfilter = new QFilter("project", "=", projectId);
        qfilter.and("purlist", "in", purlistIds);
        qfilter.and("billtype", "in", PdsCommonUtils.buildSet("2", "4"));
        qfilter.and("isnew", "=", "1");
        for (DynamicObject row : QueryServiceHelper.query(PURLIST, "id,purlist.id,supplier.id,turns,isdecision",
                qfilter.toArray())) {
            quoteMap.put(row.getString("id"), row);
        }
        return quoteMap;
    }

    /**
     * The rows selected on the negotiation page (entryentity), by supplier id as text; empty when
     * none is selected.
     */
    public static Map<String, List<DynamicObject>> getQuoteData(IFormView view) {
        Map<String, List<DynamicObject>> selectData = new LinkedHashMap<>();
        if (null == view) {
            return selectData;
        }
        EntryGrid entryGrid = view.getControl("entryentity");
        if (null == entryGrid) {
            return selectData;
        }
        for (int index : entryGrid.getSelectRows()) {
            DynamicObject row = view.getModel().getEntryRowEntity("entryentity", index);
            if (null == row) {
                continue;
            }
            String supplierId = String.valueOf(PdsCommonUtils.object2Long(row.get("supplier")));
            selectData.computeIfAbsent(supplierId, key -> new ArrayList<>()).add(row);
        }
        return selectData;
    }

    /** The stored bill of the entity that matches the filter and has the latest turns, or null. */
    public static DynamicObject getQuoteBill(String formId, QFilter qfilter) {
        DynamicObject latest = null;
        for (DynamicObject row : QueryServiceHelper.query(formId, "id,turns", null == qfilter ? null : qfilter.toArray())) {
            if (null == latest || turnsOf(row) > turnsOf(latest)) {
                latest = row;
            }
        }
        return null == latest ? null : BusinessDataServiceHelper.loadSingle(latest.get("id"), formId);
    }

    /**
     * Makes a new negotiation bill of the project with the selected quotes and gives its id: the
     * turns after the project's latest, a follow-up bill (isreplenish "1") when there is a main
     * bill, the main bill's negotiation settings and buyer, the project's currency; saved (with
     * isSubmit, submitted). With no selected quote nothing is made, the reason goes to
     * errorMessage and the id is empty.
     *
     * @param context     the negotiation context (its view may be null)
     * @param mainBill    the project's main negotiation bill, or null when it has none
     * @param selectData  the quotes to negotiate, by supplier
     * @param formId      the negotiation bill entity
     * @param projectId   the project's id as text
     * @param turns       the turns of the main bill, or empty
     * @param isSubmit    whether the new bill is saved as submitted
     */
    public static String createNegotiateBill(ExtPluginContext context, DynamicObject mainBill,
            Map<String, List<DynamicObject>> selectData, String formId, String projectId, String turns,
            boolean isSubmit, StringBuilder errorMessage) {
        if (null == selectData || selectData.isEmpty()) {
            errorMessage.append(ResManager.loadKDString("请选择需要议价的报价。", "SrcNegotiateUtil_0", "scm-src-common",
                    new Object[0]));
            return "";
        }
        long projId = PdsCommonUtils.object2Long(projectId);
        DynamicObject projectObj = projId > 0 ? BusinessDataServiceHelper.loadSingle(projId, "src_project") : null;
        if (null == projectObj) {
            errorMessage.append(ResManager.loadKDString("寻源项目不存在。", "SrcNegotiateUtil_1", "scm-src-common",
                    new Object[0]));
            return "";
        }
        long nextTurns = Math.max(turnsOf(turns), getMaxTurns(formId, projId)) + 1;
        DynamicObject negBill = BusinessDataServiceHelper.newDynamicObject(formId);
        negBill.set("project", projectObj);
        negBill.set("billno", projectObj.getString("billno") + "-" + nextTurns);
        negBill.set("turns", String.valueOf(nextTurns));
        negBill.set("isreplenish", null == mainBill ? "0" : "1");
        negBill.set("billstatus", isSubmit ? BillStatusEnum.SUBMIT.getVal() : BillStatusEnum.SAVE.getVal());
        negBill.set("bizstatus", BillStatusEnum.SAVE.getVal());
        negBill.set("isquotebidopen", "0");
        negBill.set("currency", projectObj.get("currency"));
        if (null != mainBill) {
            for (String field : new String[] {"negotiatetype", "replenishtype", "currency", "purorg", "purgroup",
                "purdept"}) {
                if (SrcPurListUtil.hasProperty(mainBill, field) && null != mainBill.get(field)) {
                    negBill.set(field, mainBill.get(field));
                }
            }
        }
        negBill.set("creator", RequestContext.get().getCurrUserId());
        negBill.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {negBill});
        setMultiquotecomdata(negBill, selectData);
        if (null != context) {
            context.setProjectId(projId);
        }
        return String.valueOf(negBill.getPkValue());
    }

    /**
     * Puts the selected quotes on the negotiation bill: each quote (the row's source quote,
     * srcentryid, or the row itself when it is a stored quote, or else the current quote of its
     * item and supplier) is copied under the bill with the bill's turns, unless the bill already
     * has that item and supplier.
     */
    public static void setMultiquotecomdata(DynamicObject negBill, Map<String, List<DynamicObject>> selectData) {
        if (null == negBill || null == selectData || selectData.isEmpty()) {
            return;
        }
        String negBillId = String.valueOf(negBill.getPkValue());
        long projectId = SrcPurListUtil.getProjectId(negBill);
        Set<String> existing = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(PURLIST, "purlist,supplier",
                new QFilter("parentid", "=", negBillId).toArray())) {
            existing.add(PdsCommonUtils.object2Long(row.get("purlist")) + "_"
                    + PdsCommonUtils.object2Long(row.get("supplier")));
        }
        List<DynamicObject> newRows = new ArrayList<>();
        for (List<DynamicObject> rows : selectData.values()) {
            for (DynamicObject row : rows) {
                DynamicObject quote = getSourceQuote(row, projectId);
                if (null == quote) {
                    continue;
                }
                String key = PdsCommonUtils.object2Long(quote.get("purlist")) + "_"
                        + PdsCommonUtils.object2Long(quote.get("supplier"));
                if (!existing.add(key)) {
                    continue;
                }
                DynamicObject negRow = BusinessDataServiceHelper.newDynamicObject(PURLIST);
                for (IDataEntityProperty property : quote.getDynamicObjectType().getProperties()) {
                    String name = property.getName();
                    Object value = quote.get(name);
                    if ("id".equals(name) || "seq".equals(name) || value instanceof DynamicObjectCollection) {
                        continue;
                    }
                    negRow.set(name, value);
                }
                negRow.set("parentid", negBillId);
                negRow.set("billtype", "4");
                negRow.set("turns", negBill.getString("turns"));
                negRow.set("isnew", "0");
                negRow.set("isdecision", Boolean.FALSE);
                negRow.set("srcentryid", String.valueOf(quote.getPkValue()));
                newRows.add(negRow);
            }
        }
        if (!newRows.isEmpty()) {
            SaveServiceHelper.save(newRows.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Makes a negotiation bill of the project from a list: with the quotes given, else with all
     * current quotes of the project. As on the quote page, a main bill still open gets the quotes
     * added, an audited or closed one gets a follow-up bill, and a project without one gets its main
     * bill. The context tells whether it worked, the bill's id and a message.
     */
    public static ExtPluginContext createNegBill(long projectId, Map<String, List<DynamicObject>> selectData) {
        ExtPluginContext context = new ExtPluginContext();
        context.setProjectId(projectId);
        if (projectId <= 0) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("请选择寻源项目。", "SrcNegotiateUtil_2", "scm-src-common",
                    new Object[0]));
            return context;
        }
        Map<String, List<DynamicObject>> data = selectData;
        if (null == data || data.isEmpty()) {
            data = getCurrentQuotes(projectId);
        }
        if (data.isEmpty()) {
            context.setSucced(false);
            context.setMessage(ResManager.loadKDString("该寻源项目没有可议价的报价。", "SrcNegotiateUtil_3", "scm-src-common",
                    new Object[0]));
            return context;
        }
        StringBuilder errorMessage = new StringBuilder();
        DynamicObject mainBill = getQuoteBill(NEG_BILL,
                new QFilter("project", "=", projectId).and("isreplenish", "=", "0"));
        String billId;
        if (null == mainBill) {
            billId = createNegotiateBill(context, null, data, NEG_BILL, String.valueOf(projectId), "", false,
                    errorMessage);
        } else if (BillStatusEnum.AUDIT.getVal().equals(mainBill.getString("bizstatus"))
                || BillStatusEnum.CLOSED.getVal().equals(mainBill.getString("bizstatus"))
                || BillStatusEnum.AUDIT.getVal().equals(mainBill.getString("billstatus"))) {
            billId = createNegotiateBill(context, mainBill, data, NEG_BILL, String.valueOf(projectId),
                    mainBill.getString("turns"), false, errorMessage);
        } else {
            setMultiquotecomdata(mainBill, data);
            billId = String.valueOf(mainBill.getPkValue());
        }
        if (errorMessage.length() > 0) {
            context.setSucced(false);
            context.setMessage(errorMessage.toString());
            return context;
        }
        context.setBillId(PdsCommonUtils.object2Long(billId));
        context.setSucced(true);
        context.setMessage(ResManager.loadKDString("生成议价单成功。", "SrcNegotiateUtil_4", "scm-src-common",
                new Object[0]));
        return context;
    }

    /** The project's current quotes of items (not business items), by supplier id as text. */
    private static Map<String, List<DynamicObject>> getCurrentQuotes(long projectId) {
        QFilter qfilter = new QFilter("project", "=", projectId);
        qfilter.and("billtype", "in", PdsCommonUtils.buildSet("2", "4"));
        qfilter.and("isnew", "=", "1");
        qfilter.and("isbizitem", "=", "0");
        Map<String, List<DynamicObject>> data = new LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(PURLIST, QUOTE_FIELDS, qfilter.toArray())) {
            String supplierId = String.valueOf(PdsCommonUtils.object2Long(row.get("supplier")));
            data.computeIfAbsent(supplierId, key -> new ArrayList<>()).add(row);
        }
        return data;
    }

    /** The stored quote a selected row stands for. */
    private static DynamicObject getSourceQuote(DynamicObject row, long projectId) {
        long srcId = SrcPurListUtil.hasProperty(row, "srcentryid") ? PdsCommonUtils.object2Long(row.get("srcentryid")) : 0L;
        if (srcId == 0L && PURLIST.equals(row.getDataEntityType().getName())) {
            srcId = PdsCommonUtils.object2Long(row.getPkValue());
        }
        if (srcId > 0) {
            DynamicObject quote = BusinessDataServiceHelper.loadSingle(srcId, PURLIST);
            if (null != quote) {
                return quote;
            }
        }
        long purlistId = PdsCommonUtils.object2Long(row.get("purlist"));
        long supplierId = PdsCommonUtils.object2Long(row.get("supplier"));
        if (purlistId == 0L || supplierId == 0L) {
            return null;
        }
        QFilter qfilter = new QFilter("project", "=", projectId);
        qfilter.and("purlist", "=", purlistId);
        qfilter.and("supplier", "=", supplierId);
        qfilter.and("billtype", "in", PdsCommonUtils.buildSet("2", "4"));
        qfilter.and("isnew", "=", "1");
        DynamicObject[] quotes = BusinessDataServiceHelper.load(PURLIST, QUOTE_FIELDS, qfilter.toArray());
        return quotes.length == 0 ? null : quotes[0];
    }

    private static long getMaxTurns(String formId, long projectId) {
        long maxTurns = 0L;
        for (DynamicObject row : QueryServiceHelper.query(formId, "id,turns",
                new QFilter("project", "=", projectId).toArray())) {
            maxTurns = Math.max(maxTurns, turnsOf(row));
        }
        return maxTurns;
    }

    private static long turnsOf(DynamicObject row) {
        return turnsOf(row.getString("turns"));
    }

    /** Turns as a number: the digits it ends with ("3", or "NEGOTIATE03"), 0 when it has none. */
    private static long turnsOf(String turns) {
        if (null == turns) {
            return 0L;
        }
        String digits = turns.trim().replaceAll("^.*?(\\d+)$", "$1");
        return digits.matches("\\d+") ? Long.parseLong(digits) : 0L;
    }
}
