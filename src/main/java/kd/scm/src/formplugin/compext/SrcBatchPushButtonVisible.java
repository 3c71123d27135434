/*
 * Decides which supplier push buttons and their flag fields stay visible on a bid component view,
 * based on the sourcing project and its template. process first hides all three buttons when the
 * project's flow settings rule out pushing. isNeedBidAssess then hides the buttons of config
 * components missing from the template. setPushButtonVisible hides each button unless the parent
 * view's entity is an allowed entry point and some tender supplier row is still unhandled. Every
 * step only hides controls, so anything hidden earlier stays hidden.
 */
package kd.scm.src.formplugin.compext;

import java.util.List;
import java.util.Set;

import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.util.TenderSupplierUtils;

public class SrcBatchPushButtonVisible implements IExtPluginHandler {
	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext context) {
		String opentype = context.getProjectObj().getString("projectf7.opentype");
		String openStatus = context.getProjectObj().getString("projectf7.openstatus");
		// The source-type id and the project id together key the flow-config parameter lookup
		// below.
		long sourceFlowId = SrmCommonUtil.getPkValue(context.getProjectObj().getDynamicObject("srctype"));

		boolean isManualScoreTask = ExtParameterUtils.convertToBoolen(
				ExtParameterUtils.getExtParameterValueById("pds_flowconfig", sourceFlowId, "ismanualscoretask", false,
				SrmCommonUtil.getPkValue(context.getProjectObj())));
		// && binds tighter than ||, so everything is hidden when openstatus is "1", or when the
		// flow has no manual score task and opentype is not "9"; e.g. no manual task, opentype
		// "9", openstatus "0" falls through.
		if (!isManualScoreTask && !"9".equals(opentype) || "1".equals(openStatus)) {
			context.getView().setVisible(false, "aptpush", "aptpush2", "bidpush");
			context.getView().setVisible(false, "isaptpush", "isaptpush2", "isbidpush");
			return;
		}

		// isNeedBidAssess has already hidden the buttons of each missing component, so returning
		// here leaves them hidden.
		if (!isNeedBidAssess(context)) {// 不存在需要评标的组件时，隐藏排名和总分
			context.getView().setVisible(false, "currentrank", "sumscore");
			return;
		}

		// 资格标拟定 推送
		setPushButtonVisible(context, PdsCommonUtils.buildSet("src_aptitudeaudit"),
			context.getView().getParentView().getEntityId(), "aptpush", "isaptpush");
		// 资格标确定 推送
		setPushButtonVisible(context, PdsCommonUtils.buildSet("src_aptitudeaudit2"),
			context.getView().getParentView().getEntityId(), "aptpush2", "isaptpush2");
		// 开启报价标 推送
			Set<String> allowEntityIds = PdsCommonUtils.buildSet("src_bidassess", "src_compare", "src_scorertask",
				"src_predecision", "src_decision");
		setPushButtonVisible(context, allowEntityIds, context.getView().getParentView().getEntityId(), "bidpush",
			"isbidpush");
	}

	// 判断评审标是否需要评审
	private boolean isNeedBidAssess(ExtPluginContext context) {
		// Becomes true once any of the three config components is in the template; stays false
		// only when all three are absent.
		boolean isNeedBidAssess = false;// 此处判断是否存在需要评标的组件
		List<String> compKeys = TemplateUtil.getAllCompKeyListByTplEntry(context.getProjectObj());
		if (!compKeys.contains("src_aptitudeconfig")) {
			context.getView().setVisible(false, "aptpush", "isaptpush");
		} else {
			isNeedBidAssess = true;
		}
		if (!compKeys.contains("src_aptitudeconfig2")) {
			context.getView().setVisible(false, "aptpush2", "isaptpush2");
		} else {
			isNeedBidAssess = true;
		}
		if (!compKeys.contains("src_bidopen_config")) {
			context.getView().setVisible(false, "bidpush", "isbidpush");
		} else {
			isNeedBidAssess = true;
		}
		return isNeedBidAssess;
	}

	/**
	 * 非允许入口或不存在未处理的供应商时，隐藏推送按钮及标识字段
	 */
	private void setPushButtonVisible(ExtPluginContext context, Set<String> allowEntityIds,
			String currentEntityId, final String handleButton, final String isHandleField) {
		// 当前打开入口
		if (!allowEntityIds.contains(currentEntityId)) {
			context.getView().setVisible(false, handleButton, "is" + handleButton);
			return;
		}
		// The entry rows are checked on isHandleField for a supplier not yet handled; with none
		// left the button is hidden.
		if (!TenderSupplierUtils.isExistsUnHandleTenderSupplier(
			context.getView().getModel().getEntryEntity("entryentity"), isHandleField)) {
			context.getView().setVisible(false, handleButton, "is" + handleButton);
			return;
		}
	}
}
