/*
 * Handles toolbar clicks and operations on a sourcing comparison form, using the form entity's
 * primary key as the project id in every filter and query. beforeItemClick opens related lists or
 * the negotiation bill. It also blocks the bar_audit item while any negotiation bill of the
 * project has isquotebidopen "0". For notify it only asks for confirmation, and confirmCallBack
 * does the work. beforeDoOperation opens pages alongside an operation, and afterDoOperation reacts
 * to finished operations by opening pages, recalculating or refreshing the form. Every handler
 * except beforeItemClick calls the inherited version first.
 */
package kd.scm.src.formplugin.edit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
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
import kd.scm.pds.common.question.PdsQuestionFacade;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcClarifyUtils;
import kd.scm.pds.formplugin.edit.PdsBillCompTplEdit;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.calc.analy.SrcAnalyFacade;
import kd.scm.src.common.util.SrcBidAssessUtils;
import kd.scm.src.common.util.SrcNegotiateUtil;

public class SrcCompareEdit extends PdsBillCompTplEdit {

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // A click already cancelled by an earlier listener is left alone, so none of the pages
        // below open.
        if (evt.isCancel()) {
            return;
        }
        String key = evt.getItemKey();
        // Only some branches below guard with projectId > 0; the others filter with whatever value
        // this conversion yields.
        long projectId = PdsCommonUtils.object2Long(getModel().getDataEntity().getPkValue());
        switch (key) {
            case "bar_negotiatesum":
                // Without a positive id nothing opens and the click continues without any message.
                if (projectId > 0) {
                    QFilter filter = new QFilter("project", "=", projectId);
                    OpenFormUtils.openListPage(this.getView(), "src_negotiatebill", ShowType.MainNewTabPage, null, filter, null);
                }
                break;
            case "viewnegbill":
                // Only a null result is handled here; the false flag is passed to SrcNegotiateUtil
                // unchanged.
                DynamicObject negBill = SrcNegotiateUtil.getNegBillObj(this.getModel().getDataEntity(), false);
                if (null != negBill) {
                    OpenFormUtil.openBillPage(this.getView(), "src_negotiatebill", negBill.getPkValue(),
                            BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
                } else {
                    this.getView().showMessage(ResManager.loadKDString("请先添加议价单。", "SrcCompareEdit_2", "scm-src-formplugin", new Object[0]));
                    // Cancelling after the message stops the item's own action when no negotiation
                    // bill exists.
                    evt.setCancel(true);
                }
                break;
            case "bar_audit":
                // 如果存在未开标的议价单，不允许提交，需要先完成开标操作
                DynamicObjectCollection purlistCols = QueryServiceHelper.query("src_negotiatebill",
                        "id,project.id,isquotebidopen",
                        new QFilter[]{new QFilter("project.id", "=", projectId)
                                .and("isquotebidopen", "=", "0")});
                // A single matching bill is enough to block, and the return ends the method with
                // the click cancelled.
                if (purlistCols.size() > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("该项目存在未议标开标的议价单,不允许提交。", "SrcCompareEdit_1", "scm-src-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            // 通知相关负责人进行利益冲突
            case "notify":
                // The click is always cancelled so the item does nothing on its own. The notifying
                // happens later under callback id "notify", and only if the user answers Yes.
                this.getView().showConfirm(ResManager.loadKDString("将通知相关人员进行利益关系澄清，是否继续？", "SrcCompareEdit_3", "scm-src-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("notify"));
                evt.setCancel(true);
                break;
            case "todotask":
                // Unlike bar_negotiatesum, this list opens even when projectId is not positive,
                // filtered by that value.
                QFilter qFilter = new QFilter("project", "=", projectId);
                OpenFormUtils.openListPage(this.getView(), "src_memberclarify", ShowType.MainNewTabPage, null, qFilter,
                        null);
                break;
            default:
                break;

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        long projectId = PdsCommonUtils.object2Long(getModel().getDataEntity().getPkValue());
        // The pages below open before the operation runs, and none of these branches cancel it.
        String opKey = ((AbstractOperate) evt.getSource()).getOperateKey();
        switch (opKey) {
            case "bidresult":
                SrcBidAssessUtils.openBidAssessResult(getView());
                break;
            case "score":
                // A positive id filters the scorer task list on its id field equal to the project
                // id; otherwise the whole list opens unfiltered.
                if (projectId > 0) {
                    QFilter qFilter = new QFilter("id", "=", projectId);
                    OpenFormUtils.openListPage(this.getView(), "src_scorertask", ShowType.MainNewTabPage, null, qFilter,
                            null);
                } else {
                    OpenFormUtils.openListPage(this.getView(), "src_scorertask", ShowType.MainNewTabPage, null, null,
                            null);
                }
                break;
            case "comparetool":
                // The comparison tool gets the bill's primary key under "billId" and opens as a
                // modal page.
                Map<String, Object> paramMap = new HashMap<>(1);
                paramMap.put("billId", getModel().getDataEntity().getPkValue());
                OpenFormUtil.openDynamicPage(this.getView(), "src_comparisontool", ShowType.Modal, paramMap, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        long projectId = PdsCommonUtils.object2Long(getModel().getDataEntity().getPkValue());
        // Only the scorehelper branch fills this map; 4 is just an initial capacity.
        Map<String, Object> paramMap = new HashMap<>(4);
        switch (opKey) {
            case "compare":
                QFilter proFilter = new QFilter("project", "=", projectId);
                // SrcAnalyFacade builds the show parameters for this project, and the list is
                // filtered to the same project.
                OpenFormUtils.openListPage(this.getView(), "src_analysetool", ShowType.MainNewTabPage,
                        SrcAnalyFacade.getFormShowPara(projectId), proFilter, null);
                break;

            case "answer":// 答疑
                PdsQuestionFacade.openQuestionList(getView(), getModel(), "src_question", true);
                break;
            case "save":
            case "submit":
                // 手工评分时也需要主动调用综合计算的方法
                if (getModel().getDataEntity().getBoolean("ismanualscore")) {
                    SrcBidOpenFacade.synthCalculate(getView().getEntityId(), projectId);
                    getView().invokeOperation("refresh");
                }
                break;
            case "recalculate":
                // The form refreshes only after success, so a failed recalculation leaves it as it
                // was.
                if (result.isSuccess()) {
                    getView().invokeOperation("refresh");
                }
                break;
            case "scorehelper":
                // A failed scorehelper operation opens nothing. When projectId is not positive,
                // the assist page opens with an empty parameter map.
                if(!result.isSuccess()){
                    return;
                }
                if (projectId > 0) {
                    paramMap.put("project", projectId);
                }
                OpenFormUtils.openDynamicPage(this.getView(), "src_scoreassist", ShowType.MainNewTabPage, paramMap, null);
                break;
            default:
                break;

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Callback ids other than "notify" get only the inherited handling.
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch (key) {
            case "notify":
                // Any answer other than Yes, such as Cancel or closing the box, ends here without
                // notifying.
                if (evt.getResult() != MessageBoxResult.Yes) {
                    return;
                }
                long projectId = PdsCommonUtils.object2Long(getModel().getDataEntity().getPkValue());
                // 在保存之前
                if (projectId == 0) {
                    return;
                }
                // The boolean under "succed" is unboxed directly, so it must be present. It
                // chooses between a success notice followed by a refresh and a tip notice, and
                // both show the "message" entry.
                Map<String, Object> notifyMap = SrcClarifyUtils.notifyAllMember(this.getView(), projectId,
                        "src_project_man");
                if ((boolean) notifyMap.get("succed")) {
                    this.getView().showSuccessNotification(notifyMap.get("message").toString());
                    getView().invokeOperation("refresh");
                } else {
                    this.getView().showTipNotification(notifyMap.get("message").toString());
                }
                break;
            default:
                break;
        }
    }

}
