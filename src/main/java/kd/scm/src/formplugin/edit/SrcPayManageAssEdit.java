/*
 * Form plugin for a list of payment records in the entryentity grid. Each row's operation buttons
 * are shown or hidden according to that row's paystatus. When the parent view is src_paymanage,
 * the whole operation column is hidden unless the parent bill is audited. Row operations reload
 * the selected row's src_payment bill, check its status for that operation, then open the matching
 * handling page. batchdownload hands off to an extension plugin, and clicking billno or supplier
 * opens the payment bill read-only in a new tab.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.feemanage.FeeManageUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.formplugin.compext.SrcBatchDownloadDocHandler;

/**
 * 付款登记清单 编辑页面
 *
 */
public class SrcPayManageAssEdit extends AbstractFormPlugin implements HyperLinkClickListener {
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        // This runs as each row is packaged for the client. Only items that are already visible in
        // an operation column are re-checked, so it can hide buttons but never shows ones hidden
        // elsewhere.
        entryGrid.addPackageDataListener(pkEvent -> {
            if (pkEvent.getSource() instanceof OperationColumn) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    if (operationColItem.isVisible()) {
                        boolean isVisible = FeeManageUtils.isButtonVisible(operationColItem.getOperationKey(), pkEvent.getRowData().getString("paystatus"));
                        operationColItem.setVisible(isVisible);
                    }
                }
            }
        });

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView parentView = this.getView().getParentView();
        // With no parent, or a parent other than src_paymanage, the operation column keeps its
        // configured visibility.
        if (parentView == null) {
            return;
        }
        if (!Objects.equals(parentView.getEntityId(), "src_paymanage")) {
            return;
        }
        String billStatus = parentView.getModel().getDataEntity().getString("billstatus");
        // Any status other than audit, including a blank one, hides the operation column.
        if (!BillStatusEnum.AUDIT.getVal().equals(billStatus)) {
            this.getView().setVisible(Boolean.FALSE, "operation");
        }

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (opKey) {
            // The six keys share one path: reload the row's payment, verify its status for that
            // key, then open the handling page; the operation itself is not cancelled here.
            case "confirm":  // 确认到账
            case "reject": // 付款驳回
            case "exempt": //豁免付款
            case "return": //款项退回
            case "transfer": //抵冲下期
            case "carryover": { //款项转供应商成本
                DynamicObject paymentObj = reLoadPaymentObj(args);
                // Nothing opens when the row has no stored payment or when verifyPayStatus rejects
                // the operation key for the payment's current state.
                if (null != paymentObj && FeeManageUtils.verifyPayStatus(opKey, paymentObj, this.getView())) {
                    FeeManageUtils.openPaymentHandlePage(opKey, paymentObj, this.getView());
                }
            }
            break;
            case "batchdownload": {
                ExtPluginContext context = new ExtPluginContext();
                context.setView(this.getView());
                // The handler gets the view and the parameter attachment=voucher through the
                // context; it is looked up by the class's simple name and also given its full
                // name.
                context.getParamMap().put("attachment", "voucher");
                ExtPluginFactory.executeExtplugin(SrcBatchDownloadDocHandler.class.getSimpleName(),
                        context, true, SrcBatchDownloadDocHandler.class.getName());
                break;
            }
        }
    }


    /**
     * 重新加载付款登记单
     *
     * @param args
     * @return
     */
    private DynamicObject reLoadPaymentObj(BeforeDoOperationEventArgs args) {
        // The current row's primary key is used directly as the src_payment id, so grid rows are
        // expected to carry payment bill ids.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject paymentObj = (DynamicObject) this.getModel().getEntryRowEntity("entryentity", rowIndex);
        long entryId = SrmCommonUtil.getPkValue(paymentObj);
        // A key of 0 returns null without a query.
        if (entryId == 0) {
            return null;
        }
        // Existence is checked first, so loadSingle is only called for an id that is actually
        // stored; an unknown id also returns null.
        if (QueryServiceHelper.exists("src_payment", entryId)) {
            return BusinessDataServiceHelper.loadSingle(entryId, "src_payment");
        }
        return null;
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }


    public void hyperLinkClick(HyperLinkClickEvent e) {
        EntryGrid grid = (EntryGrid) e.getSource();
        String gridKey = grid.getKey();
        String entityKey = null;
        String property = e.getFieldName();
        // Only the billno and supplier columns of entryentity respond. The bill opened is the
        // grid's current row, in view status, in a new main tab, with empty custom parameters.
        if ("entryentity".equals(gridKey) && ("billno".equals(property) || "supplier".equals(property))) {
            entityKey = "src_payment";
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject entryRow = (DynamicObject) this.getModel().getEntryRowEntity("entryentity", rowIndex);
            if (null != entryRow) {
                this.getView().showForm(BillFormUtil.assembleShowBillFormParam(entityKey, ShowType.MainNewTabPage, OperationStatus.VIEW,
                        PdsCommonUtils.object2Long(entryRow.getPkValue()), new HashMap<>(), null));
            }
        }
    }

}
