/*
 * Edit-page plugin for a scorer task bill that sends toolbar clicks and operations to other pages
 * and reloads this page afterwards. The bill's primary key is used as the project id in every
 * filter and parameter it builds. Clicking "notify" only asks for confirmation and cancels the
 * click; confirmCallBack then sends the notices when the user answers Yes. afterDoOperation
 * refreshes the view after several operations and, after a successful unsubmit or unaudit, deletes
 * the review-process records tied to the project through deleteBidassess.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.question.PdsQuestionFacade;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcClarifyUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.formplugin.edit.PdsBillCompTplEdit;
import kd.scm.src.common.util.SrcBidAssessUtils;
import kd.scm.src.common.util.SrcComponentUtil;

/*
 * @功能描述 评审任务编辑页插件
 *
 */
public class SrcScorerTaskEdit extends PdsBillCompTplEdit {

    @Override
    public void beforeBindData(EventObject eventobject) {
        super.beforeBindData(eventobject);

        // A template is set only when the bill has none, so a template already on the bill is kept
        // each time the data is bound.
        if (null == this.getModel().getValue("template")) {
            TemplateUtil.setDefaultTemplate(this.getModel(), PdsBizNodeEnums.SCORERTASK.getValue());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // A click that the base class or another plugin has already cancelled is ignored.
        if (evt.isCancel()) {
            return;
        }
        String key = evt.getItemKey();
        long billId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
        switch (key) {
            case "bar_allopen":
                // The bid-open component is embedded in this page; its save runs only when the
                // component is present, so the button does nothing on layouts without it.
                IFormView compView = SrcComponentUtil.getComponentView(this.getView(), "src_bidopen_open");
                if(Objects.nonNull(compView)) {
                    compView.invokeOperation("save");
                }
                break;
            case "todotask":
                // 跳转待办确认页面
                QFilter qFilter = new QFilter("project", "=", billId);
                OpenFormUtils.openListPage(this.getView(), "src_memberclarify", ShowType.MainNewTabPage, null, qFilter, null);
                break;
            case "notify":
                this.getView().showConfirm(ResManager.loadKDString("将通知相关人员进行利益关系澄清，是否继续？", "SrcScorerTaskEdit_0",
                        "scm-src-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("notify"));
                // Cancelling stops the default handling of the click; the notices are sent later
                // in confirmCallBack under the callback id "notify".
                evt.setCancel(true);

                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        // The event source is cast to AbstractOperate to read the operation key; the pages below
        // open before the operation itself runs.
        String key = ((AbstractOperate) evt.getSource()).getOperateKey();
        switch (key) {
            case "bidresult":
                SrcBidAssessUtils.openBidAssessResult(this.getView());
                break;
            case "purlist":
                // 打开物料确认页面
                long projectId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
                QFilter qFilter = new QFilter("project", "=", projectId);
                // Only rows that have a supplier and whose entrystatus is greater than the
                // to-quote status value are listed.
                qFilter.and("supplier", ">", 0);
                qFilter.and("entrystatus", ">", ProjectStatusEnums.TOQUOTE.getValue());
                OpenFormUtils.openListPage(this.getView(), "src_supplierpurlist", ShowType.MainNewTabPage, null, qFilter, null);
                break;
            case "comparetool":
                Map<String,Object> paramMap = new HashMap<>(1);
                // The comparison tool gets this bill's primary key under "billId" and opens as a
                // modal.
                paramMap.put("billId",this.getModel().getDataEntity().getPkValue());
                OpenFormUtil.openDynamicPage(this.getView(),"src_comparisontool",ShowType.Modal, paramMap, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEvt) {
        super.afterDoOperation(afterDoOperationEvt);
        String opKey = afterDoOperationEvt.getOperateKey();
        OperationResult result = afterDoOperationEvt.getOperationResult();
        // When this id is not positive, the score-helper page opens without a project parameter
        // and the analysis list opens unfiltered.
        long projectId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
        Map<String, Object> paramMap = new HashMap<String, Object>(4);
        switch (opKey) {
            case "scorehelper":
                if (!result.isSuccess()) {
                    return;
                }
                if (projectId > 0) {
                    paramMap.put("project", projectId);
                }
                OpenFormUtils.openDynamicPage(this.getView(), "src_scoreassist", ShowType.MainNewTabPage, paramMap, null);
                break;
            case "scoreanalyse":
                if (!result.isSuccess()) {
                    return;
                }
                if (projectId > 0) {
                    // The analysis list receives the project as a one-element set under
                    // "projectids", e.g. project 500 becomes {500}.
                    paramMap.put("projectids", PdsCommonUtils.buildSet(new Long[] { projectId }));
                    OpenFormUtils.openListPage(this.getView(), "src_scoreanalyse", ShowType.MainNewTabPage, paramMap, null, null);
                } else {
                    OpenFormUtils.openListPage(this.getView(), "src_scoreanalyse", ShowType.MainNewTabPage, null, null, null);
                }
                break;
            case "confirm":
                // Confirm and reject refresh whether or not they succeeded, so the page shows the
                // bill's current state.
                this.getView().invokeOperation("refresh");
                break;
            case "reject":
                this.getView().invokeOperation("refresh");
                break;
            case "unsubmit":
            case "unaudit":
                if (result.isSuccess()) {
                    // Runs only after a successful unsubmit or unaudit; a failed one leaves the
                    // review process in place.
                    deleteBidassess(projectId);
                }
                break;
            case "recalculate":
                if (result.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "aptitude":
                OpenFormUtils.openBillPage(this.getView(), "src_aptitudeaudit", this.getModel().getDataEntity().getPkValue(), BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
                break;
            case "answer":
                PdsQuestionFacade.openQuestionList(this.getView(), this.getModel(),"src_question", true);
                break;
            default:
                break;

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "close":
                // Returning from a page opened with action id "close" reloads the bill, so changes
                // made there show here.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;

        }
    }

    // 撤销提交或反审核时，删除评审过程
    private void deleteBidassess(long projectId) {
        // Every src_bidassess_biz record whose billid is the project id is deleted in one call.
        QFilter qFilter = new QFilter("billid", "=", projectId);
        DeleteServiceHelper.delete("src_bidassess_biz", new QFilter[] { qFilter });
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch (key) {
            case "notify":
                // Any answer other than Yes sends nothing.
                if (evt.getResult() != MessageBoxResult.Yes) {
                    return;
                }
                long projectId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
                // A project id of 0 means there is no project to notify, so nothing is sent.
                if (projectId == 0) {
                    return;
                }
                Map<String, Object> notifyMap = SrcClarifyUtils.notifyAllMember(this.getView(), projectId, "src_project_man");
                // The helper's result map carries "succed" and "message"; on success the page is
                // refreshed so the clarification state is reloaded, otherwise the message is shown
                // as a tip and the page stays as it is.
                if ((Boolean) notifyMap.get("succed")) {
                    this.getView().showSuccessNotification(notifyMap.get("message").toString());
                    this.getView().invokeOperation("refresh");
                } else {
                    this.getView().showTipNotification(notifyMap.get("message").toString());
                }
                break;
            default:
                break;
        }
    }
}
