/*
 * Copies the suppliers named on a project's source bill (a demand or apply bill) into the
 * project's invited-supplier entry. process reads the parent bill and continues only while that
 * bill is unsubmitted, then puts the project into the shared plug-in context. getSourceSupliers
 * loads the source bill and leaves its supplier rows and their entry id in the context. process
 * then reads them back and appends the new rows.
 */
package kd.scm.src.common.srcbotp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 寻源需求（或寻源申请）下推的寻源项目带入拟参与供应商：来源单据的供应商分录（entrysupplier）中的供应商，
 * 或来源单据多选的供应商（suppliers），加入暂存项目的邀请供应商分录。
 */
public class SrcProjectBotpSupplier implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    public static final String DEMAND = "src_demand";

    public static final String APPLY = "src_apply";

    /** 邀请供应商分录 */
    public static final String INVITE_ENTRY = "entrysupplier";

    /** 来源单据的供应商分录 */
    public static final String SOURCE_SUPPLIER_ENTRY = "entrysupplier";

    /** 来源供应商为多选基础资料时的分录标识 */
    public static final String MULTI_SUPPLIER_ENTRY = "entry";

    /**
     * 把来源单据的供应商加入邀请供应商分录，已在分录中的供应商不重复加入；父单据已提交后不再带入。
     */
    @Override
    public void process(ExtPluginContext context) {
        IFormView view = context.getView();
        if (view == null || view.getParentView() == null) {
            return;
        }
        DynamicObject billObj = view.getParentView().getModel().getDataEntity();
        String billStatus = billObj.getString("billstatus");
        // An empty status, as on a new bill, or status A lets the copy go on; any other status
        // ends it.
        if (!billStatus.isEmpty() && !"A".equals(billStatus)) {
            return;
        }
        // getSourceSupliers reads the project from the context, so the project must be set before
        // that call.
        context.setProjectObj(ExtFilterUtils.getProjectObjFromBillObj(billObj));
        getSourceSupliers(context);
        List<DynamicObject> sourceObjs = context.getSourceObjs();
        if (sourceObjs == null || sourceObjs.isEmpty()) {
            return;
        }
        // Multi-select rows hold the supplier in fbasedataid and entry rows hold it in supplier,
        // so the id path follows the entry id left by the lookup.
        String idField = MULTI_SUPPLIER_ENTRY.equals(context.getEntryEntityId()) ? "fbasedataid.id" : "supplier.id";
        IDataModel model = view.getModel();
        // Seeding the set with the suppliers already invited makes add() return false for them and
        // for any repeat in the source, so each supplier gets only one row.
        Set<Long> existing = new HashSet<>();
        for (DynamicObject row : model.getEntryEntity(INVITE_ENTRY)) {
            existing.add(row.getLong("supplier.id"));
        }
        for (DynamicObject sourceObj : sourceObjs) {
            long supplierId = sourceObj.getLong(idField);
            if (supplierId == 0L || !existing.add(supplierId)) {
                continue;
            }
            int row = model.createNewEntryRow(INVITE_ENTRY);
            model.setValue("supplier", supplierId, row);
        }
    }

    /**
     * 取寻源项目来源单据（source 寻源需求，或 srcapply 寻源申请）上的供应商：有供应商分录时取分录行
     * （分录标识 entrysupplier），否则取多选供应商的行（分录标识 entry）。结果放入上下文的 sourceObjs。
     */
    public void getSourceSupliers(ExtPluginContext context) {
        DynamicObject projectObj = context.getProjectObj();
        if (projectObj == null) {
            return;
        }
        // The demand reference is tried first; the apply reference is read only when no demand is
        // found.
        DynamicObject sourceObj = loadSource(projectObj, "source", DEMAND);
        if (sourceObj == null) {
            sourceObj = loadSource(projectObj, "srcapply", APPLY);
        }
        if (sourceObj == null) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : sourceObj.getDynamicObjectCollection(SOURCE_SUPPLIER_ENTRY)) {
            // Rows without a supplier are dropped; if none remain, the multi-select suppliers are
            // used instead.
            if (row.getLong("supplier.id") != 0L) {
                rows.add(row);
            }
        }
        if (!rows.isEmpty()) {
            context.setSourceObjs(rows);
            context.setEntryEntityId(SOURCE_SUPPLIER_ENTRY);
            return;
        }
        DynamicObjectCollection suppliers = sourceObj.getDynamicObjectCollection("suppliers");
        if (!suppliers.isEmpty()) {
            context.setSourceObjs(suppliers);
            context.setEntryEntityId(MULTI_SUPPLIER_ENTRY);
        }
    }

    private DynamicObject loadSource(DynamicObject projectObj, String field, String entity) {
        Object value = projectObj.get(field);
        if (value == null) {
            return null;
        }
        // The field may hold a referenced object or a bare key, and both give the key to load; a
        // key whose text is 0 counts as no reference.
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (pk == null || "0".equals(String.valueOf(pk))) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }
}
