/*
 * Routes the toolbar clicks and operations of the bid-evaluation bill to confirmations, list pages
 * and forms, using the project id taken from the bill's primary key. The notify item only asks for
 * confirmation here. confirmCallBack, matched by the same callback id, sends the notice and
 * refreshes the bill on success. Some keys act before their operation runs (result page, supplier
 * purchase list, saving the bid-opening component). Others act only afterwards, and the
 * recalculate and scorehelper handlers run only when the operation succeeded.
 */
package kd.scm.src.formplugin.edit;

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
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.question.PdsQuestionFacade;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcClarifyUtils;
import kd.scm.pds.formplugin.edit.PdsBillCompTplEdit;
import kd.scm.src.common.util.SrcBidAssessUtils;
import kd.scm.src.common.util.SrcComponentUtil;

/**
 * 评标
 */
public class SrcBidAssesEdit extends PdsBillCompTplEdit {
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        long projectId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
        switch (key) {
            case "notify": // 通知相关人员进行利益关系澄清
                this.getView().showConfirm(
                        ResManager.loadKDString("将通知相关人员进行利益关系澄清，是否继续？", "SrcBidAssesEdit_4",
                                "scm-src-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("notify"));
                // Cancelling stops the item's own handling, so nothing happens until the user
                // confirms.
                evt.setCancel(true);
                break;
            case "todotask": // 打开成员澄清列表
                QFilter qFilter = new QFilter("project", "=", projectId);
                OpenFormUtils.openListPage(this.getView(), "src_memberclarify", ShowType.MainNewTabPage, null,
                        qFilter, null);
                break;
            case "bar_allopen":
            case "bar_tecopen":
                // 开标前先保存开标组件数据
                IFormView compView = SrcComponentUtil.getComponentView(this.getView(), "src_bidopen_open");
                if (Objects.nonNull(compView)) {
                    // The src_bidopen_open component is saved before the opening operation
                    // proceeds. A bill without that component skips the save.
                    compView.invokeOperation("save");
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        long projectId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
        String opKey = ((AbstractOperate) evt.getSource()).getOperateKey();
        switch (opKey) {
            case "bidresult":
                SrcBidAssessUtils.openBidAssessResult(this.getView());
                break;
            case "purlist":
                // Lists only this project's rows that have a supplier and an entry status above
                // the TOQUOTE value.
                QFilter qFilter = new QFilter("project", "=", projectId);
                qFilter.and("supplier", ">", 0);
                qFilter.and("entrystatus", ">", ProjectStatusEnums.TOQUOTE.getValue());
                OpenFormUtils.openListPage(this.getView(), "src_supplierpurlist", ShowType.MainNewTabPage, null,
                        qFilter, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch (key) {
            case "notify":
                // Any result other than MessageBoxResult.Yes ends here without notifying anyone.
                if (evt.getResult() != MessageBoxResult.Yes) {
                    return;
                }
                long projectId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
                // A zero project id also returns without notifying.
                if (projectId == 0) {
                    return;
                }
                Map<String, Object> notifyMap =
                        SrcClarifyUtils.notifyAllMember(this.getView(), projectId, "src_project_man");
                // notifyAllMember reports through the succed flag and the message text. Success
                // shows the message and refreshes the bill, and failure shows it as a tip.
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

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        long projectId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
        Map<String, Object> paramMap = new HashMap<String, Object>(4);
        String opKey = args.getOperateKey();
        switch (opKey) {
            case "answer":
                PdsQuestionFacade.openQuestionList(this.getView(), this.getModel(), "src_question", true);
                break;
            case "recalculate":
                // The refresh happens only on success, so the view reloads the recalculated data.
                if (result.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "aptitude":
                // The aptitude audit opens in edit mode on the same primary key as this bill.
                OpenFormUtils.openBillPage(this.getView(), "src_aptitudeaudit",
                        this.getModel().getDataEntity().getPkValue(), BillOperationStatus.EDIT,
                        ShowType.MainNewTabPage, null, null);
                break;
            case "scorehelper":
                if (!result.isSuccess()) {
                    return;
                }
                // The scoring assistant gets the project parameter only for a positive id.
                // Otherwise it opens with an empty parameter map.
                if (projectId > 0) {
                    paramMap.put("project", projectId);
                }
                OpenFormUtils.openDynamicPage(this.getView(), "src_scoreassist", ShowType.MainNewTabPage, paramMap,
                        null);
                break;
            default:
                break;
        }
    }

}
