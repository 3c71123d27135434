/*
 * Handles the list of negotiation rounds on a bidding scheme. Before binding it hands the literal
 * src_negotiatebill, this page id and the parent view to SrcAppCache.put, and after binding it
 * sets defaults through SrcNegotiateFacade. Before the add-negotiation operations and before save
 * and submit, it runs facade checks and cancels the operation with a message when a check fails.
 * After an add operation succeeds it creates the negotiation bill, then either shows the facade
 * message or opens the new bill. viewnegbill first requires a latest-round negotiation bill, then
 * opens it in edit mode in a new main tab.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcNegotiateUtil;
import kd.scm.src.formplugin.negotiate.SrcNegotiateFacade;

/**
 * 招标方案议价轮次列表编辑页面插件
 *
 */
public class SrcPurListNegEdit extends AbstractBillPlugIn {
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// This runs even when the parent view is null, whereas the later handlers return early
		// without a parent.
		SrcAppCache.put("src_negotiatebill",getView().getPageId(),getView().getParentView());
	}
	
	@Override
	public void afterBindData(EventObject evt) {
		super.afterBindData(evt);
		IFormView view = this.getView();
		IFormView parentView = view.getParentView();
		if (parentView == null) {
			return;
		}
		SrcNegotiateFacade.setDefaultValue(view, null);
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		IFormView view = this.getView();
		IFormView parentView = view.getParentView();
		// Without a parent view no check runs and the operation proceeds uncancelled.
		if (parentView == null) {
			return;
		}
		ExtPluginContext context = null;
		switch (operateKey) {
		case "addnegbill":
		case "createnegbill":
		case "autoaddnegbill":
			// Only autoaddnegbill runs prepareData first; if it fails, the break skips
			// addNegBillVerify, and otherwise all three keys go through that verify.
			if ("autoaddnegbill".equals(operateKey)) {// 允许自动创建议价直接新增议价
				context = SrcNegotiateFacade.prepareData(view, operateKey);
				if (!context.isSucced()) {
					view.showMessage(ResManager.loadKDString("添加议价失败", "SrcPurListNegEdit_14", "scm-src-formplugin"),
							context.getMessage().toString(), MessageTypes.Default);
					args.setCancel(true);
					break;
				}
			}
			context = SrcNegotiateFacade.addNegBillVerify(view, operateKey);
			if (!context.isSucced()) {
				view.showMessage(ResManager.loadKDString("添加议价失败", "SrcPurListNegEdit_14", "scm-src-formplugin"),
						context.getMessage().toString(), MessageTypes.Default);
				args.setCancel(true);
			}
			break;
		case "viewnegbill":
			viewNegBillVerify(args);
			break;
		case "save":
		case "submit":
			// Save and submit are cancelled with the facade's message when beforeSaveHandle fails.
			context = SrcNegotiateFacade.beforeSaveHandle(view, operateKey);
			if (!context.isSucced()) {
				view.showMessage(context.getMessage().toString());
				args.setCancel(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 查看议价单前校验
	 * @param args
	 */
	private void viewNegBillVerify(BeforeDoOperationEventArgs args) {
		// Cancels viewing when there is no latest-round bill; afterDoOperation fetches the bill
		// again rather than receiving it from here.
		DynamicObject negBill = SrcNegotiateUtil.getLastTurnsNegBill(getView());
		if (null == negBill) {
			getView().showMessage(
					ResManager.loadKDString("请先添加议价单。", "SrcPurListNegEdit_13", "scm-src-formplugin"));
			args.setCancel(true);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		switch (operateKey) {
		case "addnegbill":
		case "createnegbill":
		case "autoaddnegbill":
			// The bill is created only after the operation succeeds. addnegbill shows the facade
			// message, while createnegbill and autoaddnegbill open the new bill by the id in the
			// context.
			if (args.getOperationResult().isSuccess()) {
				ExtPluginContext context = SrcNegotiateFacade.addNegBill(this.getView(), operateKey);
				if (!("createnegbill".equals(operateKey) || "autoaddnegbill".equals(operateKey))) {
					this.getView().showMessage(context.getMessage().toString());
				}
				else {
					Object pkValue = context.getBillId();
					OpenFormUtil.openBillPage(this.getView(), "src_negotiatebill", pkValue,
							BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
				}

			}
			break;
		case "viewnegbill":
			if (args.getOperationResult().isSuccess()) {
				DynamicObject negBill = SrcNegotiateUtil.getLastTurnsNegBill(getView());
				// The bill is fetched again, and if none is found nothing is opened.
				if (Objects.nonNull(negBill)) {
					Object billId = negBill.getPkValue();
					OpenFormUtil.openBillPage(this.getView(), "src_negotiatebill", billId,
							BillOperationStatus.EDIT, ShowType.MainNewTabPage, null, null);
				}
			}
			break;
		default:
			break;
		}
	}

}
