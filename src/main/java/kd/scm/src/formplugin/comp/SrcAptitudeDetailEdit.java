/*
 * Shows the scoring tasks of a qualification review for the project in the parent view. After
 * binding it loads scoring task rows of the project into the entry, filtered by an index base type
 * chosen from the parent entity. It leaves out tasks whose status is "E" and, while the project is
 * in status "A", narrows the rows by scorer. Columns for the agent and for supplier replies are
 * shown or hidden from flow parameters and the project. The return, return log and batch download
 * operations act on these loaded rows.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsOrderByUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.score.SrcScoreFacade;
import kd.scm.src.common.score.scorerfilter.SrcScorerFilterFacade;
import kd.scm.src.common.util.SrcAptitudeUtils;
import kd.scm.src.formplugin.compext.SrcBatchDownloadDocHandler;

/**
 * 资格评审详情
 */
public class SrcAptitudeDetailEdit extends AbstractBillPlugIn {

    /**
     * 绑定数据完成事件
     * 
     * @param evt 绑定数据完成事件参数
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        if (null != parentView && PdsCommonUtils.isValidBillType(parentView)) {
            DynamicObject projectObj = (DynamicObject) parentView.getModel().getDataEntity(true);
            long projectId = SrmCommonUtil.getPkValue(projectObj);
            long sourceFlowId = SrmCommonUtil.getPkValue(projectObj.getDynamicObject("srctype"));
            // 代理是否参与资格评分
            String agentType =
                (String) ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId,
                    "isAgentScoreForAptitude", "0", projectId);
            // The agent column property02 is hidden when the flow's "isAgentScoreForAptitude"
            // parameter is "0", which is also its default.
            if ("0".equals(agentType)) {
                this.getView().setVisible(false, new String[] {"property02"});
            }
            Map<String, Object> paramMap = new HashMap<>(1);
            String orderBy = null;
            QFilter scoreFilter = new QFilter("project.id", "=", projectId);
            scoreFilter.and("billid.bizstatus", "!=", "E");
            // src_aptitudeaudit uses base type "4" with sort key orderby004; any other parent uses
            // base type "7" with orderby005. The base type also goes into paramMap for the scorer
            // filter.
            if (this.getView().getParentView().getEntityId().equals("src_aptitudeaudit")) {
                scoreFilter.and("billid.indextype.basetype", "=", "4");
                paramMap.put("basetype", "4");
                orderBy = PdsOrderByUtils.getOrderByString("orderby004");
            } else {
                scoreFilter.and("billid.indextype.basetype", "=", "7");
                paramMap.put("basetype", "7");
                orderBy = PdsOrderByUtils.getOrderByString("orderby005");
            }
            String scorestatus = projectObj.getString("billstatus");
            // Only while the project's billstatus is "A" are the tasks narrowed to those the
            // scorer filter allows.
            if (scorestatus.equals("A")) { // 单据状态为A时按评分人过滤
                QFilter scorerFilter = SrcScorerFilterFacade.getScorerFilterByProjectId(projectId, paramMap);
                scoreFilter.and(scorerFilter);
            }
            Set<String> excFields = new HashSet<>();
            excFields.add("id");
            excFields.add("seq");
            // Adds id, seq and property01 to property20 to the set, zero-padding one-digit
            // numbers; i = 7 gives property07 and i = 15 gives property15.
            for (int i = 1; i <= 20; i++) {
                if (i < 10) {
                    excFields.add("property0" + i);
                } else {
                    excFields.add("property" + i);
                }
            }
            // 加载评分任务分录数据
            TemplateUtil.loadCompEntryData(this.getView(), "src_scoretask_scorerf7", scoreFilter, excFields,
                "entryentity", orderBy, false);
            // 供应商回复资格审查附件
            if (SrcAptitudeUtils.isSupplierReplyAptitude(projectObj)) {
                // Reply columns are shown only when the project uses supplier replies to the
                // qualification review, and their attachments are then loaded for each row.
                this.getView().setVisible(true, new String[] {"aptitudereply", "aptitudereply_fj",
                    "aptitudedate", "isaptitudereply"});
                SrcAptitudeUtils.loadAptitudeReplyAttach(this.getView(), "entryentity", "entryid.id");
            } else {
                this.getView().setVisible(false, new String[] {"aptitudereply", "aptitudereply_fj",
                    "aptitudedate", "isaptitudereply"});
            }

            // Clears the changed flag so the rows loaded here are not treated as unsaved user
            // edits.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 操作前事件
     * 
     * @param args 操作前事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (opKey) {
            case "return":
                scoreReturn(args);
                break;
            case "logquery":
                // 退回日志
                if (null == this.getView().getParentView()) {
                    break;
                }
                long projectId =
                    SrmCommonUtil.getPkValue((DynamicObject) (this.getView().getParentView().getModel().getDataEntity()));
                OpenFormUtils.openListPage(this.getView(), "src_scorereturn", ShowType.MainNewTabPage, null,
                    new QFilter("project", "=", projectId), null);
                break;
            case "bachdowload":
                ExtPluginContext context = new ExtPluginContext();
                context.setView(this.getView());
                // Tells the batch download plugin to collect files from the aptitudereply_fj
                // attachment field.
                context.getParamMap().put("attachment", "aptitudereply_fj");
                ExtPluginFactory.executeExtplugin(SrcBatchDownloadDocHandler.class.getSimpleName(), context, true,
                    SrcBatchDownloadDocHandler.class.getName());
                break;
            default:
                break;
        }
    }

    /**
     * 退回
     * 
     * @param args 操作前参数
     */
    private void scoreReturn(BeforeDoOperationEventArgs args) {
        // Takes the ids of the selected detail rows and passes them, together with the operation
        // arguments, to the return logic.
        Object[] objects = SrcScoreFacade.getSelectDetailids(this.getView());
        SrcScoreFacade.scoreReturn(getView(), args, objects);
    }

}
