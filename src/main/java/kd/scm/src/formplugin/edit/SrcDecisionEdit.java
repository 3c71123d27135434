/*
 * Form plugin for the award (定标) bill that sets which toolbar items show, checks some operations
 * before they run, and opens related pages from the current bill. Before data binds, it shows or
 * hides the bond-return button. Before an operation runs, it either opens a related list, bill or
 * dynamic page, or, for supplier notices, checks the decision result and cancels the operation if
 * the check fails. After an operation, it reacts to the result: it prompts for supplier notices
 * after a successful submit or audit, and refreshes after save and calculations. Related queries
 * use the bill's primary key as the project id.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.question.PdsQuestionFacade;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.formplugin.edit.PdsBillCompTplEdit;
import kd.scm.src.common.calc.analy.SrcAnalyFacade;
import kd.scm.src.common.util.SrcAddSupplierUtils;
import kd.scm.src.common.util.SrcBidAssessUtils;
import kd.scm.src.common.util.SrcNegotiateUtil;
import kd.scm.src.common.util.SrcNoticeSupUtil;

/**
 *
 * <h3> 寻源-定标 <h3>
 */
public class SrcDecisionEdit extends PdsBillCompTplEdit {
    // 退还保证金
    private static final String OPPARAM_RETURNBOND = "returnbond";
    /**
     * Runs each time data is about to bind, so the bond-return button's visibility comes from the
     * stored configuration and the bill status, not from later edits on the form.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject dataentity = this.getModel().getDataEntity();
        String billstatus = dataentity.getString("billstatus");
        long billId = dataentity.getLong("id");

        // The payment config is looked up by this bill's own id, excluding rows whose fee way has
        // the one fixed number, so the check is whether this bill has a config with any other fee
        // way.
        QFilter filter = new QFilter("id", "=", billId).and(new QFilter("feeway.number", "!=", "C020701"));
        boolean isExists = QueryServiceHelper.exists("src_paymanage_cfg", filter.toArray());

        // 存在保证金缴纳配置且单据状态为C时按钮才显示
        if (isExists && StringUtils.equals("C", billstatus)) {
            // Example: status C with a matching config shows the button; status C without one, or
            // any other status, reaches the else branch and hides it.
            this.getView().setVisible(Boolean.TRUE, OPPARAM_RETURNBOND);
        } else {
            this.getView().setVisible(Boolean.FALSE, OPPARAM_RETURNBOND);
        }
    }

    /**
     * Intercepts toolbar clicks before their handlers run; only viewnegbill has logic here, and
     * cancelling the event stops the click from going further.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "viewnegbill":
                // Fetches the negotiation bill linked to this award; a null result is treated as
                // none having been added yet.
                DynamicObject negBill = SrcNegotiateUtil.getNegBillObj(getModel().getDataEntity(), false);
                if (null != negBill) {
                    OpenFormUtil.openBillPage(getView(), "src_negotiatebill",
                            negBill.getPkValue(), BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
                } else {
                    getView().showMessage(ResManager.loadKDString("请先添加议价单。", "SrcDecisionEdit_10",
                            "scm-src-formplugin", new Object[0]));
                    // Cancels the click so nothing else runs after the message.
                    evt.setCancel(true);
                }
                break;
            case "bar_submit" :
                break;
            default:
                break;
        }
    }

    /**
     * Handles operations that only open other pages or need a precheck; because this runs before
     * the operation, setting cancel here stops the operation itself from executing.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String opKey = operate.getOperateKey();
        switch (opKey) {
            case "op_negotiatesum": // 查看议价汇总表
                // The award's primary key serves as the project id for the negotiation list
                // filter; only a positive value opens the list, so a key that converts to zero or
                // less does nothing.
                long projectId = PdsCommonUtils.object2Long(getModel().getDataEntity().getPkValue());
                if (projectId > 0) {
                    QFilter filter = new QFilter("project", "=", projectId);
                    OpenFormUtils.openListPage(getView(), "src_negotiatebill", ShowType.MainNewTabPage, null, filter, null);
                }
                break;
            case "prenoticesup": // 发放预中标通知书
            case "noticesup": // 发放中标通知书
                // Both notice operations share the decision-result check; on failure the operation
                // is cancelled and the method returns before any notice page opens.
                if (!this.verifyIsDecisionResult()) {
                    evt.setCancel(true);
                    return;
                }
                // The pre-award notice uses the PREWIN letter type and the final notice uses WIN.
                if ("prenoticesup".equals(opKey)) {
                    SrcNoticeSupUtil.showNoticeSup(getModel().getDataEntity(), this.getView(), PdsLettersTypeEnum.PREWIN);
                } else {
                    SrcNoticeSupUtil.showNoticeSup(getModel().getDataEntity(), this.getView(), PdsLettersTypeEnum.WIN);
                }
                break;
            case "bidresult": // 唱标复核汇总表
                SrcBidAssessUtils.openBidAssessResult(getView());
                break;
            case "addsupplier": // 添加供应商
                SrcAddSupplierUtils.openAddSupplier(getView(), this.getPluginName());
                break;
            case "gather": // 唱标采集入围单
                OpenFormUtils.openBillPage(getView(), "src_placeonfile", this.getModel().getDataEntity().getPkValue(), BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
                break;
            case "comparetool": // 对比工具
                // Capacity 1 fits the single billId parameter the comparison tool receives, and
                // the tool opens as a modal.
                Map<String, Object> paramMap = new HashMap<>(1);
                paramMap.put("billId", getModel().getDataEntity().getPkValue());
                OpenFormUtil.openDynamicPage(getView(), "src_comparisontool", ShowType.Modal, paramMap, null);
                break;
            case "querycaltaskresult": //查看计算结果
                // Results are matched by the bill key as a string plus the fixed
                // SrcProjectCalculate source type, so only project-calculation results for this
                // bill are listed.
                QFilter resultFilter = new QFilter("sourcebillid", "=",String.valueOf( this.getModel().getDataEntity().getPkValue()));
                resultFilter.and("sourcebilltype","=","SrcProjectCalculate");
                OpenFormUtils.openListPage(this.getView(), "pbd_schandleresult", ShowType.MainNewTabPage, null, resultFilter, null);
            default:
                break;
        }
    }

    /**
     * 校验决议结果是否允许通知供应商
     * @return 通过/不通过
     */
    private boolean verifyIsDecisionResult() {
        // When the bill does not use a decision result, notices are allowed without any query.
        boolean isdecisionresult = getModel().getDataEntity().getBoolean("isdecisionresult");
        if (!isdecisionresult) {
            return true;
        }
        QFilter qfilters = new QFilter("id", "=", getModel().getDataEntity().getPkValue());
        // The decision result shares this bill's id; only status, the temporary-push flag and its
        // reason are loaded.
        DynamicObject resultObj = QueryServiceHelper.queryOne("src_decision_result", "resultstatus,istemppush,tempreason", qfilters.toArray());
        // Status B or D passes outright, whatever the temporary-push fields hold.
        if ("B".equals(resultObj.getString("resultstatus")) || "D".equals(resultObj.getString("resultstatus"))) {
            return true;
        } else if (resultObj.getBoolean("istemppush") && !StringUtils.isEmpty(resultObj.getString("tempreason"))) {
            return true;
        } else if ("C".equals(resultObj.getString("resultstatus"))) {
            getView().showTipNotification(ResManager.loadKDString("该项目的决议状态为不通过, 不允许通知供应商。", "SrcDecisionEdit_12", "scm-src-formplugin", new Object[0]));
            return false;
        } else {
            // Any other status without a filled temporary push, such as one awaiting review, is
            // refused with a tip telling the user to set the temporary push and its reason.
            getView().showTipNotification(ResManager.loadKDString("该项目的决议状态为待评审,须设置为临时下推并填写临时下推原因, 否则不允许通知供应商。", "SrcDecisionEdit_13", "scm-src-formplugin", new Object[0]));
            return false;
        }
    }

    /**
     * Runs after the operation completes, so it can read the OperationResult; the bill key is
     * converted once into projectId for the filters below.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        long projectId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
        switch (opKey) {
            case "calculate": //综合计算
            case "recalculate"://重算
            case "ratiocalculate": //按比率计算
                result = args.getOperationResult();
                // Only a successful calculation shows the message and refreshes, so the
                // recalculated values are reloaded into the view.
                if (result.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("综合计算成功。", "SrcDecisionEdit_15", "scm-src-formplugin", new Object[0]));
                    this.getView().invokeOperation("refresh");
                }
                break;
            case OPPARAM_RETURNBOND: // 退还保证金
                DynamicObject dataentity = this.getModel().getDataEntity();
                // The payment-management bill is opened by the same id as this award bill.
                OpenFormUtils.openBillPage(this.getView(), "src_paymanage", dataentity.getLong("id"), BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
                break;
            case "compare": // 供应商比较表
                QFilter proFilter = new QFilter("project", "=", projectId);
                // Show parameters come from the analysis facade for this project, and the list is
                // filtered to the same project.
                OpenFormUtils.openListPage(this.getView(), "src_analysetool", ShowType.MainNewTabPage, SrcAnalyFacade.getFormShowPara(projectId), proFilter, null);
                break;
            case "aptitude": // 资格审查
                OpenFormUtils.openBillPage(this.getView(), "src_aptitudeaudit", this.getModel().getDataEntity().getPkValue(), BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
                break;
            case "querynotice": // 查看公告
                QFilter projectFilter = new QFilter("srcbillid", "=", projectId);
                OpenFormUtils.openListPage(this.getView(), "sou_notice", ShowType.MainNewTabPage, null, projectFilter, null);
                break;
            case "answer": // 回复答疑
                PdsQuestionFacade.openQuestionList(this.getView(), this.getModel(), "src_question", true);
                break;
            case "costdetail": // 成本明细
                QFilter property = new QFilter("project", "=", projectId);
                OpenFormUtils.openListPage(this.getView(), "src_costdetailentryanaly", ShowType.MainNewTabPage, SrcAnalyFacade.getFormShowPara(projectId), property, null);
                break;
            case "submit": // 提交
                // A successful submit prompts for the pre-award (PREWIN) notice unless
                // isneedinvite2 equals "2". For example, a value of "1" or an empty value shows
                // the prompt, and a null result skips it.
                if (null != result && result.isSuccess() && !"2".equals(getModel().getDataEntity().getString("isneedinvite2"))) {
                    String message = ResManager.loadKDString("定标提交成功，请及时发送预中标通知给供应商。", "SrcDecisionEdit_16", "scm-src-formplugin", new Object[0]);
                    SrcNoticeSupUtil.notifySupplier(getView(), getModel().getDataEntity(), opKey, PdsLettersTypeEnum.PREWIN, message);
                }
                break;
            case "audit": // 审核
                result = args.getOperationResult();
                // Audit mirrors submit but checks isneedinvite and prompts for the final WIN
                // notice.
                if (null != result && result.isSuccess() && !"2".equals(getModel().getDataEntity().getString("isneedinvite"))) {
                    String message = ResManager.loadKDString("定标审核成功，请及时发送中标通知给供应商。", "SrcDecisionEdit_17", "scm-src-formplugin", new Object[0]);
                    SrcNoticeSupUtil.notifySupplier(getView(), getModel().getDataEntity(), opKey, PdsLettersTypeEnum.WIN, message);
                }
                break;
            case "save":
                // Refreshing after save reloads the bill so the view shows the stored values.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * Resumes submission only when the user answers Yes in a message box raised with the id
     * callbackid; any other id or answer leaves the bill unsubmitted.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("callbackid", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
            this.getView().invokeOperation("submit");
        }
    }
}
