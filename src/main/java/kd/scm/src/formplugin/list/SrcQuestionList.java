/*
 * Drives the question-bill list: filtering, checks before a reply, and opening the follow-up bill
 * forms. The query, reply, clarify and priceclarify operations each open their target form only
 * after the operation succeeds. That form gets the selected keys as params and a close callback
 * keyed by the operation name, and closedCallBack matches that name to refresh the list. The reply
 * path is also reachable from the project number hyperlink, which runs the same verification
 * before opening the form.
 */
package kd.scm.src.formplugin.list;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.question.PdsQuestionContext;
import kd.scm.pds.common.question.PdsQuestionFacade;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 问题单列表
 *
 */
public class SrcQuestionList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        BillList list = (BillList) this.getView().getControl("billlistap");
        // The src_question_tool entity is left with the default filters only, and no extended or
        // project condition is added.
        if (list.getEntityId().equals("src_question_tool")) {
            return;
        }
        List<QFilter> qFilterList = evt.getQFilters();
        QFilter extFilter = ExtFilterUtils.getExtQFilters("pds_extfilter", "src_question", this.getView(), null);
        qFilterList.add(extFilter);
        // Keeps only questions linked to a project, so rows whose project id is zero drop out of
        // the list.
        QFilter qfilter = new QFilter("project", ">", 0L);
        qFilterList.add(qfilter);
    }

    @Override
    public void billListHyperLinkClick(final HyperLinkClickArgs hyperClick) {
        super.billListHyperLinkClick(hyperClick);
        String fieldName = hyperClick.getFieldName();
        if ("project_billno".equals(fieldName)) {
            Map<String, Object> paramMap = PdsCommonUtils.getSelectPrimaryKeysMap(this.getView());
            // When verification fails here the click is not cancelled and no message is shown, so
            // the hyperlink's default handling goes ahead.
            PdsQuestionContext context = PdsQuestionFacade.replySelectVerify("src_question", paramMap);
            if (context.isSucced()) {
                reply("reply");
                hyperClick.setCancel(true);
            }
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (opKey) {
            case "reply":
                replyVerify(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        // Operations that return no result, or a failed one, open no follow-up form.
        if (null == result) {
            return;
        }
        if (result.isSuccess()) {
            switch (opKey) {
                case "query":
                    query(opKey);
                    break;
                case "reply":
                    reply(opKey);
                    break;
                case "clarify":
                    clarify(opKey);
                    break;
                case "priceclarify":
                    priceClarify(opKey);
                    break;
                default:
                    break;
            }
        }
    }

    // 关闭回调时刷新列表，避免单据数据更新后列表未刷新。
    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "query":
            case "reply":
            case "clarify":
            case "priceclarify": {
                this.getView().invokeOperation("refresh");
                break;
            }
            default:
                break;
        }
    }

    // 回复时，选择记录及业务条件校验
    private void replyVerify(BeforeDoOperationEventArgs args) {
        // Cancelling the operation stops afterDoOperation from opening the reply form, because a
        // cancelled operation produces no successful result.
        Map<String, Object> paramMap = PdsCommonUtils.getSelectPrimaryKeysMap(this.getView());
        PdsQuestionContext context = PdsQuestionFacade.replySelectVerify("src_question", paramMap);
        if (!context.isSucced()) {
            args.setCancel(true);
            this.getView().showMessage(context.getMessage().toString());
        }
    }

    // 对应的单据新增
    private void query(String opKey) {
        // A primary key of 0 with ADDNEW opens a new bill, and the selected question keys travel
        // in the custom params.
        OpenFormUtils.openBillPage(this.getView(), "src_query", Integer.valueOf(0), BillOperationStatus.ADDNEW, ShowType.MainNewTabPage,
                PdsCommonUtils.getSelectPrimaryKeysMap(this.getView()), new CloseCallBack(this, opKey));
    }

    private void clarify(String opKey) {
        OpenFormUtils.openBillPage(this.getView(), "src_clarify", Integer.valueOf(0), BillOperationStatus.ADDNEW, ShowType.MainNewTabPage,
                PdsCommonUtils.getSelectPrimaryKeysMap(this.getView()), new CloseCallBack(this, opKey));
    }

    private void reply(String opKey) {
        Map<String, Object> paramMap = PdsCommonUtils.getSelectPrimaryKeysMap(this.getView());
        // Opens the reply for the first selected bill id in edit status. The full key map is still
        // passed, and the list is expected to contain at least one id.
        @SuppressWarnings("unchecked") List<Long> billIds = (List<Long>) paramMap.get("billid");
        OpenFormUtils.openBillPage(this.getView(), "src_reply", billIds.get(0), BillOperationStatus.EDIT, ShowType.MainNewTabPage, paramMap, new CloseCallBack(this, opKey));
    }

    private void priceClarify(String opKey) {
        OpenFormUtils.openBillPage(this.getView(), "src_priceclarify", Integer.valueOf(0), BillOperationStatus.ADDNEW, ShowType.MainNewTabPage,
                PdsCommonUtils.getSelectPrimaryKeysMap(this.getView()), new CloseCallBack(this, opKey));
    }
}
