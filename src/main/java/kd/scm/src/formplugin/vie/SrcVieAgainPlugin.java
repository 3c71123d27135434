/*
 * Form plugin for re-issuing a bid round. Before binding, it fills project and srcbillid from the
 * show parameters. It then loads the project's compete bill to prefill the header fieldset and the
 * current round fields, and sets up the tendency type combo through an extension plugin. Confirm
 * is cancelled when an opening date is set with zero minutes of bid time. After a successful
 * confirm the parent view is refreshed and this form closes.
 */
package kd.scm.src.formplugin.vie;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.vie.PdsVieHelper;
import kd.scm.src.formplugin.edit.SrcSetTendencyTypeCombo;

/**
 * 重新竞价-供应商竞价单表单插件
 */
public class SrcVieAgainPlugin extends AbstractFormPlugin {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// setProjectId must come first because setVieTurns reads the project reference from the
		// model and returns early when it is null.
		this.setProjectId();
		this.setVieTurns();
		this.setTendencyTypeCombo(this.getView());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		String key = ((AbstractOperate) evt.getSource()).getOperateKey();
		if (StringUtils.equals("confirm", key)) {
			Date turnsopendate = this.getModel().getDataEntity().getDate("turnsopendate");
        	int turnsbidtime = this.getModel().getDataEntity().getInt("turnsbidtime");
            // A missing opening date passes; only an opening date together with a bid time of 0
            // cancels the operation.
            if(null != turnsopendate && 0 == turnsbidtime) {
            	// 竞价时长(分钟)不能为0。
            	this.getView().showTipNotification(ResManager.loadKDString("竞价时长(分钟)不能为0。", "SrcVieAgainPlugin_0", "scm-src-formplugin"));
            	evt.setCancel(true);
            }
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		if (evt.getOperateKey().equals("confirm") && evt.getOperationResult().isSuccess()) {
			// 刷新列表 
			PdsCommonUtils.refreshParentView(this.getView());
			this.getView().close();
		}
    }
	
	/**
	 * 设置竞价单
	 */
	private void setProjectId() {
		Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
		// The custom parameter "billid" carries the project id.
		long projectId = PdsCommonUtils.object2Long(paramMap.get("billid"));
		long srcbillId = PdsCommonUtils.object2Long(paramMap.get("srcbillid"));
		this.getModel().setValue("project", projectId);
		this.getModel().setValue("srcbillid", srcbillId);
	}

	/**
	 * 设置竞价类型
	 */
	private void setTendencyTypeCombo(IFormView view) {
		ExtPluginContext context = new ExtPluginContext();
		context.setView(view);
		ExtPluginFactory.executeExtplugin(SrcSetTendencyTypeCombo.class.getSimpleName(), context, true);
	}
	
	/**
	 * 获取上一轮次的竞价
	 */
	private void setVieTurns() {
		DynamicObject projectObj = this.getModel().getDataEntity().getDynamicObject("project");
		if (null == projectObj) {
			return;
		}
		String bidStatus = projectObj.getString("bidstatus");
		long projectId = SrmCommonUtil.getPkValue(projectObj);
		// The compete bill is loaded using the project's primary key.
		DynamicObject vieBillObj = BusinessDataServiceHelper.loadSingle(projectId, "src_competebill");
		Control control = this.getControl("fieldsetpanelap");
		List<String> properties = DynamicObjectUtil.getContainerProperties((Container) control);
		// Every field inside the fieldsetpanelap container is filled from the compete bill's value
		// of the same name.
		PdsCommonUtils.copyDynamicObjectValue(vieBillObj, properties, Collections.emptySet(), this.getModel(), "", "");
		DynamicObject turnsObj = PdsVieHelper.getLastVieTurnsObj(vieBillObj, null);
		String turns = PdsVieHelper.getLastNegTurns(PdsVieHelper.getLastNegTurnsObj(projectId));
		// A latest negotiation round of "0" hides confirm.
		if (turns.equals("0")) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "confirm" });
		}
		Map<String, Object> turnsMap = SrcVieUtils.getTurnsMap(projectObj, vieBillObj, turnsObj, turns);
		if (null != turnsObj) {
			bidStatus = turnsObj.getString("turnsbidstatus");
			// Only status "C" on the latest round row locks opening date and bid time and hides
			// confirm; "D", "B" and any other value leave the form unchanged. Without a round row
			// the switch is skipped.
			switch (bidStatus) {
			case "C":
				this.getView().setEnable(Boolean.FALSE, new String[] { "turnsopendate", "turnsbidtime" });
				this.getView().setVisible(Boolean.FALSE, new String[] { "confirm" });
				break;
			case "D":
				break;
			case "B":
			default:
				break;
			}
		}
		// Runs last so the round fields hold values from turnsMap even after the fieldset copy
		// above.
		setTurnsInfo(turnsMap);
	}
	
	/**
	 * 设置运行时的竞价
	 * 
	 * @param turnsMap
	 */
	private void setTurnsInfo(Map<String, Object> turnsMap) {
		this.getModel().setValue("entryid", turnsMap.get("entryid"));
		this.getModel().setValue("turns", turnsMap.get("turns"));
		this.getModel().setValue("vieturns", turnsMap.get("vieturns"));
		this.getModel().setValue("turnsopendate", turnsMap.get("turnsopendate"));
		this.getModel().setValue("turnsbidtime", turnsMap.get("turnsbidtime"));
		this.getModel().setValue("turnsbidstatus", turnsMap.get("turnsbidstatus"));
	}

	
}
