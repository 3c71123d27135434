/*
 * Drives the sourcing project list's toolbar and operations. Before a toolbar item is handled, the
 * single selected project is resolved and used by the bid-change and change-query items. Deletion
 * is cancelled while any selected project is audited or submitted. After addnew succeeds, a new
 * project bill id is created from the view's custom source type and opened for viewing.
 * openBillPage is the shared helper that builds the bill show parameter for these forms.
 */
package kd.scm.src.formplugin.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.util.ListSelectUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsHyperLinkUtils;
import kd.scm.src.common.enums.SrcProjectEnum;
import kd.scm.src.common.util.SrcBidChangeUtil;
import kd.scm.src.common.util.SrcProjectUtil;

/**
 * 寻源项目列表插件
 */
public class SrcProjectList extends AbstractListPlugin {
    private static final String BAR_DELETE = "delete";

    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        final String key = evt.getItemKey();

        // The selected project is resolved for every item key before the switch, including keys
        // that neither case uses.
        long projectId = ListSelectUtils.selectOne(getView());
        switch (key) {
            case "bidchange": {
                final Object bidChangeId = SrcBidChangeUtil.getBidChangeObjId("src_bidchange", "project", projectId);
                // Only one pending change bill is allowed per project. A new one opens when none
                // is found, and otherwise the click is cancelled and the user is told to deal with
                // the existing one first.
                if (bidChangeId == null) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("project", projectId);
                    // A null bill id with ADDNEW status opens a new change bill, and the project
                    // reaches it through the custom params.
                    openBillPage(getView(), "src_bidchange",
                            null, BillOperationStatus.ADDNEW, ShowType.MainNewTabPage, params, null);
                } else {
                    evt.setCancel(true);
                    //该寻源项目已有未处理的变更单,请先处理。
                    getView().showMessage(ResManager.loadKDString("该寻源项目已有未处理的变更单,请先处理。",
                            "SrcProjectList_0", "scm-src-formplugin", new Object[0]));
                    return;
                }
                break;
            }
            // 变更查询
            case "changequery":
                Map<String, Object> paraMap = new HashMap<>(1);
                paraMap.put("projectid", projectId);
                // The change-query form opens modally and receives the project only through the
                // projectid custom parameter.
                OpenFormUtils.openDynamicPage(getView(), "src_changequery", ShowType.Modal, paraMap, null);
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final BillList list = (BillList) this.getView().getControl("billlistap");

        // Primary keys come straight from the billlistap control's selection, not from the event
        // arguments.
        final Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (opKey) {
            case BAR_DELETE:
                // Each selected project is loaded and checked in turn. The loop does not stop at
                // the first blocked one, so the error can show once per blocked project, while the
                // operation stays cancelled.
                for (Object id : objects) {
                    DynamicObject projectCol = BusinessDataServiceHelper.loadSingle(id, "src_project");
                    String billstatus = projectCol.getString("billstatus");
                    // 不允许已提交、审核的单据删除
                    if (SrcProjectEnum.AUDIT.getCode().equals(billstatus)||SrcProjectEnum.SUBMIT.getCode().equals(billstatus)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("只有暂存的单据允许删除。",
                                "SrcProjectList_1", "scm-src-formplugin",new Object[0]));
                        args.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    //List列表新增事件操作
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "addnew":
                String sourceType = PdsCommonUtils.getCustomParams(getView());
                // 新增成功后返回新增单据的billId,用于打开对应单据
                long billId = SrcProjectUtil.createNewBillId("src_project", sourceType, 0L, false);
                if (billId > 0) {
                    openBillPage(this.getView(), "src_project", billId, BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens any bill form in the given status and show type. Custom params and the close callback
     * are attached only when they are non-null. Right checking is marked as passed only for
     * src_project.
     */
    private static void openBillPage(IFormView currView, String pageKey, Object billId, BillOperationStatus openStatus, ShowType showType,
                                     Map<String, Object> paramMap, CloseCallBack closeCallBack) {
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId(pageKey);
        bsp.setPkId(billId);
        bsp.setBillStatus(openStatus);
        bsp.getOpenStyle().setShowType(showType);
        if ("src_project".equals(pageKey)) {
            bsp.setHasRight(true);
        }
        if (paramMap != null) {
            bsp.setCustomParams(paramMap);
        }
        if (closeCallBack != null) {
            bsp.setCloseCallBack(closeCallBack);
        }
        currView.showForm(bsp);
    }

    @Override
    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        // Hyperlinks on source_billno open the src_demand bill whose id is held in the row's
        // source field.
        PdsHyperLinkUtils.listOpenFormByBillId(this.getView(), args, "source_billno", "source", "src_demand");
    }
}
