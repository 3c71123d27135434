/*
 * Drives the edit form of a supplier qualification audit bill, whose primary key also serves as
 * the project id in every filter and page parameter here. Before data binds, setDefaultValue fills
 * blank fields while the bill is in save status, and then a helper decides whether supplier reply
 * is shown. Toolbar clicks either go through a confirm dialog to notify members or open the member
 * clarification list. Finished operations open the scoring assistant or analysis page with
 * basetype "4", refresh the form, or close it, and the confirm and page-close callbacks finish
 * those flows.
 */
package kd.scm.src.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.PdsBizNodeEnums;
import kd.scm.pds.common.enums.ProcessStatusEnums;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcClarifyUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.src.common.util.SrcAptitudeUtils;
import kd.scm.src.common.util.SrcBidAssessUtils;

/**
 * @description 供应商资质审查编辑插件
 */
public class SrcAptitudeAuditEdit extends AbstractBillPlugIn {
	public void beforeBindData(EventObject event) {
		super.beforeBindData(event);
		// Defaults are written first, so the supplier-reply helper receives the entity with any
		// values just filled in.
		setDefaultValue();
		SrcAptitudeUtils.showOrHideSupplierReply(this.getView(), this.getModel().getDataEntity());
	}

	/**
	 * Fills empty fields only while the bill is in save status, and records each write in
	 * isChanged so the model is marked dirty once at the end.
	 */
	private void setDefaultValue() {
		// A null status falls back to the SAVE value, so a new bill with no status still gets its
		// defaults.
		String billStatus = PdsCommonUtils.object2String(this.getModel().getValue("billstatus"), BillStatusEnum.SAVE.getVal());
		if (!BillStatusEnum.SAVE.getVal().equals(billStatus)) {
			return;
		}
		boolean isChanged = false;
		if (this.getModel().getValue("template") == null) {
			TemplateUtil.setDefaultTemplate(this.getModel(), PdsBizNodeEnums.APTITUDEAUDIT.getValue());
			isChanged = true;
		}
		// A null status got past the check above through the fallback, and here it is written
		// explicitly.
		if (StringUtils.isBlank(this.getModel().getValue("billstatus"))) {
			this.getModel().setValue("billstatus", BillStatusEnum.SAVE.getVal());
			isChanged = true;
		}
		if (StringUtils.isBlank(this.getModel().getValue("bizstatus"))) {
			this.getModel().setValue("bizstatus", ProcessStatusEnums.PROCESSING.getValue());
			isChanged = true;
		}
		// 判断是否为投标人资质校验
		if (SrcAptitudeUtils.isSupplierReplyAptitude(this.getModel().getDataEntity())) {
			// The bill's own primary key is matched against the task's project field.
			QFilter qfilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(
					this.getModel().getDataEntity()));
			// 投标人资质审核已经开始， 不能修改这个设置了
			if (QueryServiceHelper.exists("src_aptitudetask", qfilter.toArray())) {
				this.getView().setEnable(Boolean.valueOf(false),
						new String[] { "suppliertype", "aptitudetype",
								"aptitudedate" });
			} else {
				this.getView().setEnable(Boolean.valueOf(true),
						new String[] { "suppliertype", "aptitudetype",
								"aptitudedate" });
				if (this.getModel().getValue("suppliertype") == null) {
					String tendertype = PdsCommonUtils.object2String(this.getModel().getDataEntity().get(
							"tendertype"), "");
					// For example, tendertype "2" gives suppliertype "1", while any other value,
					// including an empty one, gives "2".
					if ("2".equals(tendertype)) {
						this.getModel().setValue("suppliertype", "1");
					} else {
						this.getModel().setValue("suppliertype", "2");
					}
					isChanged = true;
				}
				if (this.getModel().getValue("aptitudetype") == null) {
					this.getModel().setValue("aptitudetype", "1");
					isChanged = true;
				}
			}
		} else {
			//供应商开标或手工录入分数时，供应商类型固定为3且不可编辑
			long sourceFlowId = SrmCommonUtil.getPkValue( this.getModel().getDataEntity().getDynamicObject("srctype")) ;
			// Reads the ismanualscoretask flag from the pds_flowconfig record of this bill's
			// srctype flow, with false as the default.
			boolean isManualScoreTask = ExtParameterUtils.convertToBoolen( ExtParameterUtils.getExtParameterValueById("pds_flowconfig" ,sourceFlowId ,"ismanualscoretask", false , SrmCommonUtil.getPkValue(this.getModel().getDataEntity()))) ;
			// In this case suppliertype is forced to "3" on every bind, even over an existing
			// value, and the write always counts as a change.
			if ( PdsCommonUtils.isOpenBySupplier(this.getModel().getDataEntity()) || isManualScoreTask) {
				this.getModel().setValue("suppliertype", "3");
				this.getView().setEnable(Boolean.valueOf(false), new String[] { "suppliertype" });
				isChanged = true;
			} else {
				String tendertype = PdsCommonUtils.object2String(this.getModel().getDataEntity().get(
						"tendertype"), "");
				if (this.getModel().getValue("suppliertype") == null) {
					// Only tendertype "1" or "2" yields a default, with "1" giving "2" and "2"
					// giving "1"; any other tender type leaves suppliertype empty.
					if ("1".equals(tendertype)) {
						this.getModel().setValue("suppliertype", "2");
						isChanged = true;
					} else if ("2".equals(tendertype)) {
						this.getModel().setValue("suppliertype", "1");
						isChanged = true;
					}
				}
				// aptitudetype is defaulted to "1" only for those same two tender types.
				if ((this.getModel().getValue("aptitudetype") == null)
						&& (("1".equals(tendertype)) || ("2".equals(tendertype)))) {
					this.getModel().setValue("aptitudetype", "1");
					isChanged = true;
				}
			}
		}
		if (isChanged) {
			this.getModel().setDataChanged(true);
		}
	}

	private static String NOT_SHOW_MESSAGE = "notShowMessage";

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String key = evt.getItemKey();
		long billId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
		switch (key) {
		case "notify":
			this.getView()
					.showConfirm(
							ResManager.loadKDString("将通知相关人员进行利益关系澄清，是否继续？", "SrcAptitudeAuditEdit_0",
									"scm-src-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener("notify"));
			// Cancelling stops the item's own action, so the notification only runs later in
			// confirmCallBack under the "notify" id.
			evt.setCancel(true);
			break;
		// 打开成员澄清列表
		case "todotask":
			QFilter qFilter = new QFilter("project", "=", billId);
			OpenFormUtils.openListPage(this.getView(), "src_memberclarify", ShowType.MainNewTabPage, null,
					qFilter, null);
			break;
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		String opKey = ((AbstractOperate) evt.getSource()).getOperateKey();
		switch (opKey) {
		case "bidresult":
			SrcBidAssessUtils.openBidAssessResult(this.getView());
			break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String opKey = args.getOperateKey();
		OperationResult result = args.getOperationResult();
		long projectId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
		Map<String, Object> paramMap = new HashMap<>(4);
		// Both the assistant and the analysis pages receive basetype "4", plus the project id when
		// one is available.
		paramMap.put("basetype", "4");

		switch (opKey) {
		case "aptitudehelper":
			if (result.isSuccess()) {
				// An unsaved bill with no positive key opens the assistant page without a project.
				if (projectId > 0L) {
					paramMap.put("project", Long.valueOf(projectId));
				}
				// The "aptitudehelper" close callback makes closedCallBack refresh this form once
				// the assistant page closes.
				OpenFormUtils.openDynamicPage(this.getView(), "src_scoreassist", ShowType.MainNewTabPage, paramMap,
						new CloseCallBack(this, "aptitudehelper"));
			}
			break;
		case "aptitudeanalyse":
			if (result.isSuccess()) {
				if (projectId > 0L) {
					// The analysis list takes a set of project ids; here it holds just this bill's
					// id.
					paramMap.put("projectids", PdsCommonUtils.buildSet(new Long[] { Long.valueOf(projectId) }));
					OpenFormUtils.openListPage(this.getView(), "src_scoreanalyse", ShowType.MainNewTabPage,
							paramMap, null, null);
				} else {
					OpenFormUtils.openListPage(this.getView(), "src_scoreanalyse", ShowType.MainNewTabPage,
							paramMap, null, null);
				}
			}
			break;
		case "recalculate":
			// Refreshes whether or not the recalculation succeeded.
			this.getView().invokeOperation("refresh");
			break;
		case "exit":
			// The parent view is refreshed before this view closes.
			PdsCommonUtils.refreshParentView(this.getView());
			this.getView().close();
			break;
		}
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
		case "aptitudehelper":
			// Reloads the bill after the scoring assistant closes, so its results appear here.
			this.getView().invokeOperation("refresh");
			break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String key = evt.getCallBackId();
		switch (key) {
		case "notify":
			// Anything other than Yes, and a bill with key 0, stop here without notifying anyone.
			if (evt.getResult() != MessageBoxResult.Yes) {
				return;
			}
			long projectId = PdsCommonUtils.object2Long(this.getModel().getDataEntity().getPkValue());
			if (projectId == 0L) {
				return;
			}
			Map<String, Object> notifyMap = SrcClarifyUtils.notifyAllMember(this.getView(), projectId,
					"src_project_man");
			// notifyAllMember reports through a map: "succed" picks a success notification plus
			// refresh or a tip, and "message" supplies the text.
			if ((boolean) notifyMap.get("succed")) {
				this.getView().showSuccessNotification(notifyMap.get("message").toString());
				this.getView().invokeOperation("refresh");
			} else {
				this.getView().showTipNotification(notifyMap.get("message").toString());
			}
		}

	}

}
