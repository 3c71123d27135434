/*
 * Fills in the bidding-scheme edit form before it is bound, opens a template-setting dialog and
 * refreshes when it returns, and keeps related pages in step. After audit, unaudit, submit or
 * unsubmit succeed, the parent src_project view is refreshed. A change to isadd is copied into two
 * child pages, which are found through SrcAppCache ids keyed by this page id. The template dialog
 * is opened with callback id tplsettingAction, and closedCallBack must match that same id to
 * refresh the form.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.formplugin.edit.PdsBillCompTplEdit;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcBidCompTplUtil;
import kd.scm.src.common.util.SrcProjectUtil;

/**
 * 招标方案编辑页面插件
 */
public class SrcPurListEdit extends PdsBillCompTplEdit {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 隐藏bar_view
		IFormView view = this.getView();
		view.setVisible(false, "bar_view");

		// sourcetype may be null and is passed to SrcProjectUtil unchanged.
		DynamicObject sourcetype = getModel().getDataEntity().getDynamicObject("sourcetype");
		SrcProjectUtil.setSupplierVisible(sourcetype, this.getView());
		initData();
	}

	/**
	 * 初始化页面数据
	 */
	private void initData() {
		IDataModel model = this.getModel();
		DynamicObject obj = model.getDataEntity();
		// A managetype of "2" clears both supplier flags and "1" clears only issourcesupplier; any
		// other value, including null, keeps the flags as loaded.
		String manageType = obj.getString("managetype");
		if ("2".equals(manageType)) {
			model.setValue("isitemsupplier", Boolean.FALSE);
			model.setValue("issourcesupplier", Boolean.FALSE);
		}
		else if ("1".equals(manageType)) {
			model.setValue("issourcesupplier", Boolean.FALSE);
		}

		//设置招标机构
		if (null == model.getValue("tenderside")) {
			model.setValue("tenderside", this.getModel().getValue("org"));
		}

		// Creator and createtime are stamped together, and only when creator is empty, so
		// reopening a saved bill keeps its original creator.
		if (null == model.getValue("creator")) {
			model.setValue("creator", RequestContext.get().getCurrUserId());
			model.setValue("createtime", TimeServiceHelper.now());
		}
		// The defaults written above would otherwise leave the model flagged as changed even
		// though the user edited nothing.
		model.setDataChanged(false);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		// Department and group are read before the switch; a null one is sent to the dialog as 0L
		// rather than null.
		DynamicObject purdept = this.getModel().getDataEntity().getDynamicObject("purdept");
		DynamicObject purgroup = this.getModel().getDataEntity().getDynamicObject("purgroup");
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case "bar_tplsetting":
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("billid", this.getModel().getDataEntity().getPkValue());
				param.put("entitykey", this.getView().getEntityId());
				param.put("purdept", purdept == null ? 0L : purdept.getPkValue());
				param.put("purgroup", purgroup == null ? 0L:purgroup.getPkValue());
				// The action id here must equal the tplsettingAction case in closedCallBack, or
				// closing the dialog will not refresh this form.
				OpenFormUtils.openDynamicPage(this.getView(), "pds_tplset", ShowType.Modal, param,
						new CloseCallBack(this.getPluginName(), "tplsettingAction"));
				break;
			default:
				break;
		}

	}

	/**
	 * 操作之后插件事件
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		DynamicObject obj = this.getModel().getDataEntity(true);
		DynamicObject node = SrcBidCompTplUtil.getCurrNode(obj, "src_purlist", false);
		// Stops when getCurrNode finds nothing although hasNode reports a src_purlist node; when
		// the bill has no such node at all, handling continues.
		if (null == node && SrcBidCompTplUtil.hasNode(obj, "src_purlist")) {
			return;
		}

		String opKey = afterDoOperationEventArgs.getOperateKey();
		// When isNeedAudit holds, only unaudit_cfm gets past this point and every other operation
		// key returns.
		boolean isNeedAudit = SrcBidCompTplUtil.isNeedAudit(obj);
		if (isNeedAudit && !"unaudit_cfm".equals(opKey)) {
			return;
		}

		OperationResult result = afterDoOperationEventArgs.getOperationResult();
		switch (opKey) {
			case "audit":
				// A null result counts as failure in every case, so nothing is refreshed.
				if (null != result && result.isSuccess()) {
					// The parent is refreshed before this view closes, while getParentView is
					// still reachable from it.
					refreshProject();
					this.getView().close();
				}
				break;
			case "unaudit":
			case "submit":
			case "unsubmit":
				if (null != result && result.isSuccess()) {
					refreshProject();
				}
				break;
			case "unaudit_cfm":
				if (null != result && result.isSuccess()) {
					// Invoking unaudit re-enters afterDoOperation with key unaudit, which returns
					// early when isNeedAudit holds and otherwise refreshes the parent a second
					// time.
					this.getView().invokeOperation("unaudit");
					refreshProject();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 刷新表单
	 */
	private void refreshProject() {
		IFormView parentview = this.getView().getParentView();
		// Without a parent view, or with a parent that is not src_project, nothing is refreshed.
		if (parentview == null) {
			return;
		}
		String entityId = parentview.getEntityId();
		if ("src_project".equals(entityId)) {
			// 刷新项目单
			parentview.invokeOperation("refresh");
			// 查找所在的视图,视图发送本地动作,刷新视图
			this.getView().sendFormAction(parentview);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String fieldkey = e.getProperty().getName();
		switch (fieldkey) {
			case "isadd":
				addentry();
				break;
			default:
				break;
		}

	}

	/**
	 * 将isadd的值同步到两个采购清单子页面
	 */
	public void addentry() {
		// Each child page id is cached under a fixed prefix plus this page id, so every open
		// scheme finds only its own children; a child not found is skipped.
		String purlist1Id = SrcAppCache.get("src_purlist_stand" + getView().getPageId(), String.class, getView());
		String purlist2Id = SrcAppCache.get("src_purlist02" + getView().getPageId(), String.class, getView());
		IFormView purlist1page = this.getView().getView(purlist1Id);
		IFormView purlist2page = this.getView().getView(purlist2Id);
		if (null != purlist1page) {
			purlist1page.getModel().setValue("isadd", this.getModel().getValue("isadd"));
			// The value is first set on the child model, then sendFormAction pushes the child's
			// change out.
			this.getView().sendFormAction(purlist1page);
		}
		if (null != purlist2page) {
			purlist2page.getModel().setValue("isadd", this.getModel().getValue("isadd"));
			this.getView().sendFormAction(purlist2page);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
			case "tplsettingAction":
				Object returnData = closedCallBackEvent.getReturnData();
				// Any non-null return data triggers a refresh; closing the dialog without
				// returning data leaves the form as it is.
				if (returnData != null) {
					this.getView().invokeOperation("refresh");
				}
				break;
			default:
				break;
		}
	}
}
