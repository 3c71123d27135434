/*
 * Loads per-scorer score rows for the parent form's project and handles the return and log-query
 * operations. afterBindData hides property02 when the isAgentScoreForBidAssess flow parameter is
 * "0" and writes the score status to the model. It then builds a filter from project, bill status,
 * scheme type, base type and scorer conditions, loads the rows and adjusts supplier-name and
 * purlist visibility. beforeDoOperation sends "return" to scoreReturn, which needs at least one
 * selected row, and "logquery" opens the project's score-return records in a new tab.
 */
package kd.scm.src.formplugin.comp;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsOrderByUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.bidopen.SrcBidOpenUtils;
import kd.scm.src.common.score.SrcScoreFacade;
import kd.scm.src.common.util.SrcBidAssessUtils;

/**
 * 评分单据单据插件
 */
public class SrcScorerDetailEdit extends AbstractBillPlugIn {

    /**
     * 加载评分人明细分录
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IFormView parentView = this.getView().getParentView();
        if (null == parentView) {
            return;
        }

        if (!PdsCommonUtils.isValidBillType(parentView)) {
            return;
        }
        // The parent entity serves as the project: its pk becomes projectId, and its srctype gives
        // the source-flow id used for both flow parameters.
        DynamicObject projectObj = (DynamicObject) parentView.getModel().getDataEntity(true);
        long projectId = SrmCommonUtil.getPkValue(projectObj);
    	long sourceFlowId = SrmCommonUtil.getPkValue(projectObj.getDynamicObject("srctype"));
		String agentType = (String) ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId,
				"isAgentScoreForBidAssess",
				"0", projectId);
		// The parameter defaults to "0", and only an exact "0" hides property02.
		if("0".equals(agentType)) {
			this.getView().setVisible(false, "property02");
		}

        // 设置评分状态
        String scorestatus = SrcScoreFacade.getScoreStatus(projectObj);
        // The same status value is passed to getScorerFilter below, so the field and the filter
        // agree.
        this.getModel().setValue("scorestatus", scorestatus);

        // Base conditions: this project, bill bizstatus not "E" and scheme type not "2".
        QFilter scoreFilter = new QFilter("project.id", "=", projectId);
        scoreFilter.and("billid.bizstatus", "!=", "E");
        scoreFilter.and("billid.scheme.schemetype", "!=", "2");
		// This check on the current view is separate from the branches below, so its basetype
		// condition can be added alongside theirs.
		if (SrcBidAssessUtils.isNeedExcludeBizIndex(view)) {
			scoreFilter.and("billid.indextype.basetype", "!=", "2");
		}
		DynamicObject billObj = (DynamicObject) parentView.getModel().getDataEntity();
		// 流程参数 isOthOpenByBiz
		boolean isOthOpenByBiz = ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
				"pds_flowconfig", sourceFlowId, "isOthOpenByBiz", Boolean.FALSE, SrmCommonUtil.getPkValue(billObj)));

        // The branching matches the one used for score suggestions, but each condition comes from
        // getBaseTypeFilter: true on the technical side, false on the business side, combined with
        // isOthOpenByBiz.
        if (SrcBidAssessUtils.isParallelOpenTec(billObj)) {
			scoreFilter.and(SrcBidOpenUtils.getBaseTypeFilter("billid.indextype.basetype", true, isOthOpenByBiz));
		}else if (SrcBidAssessUtils.isParallelOpenBiz(billObj)) {
			scoreFilter.and(SrcBidOpenUtils.getBaseTypeFilter("billid.indextype.basetype", false, isOthOpenByBiz));
		}else {
			String controlType = SrcBidAssessUtils.isNeedIndexTypeControl(billObj);
			if ("src_bidassess".equals(billObj.getDataEntityType().getName())) {
				if ("1".equals(controlType) || "2".equals(controlType)) {
					scoreFilter.and(SrcBidOpenUtils.getBaseTypeFilter("billid.indextype.basetype", true, isOthOpenByBiz));
				}
			}else if ("src_compare".equals(billObj.getDataEntityType().getName())) {
				if ("1".equals(controlType) || "3".equals(controlType)) {
					scoreFilter.and(SrcBidOpenUtils.getBaseTypeFilter("billid.indextype.basetype", false, isOthOpenByBiz));
				}
			}
		}
        // 按评分状态追加评分人过滤
        QFilter scorerFilter = SrcScoreFacade.getScorerFilter(projectObj, scorestatus);
        if (null != scorerFilter) {
            scoreFilter.and(scorerFilter);
        }

        // 设置分录控件
        Set<String> excFields = new HashSet<String>();
        excFields.add("id");
        excFields.add("seq");
        excFields.add("supplier");
        excFields.add("suppliercode");
        // Adds twenty property fields, with zero padding below ten: i=7 gives "property07" and
        // i=12 gives "property12".
        for (int i = 1; i <= 20; i++) {
            if (i < 10) {
                excFields.add("property0"+i);
            }else {
                excFields.add("property"+i);
            }
        }
        // Rows are ordered by the string built from key "orderby006".
        String orderBy = PdsOrderByUtils.getOrderByString("orderby006");
        
        TemplateUtil.loadCompEntryData(this.getView(), "src_scoretask_scorerf7", scoreFilter, excFields, 
        		"entryentity", orderBy, false);

        // 隐藏供应商名称
		SrcBidOpenFacade.hideSupplierName(this.getView(), PdsCommonUtils.object2Long(this.getModel().getValue("parentid")));
		SrcBidOpenFacade.setPurlistFieldVisible(this.getView(), "entryentity","purlist",this.getView().getParentView().getModel().getDataEntity());
        this.getModel().setDataChanged(false); // 修改为初始时无修改
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            case "return":  scoreReturn(args); break;
            case "logquery":
                // Without a parent view there is no project to filter by, so logquery does
                // nothing.
                if (null == this.getView().getParentView()) {
                    break;
                }
                long projectId = SrmCommonUtil.getPkValue(this.getView().getParentView().getModel().getDataEntity());
                // Opens the src_scorereturn list filtered to this project in a new main tab.
                OpenFormUtils.openListPage(this.getView(), "src_scorereturn",
                        ShowType.MainNewTabPage, null, new QFilter("project", "=", projectId), null);
                break;
            default:break;
        }
    }

	private void scoreReturn(BeforeDoOperationEventArgs args) {
		Object[] objects = SrcScoreFacade.getSelectDetailids(getView());
		// An empty selection shows a tip and cancels the operation.
		if (objects.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择待退回重评的记录。","SrcScorerDetailEdit_0","scm-src-formplugin", new Object[0]));
			args.setCancel(true);
			return;	
		}
		// Selected detail ids and the event args are handed to the facade for the actual return.
		SrcScoreFacade.scoreReturn(getView(), args, objects); 
	}

}
