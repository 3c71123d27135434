/*
 * Blocks pushing sourcing contract entries down to a purchase contract when an entry's supplier is
 * a temporary supplier. With a Boolean true "isList" parameter it queries src_contract for the
 * selected entry IDs and replaces each row's seq with its list position; otherwise it checks the
 * open form's entryentity rows. SrcContractUtils.getTempSupplierIndex gets those rows plus the
 * shared StringBuilder, and a non-empty index string adds a localized message. Any text left in
 * the builder marks the context as failed and carries that text as the message.
 */
package kd.scm.src.formplugin.ext;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.contract.SrcContractUtils;

/**寻源采购合同下推采购合同插件-通用校验扩展，临时供应商
 */
public class SrcContractToXhContractTempSupplierValidator implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext extPluginContext) {
        BeforeDoOperationEventArgs args = extPluginContext.getBeforeDoOperationEventArgs();
        IFormView view = extPluginContext.getView();
        if (null == view) {
            return;
        }
        Map<Object, Object> paramMap = extPluginContext.getParamMap();
        StringBuilder sb = new StringBuilder();
        String tempSupplierIndex = "";
        Object isList = paramMap.get("isList");
        DynamicObjectCollection rows = null;
        // Only a Boolean true takes the list branch; a missing key, another type or false all fall
        // through to the form's own entries.
        if (null != isList && isList instanceof Boolean && (Boolean) isList == true) {
            ListSelectedRowCollection selectedRows = args.getListSelectedData();
            // Keys are entry primary keys, so each queried row below can find the list row it came
            // from; the cast assumes those keys are Long.
            Map<Long, ListSelectedRow> entryIdMap = new HashMap<>(selectedRows.size());
            for (ListSelectedRow selectRow : selectedRows) {
                entryIdMap.put((Long) selectRow.getEntryPrimaryKeyValue(), selectRow);
            }
            QFilter entryIDFilter = new QFilter("entryentity.id", "in", selectedRows.getEntryPrimaryKeyValues());
            // The aliases entryId and seq are the names the loop below reads and writes.
            rows = QueryServiceHelper.query("src_contract", "id,entryentity.id entryId,entryentity.bdsupplier supplier.id,entryentity.seq seq",
                    entryIDFilter.toArray());
            // 列表下推时按选中行号回填分录序号，便于提示
            for (DynamicObject row : rows) {
                Long entryId = row.getLong("entryId");
                ListSelectedRow selectRow = entryIdMap.get(entryId);
                if (null == selectRow) {
                    continue;
                }
                // Row keys start at zero, so a row with key 2 is reported as seq 3.
                row.set("seq", selectRow.getRowKey() + 1);
            }
        } else {
            DynamicObjectCollection entryentity = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            rows = entryentity;
        }
        // sb goes in as well as rows, so the helper can append text of its own before the message
        // below is added.
        tempSupplierIndex = SrcContractUtils.getTempSupplierIndex(rows, sb);
        if (tempSupplierIndex.length() != 0) {
            sb.append(String.format(
                    ResManager.loadKDString("第%1$s行分录供应商为临时供应商，不允许下推采购合同。", "SrcContractToXhContractTempSupplierValidator_0", "scm-src-formplugin",
                            new Object[0]),
                    tempSupplierIndex)).append('\n');
        }
        // The test is on sb rather than on the index, so text appended only by
        // getTempSupplierIndex also fails the operation.
        if (sb.length() > 0) {
            extPluginContext.setSucced(false);
            extPluginContext.setMessage(sb);
        }
    }

}
