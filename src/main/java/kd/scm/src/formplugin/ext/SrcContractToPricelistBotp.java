/*
 * Pushes contracts to purchase price lists, then renames, saves, submits and audits the generated
 * price lists before showing them. Up to 20000 selected rows are converted in the foreground. A
 * failed conversion, or one that yields neither cache pages nor target bills, shows the push
 * report and stops. Each loaded pm_purpricelist gets its number copied into its name and is saved
 * before submit and audit run over the same ids. Above 20000 rows the push goes to a background
 * task with the report enabled, and no save, submit or audit is done here.
 */
package kd.scm.src.formplugin.ext;

import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.botp.jobtask.BackgroundTaskManager;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * @Description 合同下推采购价目表，下推成功后保存目标单并提交、审核
 */
public class SrcContractToPricelistBotp implements IExtPluginHandler {


	private static final long serialVersionUID = 1L;

	@Override
	public void process(ExtPluginContext extPluginContext) {
		IFormView view = extPluginContext.getView();
		PushArgs pushArgs = extPluginContext.getPushArgs();
		if (null == pushArgs || null == view) {
			return;
		}

		// Exactly 20000 rows still run in the foreground, while 20001 go to the background.
		if (pushArgs.getSelectedRows().size() <= 20000) {
			ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
			if (!result.isSuccess() || result.getCachePageIds().size() + result.getTargetBillIds().size() == 0) {
				Push.showReport(view, pushArgs, result);
				return;
			}
			// 目标单名称取编码，保存后提交并审核
			QFilter filter = new QFilter("id", "in", result.getTargetBillIds());
			DynamicObject[] targetObjs = BusinessDataServiceHelper.load("pm_purpricelist",
					"number,name,status", filter.toArray());
			for (DynamicObject targetObj : targetObjs) {
				targetObj.set("name", targetObj.getString("number"));
			}
			// The name has to be saved before submit, so that the submitted and audited bills
			// carry it.
			SaveServiceHelper.save(targetObjs);
			doSubmitThenAudit("pm_purpricelist", result.getTargetBillIds());
			// Cache pages and target bills are counted together: a total of 1 opens that single
			// bill, and any larger total opens the multi-bill view.
			if (result.getCachePageIds().size() + result.getTargetBillIds().size() == 1) {
				Push.showTargetBill(view, pushArgs, result, false);
			} else {
				Push.showMultiTargetBills(view, pushArgs, result, false);
			}
		} else {
			pushArgs.setShowReport(true);
			pushAndSaveBackGround(view, pushArgs);
		}

	}
	/**
	 * 大于20000后台执行任务
	 * 
	 * @param view
	 * @param args
	 */
	public void pushAndSaveBackGround(IFormView view, PushArgs args) {
		BackgroundTaskManager pushAndSaveJob = BackgroundTaskManager.newInstance(view);
		pushAndSaveJob.dispatchBackgroundTask(args);
		view.showTipNotification(ResManager.loadKDString("下推数量超过20000条，已转后台执行。",
				"SrcContractToPricelistBotp_1", "scm-src-formplugin", new Object[0]));
	}

	public void doSubmitThenAudit(String entityKey,Set<Object> billIds) {
		OperateOption operateOption = OperateOption.create();
		// The same option object, with strict checking off and the right flag on, is reused for
		// both submit and audit.
		operateOption.setVariableValue("isStrict", String.valueOf(false));
		operateOption.setVariableValue("ishasright", String.valueOf(true));
		OperationResult submitRet = OperationServiceHelper.executeOperate("submit", entityKey,
				billIds.toArray(), operateOption);
		// Audit runs only after a successful submit, and failures of either step are only logged,
		// so the caller gets no signal and the bills stay saved.
		if (!submitRet.isSuccess()) {
			BizLog.log("###doSubmitThenAudit submit ex:"
					+ ExceptionUtil.getErrorInfoDetails(submitRet.getAllErrorOrValidateInfo()));
		} else {
			OperationResult auditRet = OperationServiceHelper.executeOperate("audit", entityKey,
					billIds.toArray(), operateOption);
			if (!auditRet.isSuccess()) {
				BizLog.log("###doSubmitThenAudit audit ex:"
						+ ExceptionUtil.getErrorInfoDetails(auditRet.getAllErrorOrValidateInfo()));
			}
		}
	}

}
