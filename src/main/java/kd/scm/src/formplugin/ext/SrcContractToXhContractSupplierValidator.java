/*
 * Refuses a push to a purchase contract when any entry row's supplier is a potential supplier. On
 * a list call it queries the supplier of each selected entry row; on a form call it reads the
 * form's entry rows directly. SrcContractUtils returns the offending row numbers and receives the
 * message buffer as well. Any text left in the buffer marks the context as failed and sets the
 * message, and this class leaves the event's cancel flag unchanged.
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

public class SrcContractToXhContractSupplierValidator implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        BeforeDoOperationEventArgs beforeDoOperation = context.getBeforeDoOperationEventArgs();

        IFormView view = context.getView();
        if (null == view) {
            return;
        }
        Map<Object, Object> paramMap = context.getParamMap();
        StringBuilder sb = new StringBuilder();
        String potentialSupplierIndex = "";
        Object isList = paramMap.get("isList");
        DynamicObjectCollection rows = null;
        if (null != isList && isList instanceof Boolean && (boolean)isList) {
            // 列表选中行
            ListSelectedRowCollection selectedRows = beforeDoOperation.getListSelectedData();
            // 按分录id索引选中行,用于取行号
            Map<Long, ListSelectedRow> entryIdMap = new HashMap<Long, ListSelectedRow>(selectedRows.size());
            for (ListSelectedRow selectRow : selectedRows) {
                // The cast requires the entry primary keys to be Long, so they match the ids read
                // back from the query.
                entryIdMap.put((Long)selectRow.getEntryPrimaryKeyValue(), selectRow);
            }
            // 构造单据体过滤条件
            QFilter entryIDFilter = new QFilter("entryentity.id", "in", selectedRows.getEntryPrimaryKeyValues());
            // 查询分录成交供应商,给定一个临时的排序字段,用来排序
            rows = QueryServiceHelper.query("src_contract",
                "id,entryentity.id entryId,entryentity.bdsupplier supplier.id,entryentity.seq seq",
                entryIDFilter.toArray());
            // 给临时的排序字段赋值
            for (DynamicObject row : rows) {
                Long entryId = row.getLong("entryId");
                ListSelectedRow selectRow = entryIdMap.get(entryId);
                // A queried row whose entry id has no matching selection keeps the seq read from
                // the database.
                if (null == selectRow) {
                    continue;
                }
                row.set("seq", selectRow.getRowKey() + 1);
            }
        } else {
            // 直接取当前单据体的行进行判断
            DynamicObjectCollection entryentity =
                view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            rows = entryentity;
        }
        // 取得供应商为潜在供应商的行号
        potentialSupplierIndex = SrcContractUtils.getPotentialSupplierIndex(rows, sb);
        // A non-empty result adds one message line that names those row numbers.
        if (potentialSupplierIndex.length() != 0) {
            sb.append(String.format(ResManager.loadKDString("第%1$s行分录供应商为潜在供应商，不允许下推采购合同。",
                "SrcContractToXhContractSupplierValidator_1", "scm-src-formplugin", new Object[0]),
                potentialSupplierIndex)).append('\n');
        }
        if (sb.length() > 0) {
            context.setSucced(false);
            context.setMessage(sb);
        }
    }
}
