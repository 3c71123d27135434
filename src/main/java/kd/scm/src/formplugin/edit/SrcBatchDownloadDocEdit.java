/*
 * Handles bid-document downloads from an entry grid, both as a batch operation and as a single
 * click on the bidattach cell. The batch path first checks that the selected rows, or all rows
 * when none are selected, hold attachments, and otherwise cancels with a tip. It then logs the
 * action and runs the SrcBatchDownloadDocHandler extension. A single click, only when the bill's
 * origin is "2", passes the clicked row to the SrcBatchDownloadDocAfterHandler extension and logs
 * it. Both paths take the project from projectf7 and the bill data from the parent view.
 */
package kd.scm.src.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.pds.common.bizop.PdsBizOperateLogUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.formplugin.compext.SrcBatchDownloadDocAfterHandler;
import kd.scm.src.formplugin.compext.SrcBatchDownloadDocHandler;

public class SrcBatchDownloadDocEdit extends AbstractBillPlugIn implements CellClickListener {

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Single downloads depend on this listener, so the grid has to exist under the key
        // entryentity.
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void cellClick(CellClickEvent args) {
        if (StringUtils.equals("bidattach", args.getFieldKey())) {
            updateDocDownStatus(args);
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent args) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opkey = ((AbstractOperate) args.getSource()).getOperateKey();
        if (opkey.equals("bachdowload")) {
            // An empty entry, or selected rows without attachments, cancels the operation before
            // anything is logged or run.
            if (!hasDownloadableDoc()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有可下载的文件。",
                        "SrcBatchDownloadDocEdit_3", "scm-src-formplugin"));
                args.setCancel(true);
                return;
            }
            ExtPluginContext context = new ExtPluginContext();
            context.setOperationKey("bachdowload");
            context.setView(this.getView());
            // The log entry is written before the extension handler is invoked.
            recordBizOpLog(true);
            ExtPluginFactory.executeExtplugin(SrcBatchDownloadDocHandler.class.getSimpleName(), context,
                    true, SrcBatchDownloadDocHandler.class.getName());
        }
    }

    /**
     * Returns true at the first checked row whose bidattach collection is non-empty. Example: rows
     * 0 and 2 selected and only row 2 has files gives true; no selection and no row with files
     * gives false.
     */
    private boolean hasDownloadableDoc() {
        DynamicObject billObj = this.getView().getModel().getDataEntity(true);
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");

        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectIndexs = entryGrid.getSelectRows();

        DynamicObjectCollection checkRows;
        if (selectIndexs.length == 0) {
            checkRows = rows;
        } else {
            checkRows = new DynamicObjectCollection();
            for (int index : selectIndexs) {
                checkRows.add(rows.get(index));
            }
        }

        for (DynamicObject row : checkRows) {
            DynamicObjectCollection attachRows = row.getDynamicObjectCollection("bidattach");
            if (attachRows != null && !attachRows.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 供应商选择下载标书时，记录已下载标书信息。
     *
     * @param args
     */
    private void updateDocDownStatus(CellClickEvent args) {
        // For any other origin, the method returns without calling the handler or writing a log.
        if (!"2".equals(this.getView().getModel().getDataEntity().getString("origin"))) {
            return;
        }

        DynamicObject row = (DynamicObject) this.getModel().getEntryRowEntity("entryentity", args.getRow());
        if (row.getDynamicObjectCollection("bidattach").isEmpty()) {
            return;
        }

        // The clicked row becomes the only source object handed to the after-handler.
        List<DynamicObject> sourceObjs = new ArrayList<>(1);
        sourceObjs.add(row);

        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        context.setSourceObjs(sourceObjs);

        invokeDownloadAfterHandler(context);
        recordBizOpLog(false);
    }

    private void invokeDownloadAfterHandler(ExtPluginContext context) {
        // Bill data comes from the parent view's model and project data from this form's projectf7
        // field. Both are placed in the context together with the project id.
        DynamicObject billObj = this.getView().getParentView().getModel().getDataEntity();
        DynamicObject projectObj = this.getModel().getDataEntity().getDynamicObject("projectf7");

        context.setBillObj(billObj);
        context.setProjectObj(projectObj);
        context.setProjectId(projectObj.getLong("id"));

        ExtPluginFactory.executeExtplugin(SrcBatchDownloadDocAfterHandler.class.getSimpleName(), context,
                true, SrcBatchDownloadDocAfterHandler.class.getName());
    }

    private void recordBizOpLog(boolean isBatch) {
        // The origin property is looked up in the metadata first, so a form without that field
        // never writes a log.
        boolean isOrgin = null != this.getModel().getDataEntity()
                .getDataEntityType().getProperties().get("origin");
        if (isOrgin && "2".equals(this.getView().getModel().getDataEntity().getString("origin"))) {
            DynamicObject projectObj = this.getModel().getDataEntity().getDynamicObject("projectf7");
            long projectId = projectObj.getLong("id");
            DynamicObject billObj = this.getView().getParentView().getModel().getDataEntity();
            long supplierId = billObj.getLong("supplier.id");

            List<Long> supplierIds;
            // A positive supplier on the parent bill is logged on its own. Otherwise the supplier
            // ids come from BizPartnerUtil.getSupplierByUserOfBizPartner.
            if (supplierId > 0L) {
                supplierIds = new ArrayList<>();
                supplierIds.add(supplierId);
            } else {
                supplierIds = BizPartnerUtil.getSupplierByUserOfBizPartner(PdsCommonUtils.buildSet("1"), null);
            }
            String opType = isBatch ?
                    ResManager.loadKDString("批量下载标书", "SrcBatchDownloadDocEdit_0", "scm-src-formplugin") :
                    ResManager.loadKDString("下载标书", "SrcBatchDownloadDocEdit_1", "scm-src-formplugin");
            // project and billid both carry the project id, and opkey is bachdowload for single
            // and batch downloads alike, so only optype tells them apart. Suppliers are stored as
            // a set, which drops duplicates.
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("project", projectId);
            paramMap.put("billid", projectId);
            paramMap.put("entitykey", this.getView().getEntityId());
            paramMap.put("opkey", "bachdowload");
            paramMap.put("optype", opType);
            paramMap.put("supplier", new HashSet<>(supplierIds));
            paramMap.put("creator", RequestContext.get().getCurrUserId());
            paramMap.put("reason", ResManager.loadKDString("供应商下载标书。",
                    "SrcBatchDownloadDocEdit_2", "scm-src-formplugin"));

            PdsBizOperateLogUtils.recordBizOpLog(paramMap);
        }
    }

}
