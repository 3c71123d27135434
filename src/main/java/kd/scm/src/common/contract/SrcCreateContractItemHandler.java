/*
 * Rebuilds the business-term entry of a contract from the business items of its sourcing project.
 * process resolves the project id and the contract's suppliers, then loads the project's business
 * items in purlistseq order. It keeps only the items won by a contract supplier, copies their
 * fields into a cleared entry and saves the contract. The entry key comes from
 * SrcDeleteContractItemHandler, so both handlers work on the same entry.
 */
package kd.scm.src.common.contract;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsParameterUtils;

/**
 * 生成寻源合同的商务条款（bizitementity）：取寻源项目中合同供应商中标的商务项（采购清单中 isbizitem 为 1
 * 的行），每项一行，带出商务项、要求、供应商的应答等。上下文的 billObj 为合同，合同与定标、寻源项目同 id。
 */
public class SrcCreateContractItemHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    public static final String PURLIST = "src_purlistf7";

    /** 从商务项复制到合同商务条款的字段 */
    private static final String[] ITEM_FIELDS = {"itemtype", "bizitem", "request", "demand", "demandvalue", "reply",
        "remark", "supplier"};

    @Override
    public void process(ExtPluginContext context) {
        DynamicObject billObj = context.getBillObj();
        if (billObj == null) {
            return;
        }
        Object pk = billObj.getPkValue();
        // A contract without a saved id, null or 0, is left unchanged.
        if (pk == null || "0".equals(String.valueOf(pk))) {
            return;
        }
        // When the contract has no project property or its project is empty, the contract's own id
        // is used as the project id.
        long projectId = getProjectId(billObj);
        Set<Long> suppliers = getContractSuppliers(billObj);
        // These are the result values that count as a win; items with any other result are
        // skipped.
        Set<String> winResults = PdsParameterUtils.getOrderRatioResultValueSet();
        QFilter filter = new QFilter("project", "=", projectId);
        filter.and("isbizitem", "=", "1");
        DynamicObject[] items = BusinessDataServiceHelper.load(PURLIST, "id,project,purlist,supplier,result,"
                + String.join(",", ITEM_FIELDS), filter.toArray(), "purlistseq");

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, billObj.getDataEntityType().getName());
        // The stored copy is edited and saved when it is found; otherwise the context bill itself
        // is used.
        DynamicObject target = stored == null ? billObj : stored;
        DynamicObjectCollection rows = target.getDynamicObjectCollection(SrcDeleteContractItemHandler.BIZ_ITEM_ENTRY);
        // Clearing first means a rerun replaces the old terms instead of appending to them.
        rows.clear();
        int seq = 1;
        for (DynamicObject item : items) {
            long supplierId = item.getLong("supplier.id");
            // Skipped items: those without a supplier, those whose result is not a win, and, when
            // the contract names suppliers, those belonging to other suppliers.
            if (supplierId == 0L || !winResults.contains(item.getString("result"))
                    || (!suppliers.isEmpty() && !suppliers.contains(supplierId))) {
                continue;
            }
            DynamicObject row = rows.addNew();
            for (String field : ITEM_FIELDS) {
                row.set(field, item.get(field));
            }
            // purlist falls back to the item's own id when it is empty.
            row.set("purlist", item.get("purlist") != null ? item.get("purlist") : item.getPkValue());
            // seq restarts at 1 over the kept items only; for example, kept items at list
            // positions 2 and 5 become 1 and 2.
            row.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[] {target});
    }

    private long getProjectId(DynamicObject billObj) {
        // The property is checked first so that no field is read that the entity type lacks.
        if (billObj.getDataEntityType().getProperties().containsKey("project")) {
            DynamicObject project = billObj.getDynamicObject("project");
            if (project != null) {
                return Long.parseLong(String.valueOf(project.getPkValue()));
            }
        }
        return Long.parseLong(String.valueOf(billObj.getPkValue()));
    }

    /**
     * 合同分录的供应商（成交的正式供应商和供应商），没有分录时不限供应商。
     */
    private Set<Long> getContractSuppliers(DynamicObject billObj) {
        Set<Long> suppliers = new HashSet<>();
        for (DynamicObject row : billObj.getDynamicObjectCollection("entryentity")) {
            for (String field : new String[] {"supplier.id", "bdsupplier.id"}) {
                long supplierId = row.getLong(field);
                // Zero ids are ignored, so rows with neither supplier add nothing.
                if (supplierId != 0L) {
                    suppliers.add(supplierId);
                }
            }
        }
        return suppliers;
    }
}
