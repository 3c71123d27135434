/*
 * Controls how a purchase contract is pushed down into purchase orders from its bill form. Toolbar
 * buttons are hidden by integration config when data is bound. Before an operation runs,
 * extension-plugin validators are applied by operation key, and for "toorder" and "toeasorder" a
 * source marker is stored in the operation's parameters. After a successful operation that same
 * marker decides whether the conversion dialog is opened, while "toxhorder" pushes the selected
 * entries directly. Closing the "botpList" dialog is handed to a config-specific callback plugin.
 */
package kd.scm.src.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.botp.jobtask.BackgroundTaskManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.contract.SrcContractUtils;
import kd.scm.src.formplugin.ext.SrcContractToEasMaterialValidator;
import kd.scm.src.formplugin.ext.SrcContractToEasOrderCloseCallBack;
import kd.scm.src.formplugin.ext.SrcContractToOrderBotp;
import kd.scm.src.formplugin.ext.SrcContractToOrderCloseCallBack;
import kd.scm.src.formplugin.ext.SrcContractToOrderValidator;
import kd.scm.src.formplugin.ext.SrcContractToXhOrderValidator;

public class SrcContractToOrderEdit extends AbstractBillPlugIn {
    /**
     * Entity numbers used as the source and target of the contract-entry push; tarBill is also the
     * target when entries are pushed from purchase requisitions.
     */
    private String srcBill = "src_contract";
    private String tarBill = "pm_purorderbill";

    /**
     * Hides buttons instead of disabling them: the first three keys need the XK config and the
     * last four need the EAS config, so with neither config all seven are hidden.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (!ApiConfigUtil.hasXKScmConfig()) {
            this.getView().setVisible(false, "toorder");
            this.getView().setVisible(false, "pricelist");
            this.getView().setVisible(false, "generate");
        }
        if (!ApiConfigUtil.hasEASScmConfig()) {
            this.getView().setVisible(false, "toeasorder");
            this.getView().setVisible(false, "toeaspricelist");
            this.getView().setVisible(false, "toeascontract");
            this.getView().setVisible(false, "eas_generate");
        }
    }

    /**
     * 校验下推按钮
     *
     * @param args {@link BeforeDoOperationEventArgs}
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // key and operate come from the same event source, which must be an AbstractOperate or the
        // cast throws.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        final AbstractOperate operate = ((AbstractOperate) args.getSource());
        // True only when the sourcing type number equals "SYS002"; only the "toxhorder" validator
        // receives it.
        boolean isFAJB = "SYS002".equals(this.getModel().getDataEntity().getString("srctype.number"));
        SrcContractToOrderValidator validator;
        switch (key) {
            case "toorder": {
                validator = (SrcContractToOrderValidator) ExtPluginFactory.getInstance().getExtPluginInstance(SrcContractToOrderValidator.class.getSimpleName());
                // The validator returns a source marker, which is stored only when it equals "XK"
                // and the validator did not cancel; with no registered validator no marker is set,
                // and afterDoOperation then opens nothing.
                if (validator != null && "XK".equals(validator.validate(this.getView(), args)) && !args.isCancel()) {
                    operate.getParameter().put("src_source", "XK");
                }
                break;
            }
            case "toeasorder": {
                validator = (SrcContractToOrderValidator) ExtPluginFactory.getInstance().getExtPluginInstance(SrcContractToOrderValidator.class.getSimpleName());
                if (validator != null && "EAS".equals(validator.validate(this.getView(), args)) && !args.isCancel()) {
                    operate.getParameter().put("src_source", "EAS");
                }
                // 物料校验
                SrcContractToEasMaterialValidator materialValidator = (SrcContractToEasMaterialValidator) ExtPluginFactory.getInstance().getExtPluginInstance(SrcContractToEasMaterialValidator.class.getSimpleName());
                // The material check runs only if the order validator left the operation
                // uncancelled.
                if (!args.isCancel() && materialValidator != null) {
                    materialValidator.validate(this.getView(), args);
                }
                break;
            }
            case "toxhorder": {
                DynamicObjectCollection entryentity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                List<ListSelectedRow> selectedRowList = new ArrayList<>();
                DynamicObjectCollection rows = SrcContractUtils.getSelectRows(this.getView(), this.getModel(), entryentity, selectedRowList);
                SrcContractToXhOrderValidator xhValidator = (SrcContractToXhOrderValidator) ExtPluginFactory.getInstance().getExtPluginInstance(SrcContractToXhOrderValidator.class.getSimpleName());
                if (xhValidator != null) {
                    xhValidator.validate(this.getView(), args, rows, isFAJB);
                }
                // After the single validator, every handler registered under
                // "SrcContractToXhOrderValidators" runs against one shared context; any text they
                // leave in its message cancels the operation and is shown as a tip.
                if (!args.isCancel()) {
                    List<IExtPluginHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstances("SrcContractToXhOrderValidators");
                    ExtPluginContext context = new ExtPluginContext();
                    context.setBeforeDoOperationEventArgs(args);
                    context.setView(this.getView());
                    for (IExtPluginHandler handler : handlers) {
                        handler.process(context);
                    }
                    if (null != context.getMessage() && context.getMessage().length() > 0) {
                        args.setCancel(true);
                        this.getView().showTipNotification(context.getMessage().toString());
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 采购合同下推采购订单
     */
    private void pushXhOrder() {
        // Collects failed push results in the requisition branch; dealResult replaces them with
        // the successes when any exist.
        List<ConvertOperationResult> results = new ArrayList<>();
        DynamicObjectCollection entryentity = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObject entity = this.getView().getModel().getDataEntity(true);
        List<ListSelectedRow> selectedRowList = new ArrayList<>();
        DynamicObjectCollection rows = SrcContractUtils.getSelectRows(this.getView(), this.getModel(), entryentity, selectedRowList);
        ArrayList<Long> entryIdList = new ArrayList<>();
        // Entry ids restrict the source-info query to the selected entries of this contract only.
        for (DynamicObject row : rows) {
            long entryId = row.getLong("id");
            entryIdList.add(entryId);
        }
        PushArgs args = new PushArgs();
        args.setTargetEntityNumber(tarBill);
        // Pushes without a permission check, asks the conversion to take a data mutex on the
        // source, leaves target bills unsaved and builds a conversion report.
        args.setHasRight(false);
        args.addCustomParam("botp_requiredatamutex", String.valueOf(true));
        args.setAutoSave(false);
        args.setBuildConvReport(true);
        QFilter idFilter = new QFilter("id", "=", entity.getLong("id"));
        QFilter entryIdFilter = new QFilter("entryentity.id", "in", entryIdList);
        DynamicObjectCollection sourceInfo = SrcContractUtils.getSourceInfo(idFilter.and(entryIdFilter));
        // The branch is chosen from the first selected row alone: reqsource "2" makes purchase
        // requisitions the source, and the rows are grouped by key, each group pushed separately
        // with the property info stored under the same key.
        if (rows.size() != 0 && "2".equals(rows.get(0).getString("reqsource"))) {
            args.setSourceEntityNumber("pm_purapplybill");
            Map<String, Map<String, Object>> propertyMap = new HashMap<>();
            Map<String, List<ListSelectedRow>> rowsMap = SrcContractUtils.wrapRowsMapInfos(sourceInfo, propertyMap);
            Set<Map.Entry<String, List<ListSelectedRow>>> entries = rowsMap.entrySet();
            Iterator<Map.Entry<String, List<ListSelectedRow>>> iterator = entries.iterator();
            List<ConvertOperationResult> successResult = new ArrayList<>();
            while (iterator.hasNext()) {
                Map.Entry<String, List<ListSelectedRow>> next = iterator.next();
                List<ListSelectedRow> value = next.getValue();
                // Empty groups are skipped, so with no non-empty group dealResult receives two
                // empty lists.
                if (value != null && value.size() > 0) {
                    Map<String, Object> propertyInfos = propertyMap.get(next.getKey());
                    PushArgs pushArgs = SrcContractUtils.getPushArgs(propertyInfos, args);
                    pushArgs.setSelectedRows(value);
                    ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
                    if (result.isSuccess()) {
                        successResult.add(result);
                    } else {
                        results.add(result);
                    }
                }
            }
            dealResult(successResult, results, args);
        } else {
            // Each selected entry becomes a selected row keyed by this contract's primary key and
            // the entry's primary key.
            for (DynamicObject row : rows) {
                ListSelectedRow selectedRow = new ListSelectedRow();
                selectedRow.setPrimaryKeyValue(this.getModel().getDataEntity().getPkValue());
                selectedRow.setEntryEntityKey("entryentity");
                selectedRow.setEntryPrimaryKeyValue(row.getPkValue());
                selectedRowList.add(selectedRow);
            }
            PushArgs pushArg = SrcContractUtils.getPushArg(selectedRowList, this.srcBill, this.tarBill);
            // Up to 20000 rows are pushed synchronously. The shown view depends on cache page ids
            // plus target bill ids: exactly 1 opens that bill, more opens a list, and 0 or a
            // failure shows the report.
            if (selectedRowList.size() <= 20000) {
                ConvertOperationResult result = ConvertServiceHelper.push(pushArg);
                if (result.isSuccess() && (result.getCachePageIds().size() + result.getTargetBillIds().size()) != 0) {
                    if ((result.getCachePageIds().size() + result.getTargetBillIds().size()) == 1) {
                        Push.showTargetBill(this.getView(), pushArg, result, false);
                    } else {
                        Push.showMultiTargetBills(this.getView(), pushArg, result, false);
                    }
                } else {
                    Push.showReport(this.getView(), pushArg, result);
                }
            } else {
                // Larger pushes go to a background task with the report turned on.
                pushArg.setShowReport(true);
                pushAndSaveBackGround(pushArg);
            }
        }
    }

    /**
     * If any group succeeded, failures are dropped and only successes are merged; otherwise the
     * failures are merged. The first result is mutated in place as the accumulator, so the
     * caller's list entry changes too.
     */
    private void dealResult(List<ConvertOperationResult> successResult, List<ConvertOperationResult> results, PushArgs args) {
        if (successResult.size() > 0) {
            results.clear();
            results.addAll(successResult);
        }
        // Used as is when no group was pushed at all.
        ConvertOperationResult mergeResult = new ConvertOperationResult();
        if (results.size() > 0) {
            mergeResult = results.get(0);
            for (ConvertOperationResult result : results) {
                // Skips the accumulator itself so its own ids and reports are not added twice.
                if (mergeResult == result) {
                    continue;
                }
                mergeResult.setMessage(mergeResult.getMessage() + result.getMessage());
                // Success is the AND of all merged results, messages are concatenated, and the
                // finished time ends as that of the last result merged.
                mergeResult.setSuccess(mergeResult.isSuccess() && result.isSuccess());
                mergeResult.getCachePageIds().addAll(result.getCachePageIds());
                mergeResult.getCacheTargetObjStr().putAll(result.getCacheTargetObjStr());
                mergeResult.getTargetBillIds().addAll(result.getTargetBillIds());
                mergeResult.getDataMutexSrcBillIds().addAll(result.getDataMutexSrcBillIds());
                mergeResult.getBillReports().addAll(result.getBillReports());
                mergeResult.setFinishedTime(result.getFinishedTime());
            }
        }
        // Example: successes with 1 and 2 target bill ids merge to a total of 3, so the multi-bill
        // list opens; a single id opens that bill directly.
        if (mergeResult.isSuccess() && (mergeResult.getCachePageIds().size() + mergeResult.getTargetBillIds().size()) != 0) {
            if ((mergeResult.getCachePageIds().size() + mergeResult.getTargetBillIds().size()) == 1) {
                Push.showTargetBill(this.getView(), args, mergeResult, false);
            } else {
                Push.showMultiTargetBills(this.getView(), args, mergeResult, false);
            }
        } else {
            Push.showReport(this.getView(), args, mergeResult);
        }
    }

    /**
     * 操作成功后执行下推
     *
     * @param args 事件对象{@link AfterDoOperationEventArgs}
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Every branch acts only when the operation itself succeeded.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        final AbstractOperate operate = ((AbstractOperate) args.getSource());
        super.afterDoOperation(args);
        switch (key) {
            case "toorder":
            case "toeasorder": {
                if (!args.getOperationResult().isSuccess()) {
                    return;
                }
                // Reads the marker stored on the same operate object in beforeDoOperation; "EAS"
                // and "XK" both open the conversion dialog through the same extension plugin, and
                // any other value does nothing.
                String srcSource = (String) operate.getParameter().get("src_source");
                if ("EAS".equals(srcSource)) {
                    SrcContractToOrderBotp botp = (SrcContractToOrderBotp) ExtPluginFactory.getInstance().getExtPluginInstance(SrcContractToOrderBotp.class.getSimpleName());
                    if (botp != null) {
                        botp.openBotp(this, this.getView());
                    }
                } else if ("XK".equals(srcSource)) {
                    SrcContractToOrderBotp botp = (SrcContractToOrderBotp) ExtPluginFactory.getInstance().getExtPluginInstance(SrcContractToOrderBotp.class.getSimpleName());
                    if (botp != null) {
                        botp.openBotp(this, this.getView());
                    }
                }
                break;
            }
            case "toxhorder": {
                if (!args.getOperationResult().isSuccess()) {
                    return;
                }
                pushXhOrder();
                // Refreshes the entry grid after the push so the form shows the entries' current
                // state.
                this.getView().updateView("entryentity");
                break;
            }
            default:
                break;
        }
    }

    /**
     * 处理下推后的事情
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evet) {
        super.closedCallBack(evet);
        String actionId = evet.getActionId();
        // Only the "botpList" close is handled. When both configs exist the XK callback wins, and
        // the EAS callback runs only without the XK config.
        switch (actionId) {
            case "botpList": {
                if (ApiConfigUtil.hasXKScmConfig()) {
                    SrcContractToOrderCloseCallBack callBack = (SrcContractToOrderCloseCallBack) ExtPluginFactory.getInstance().getExtPluginInstance(SrcContractToOrderCloseCallBack.class.getSimpleName());
                    if (callBack != null) {
                        callBack.callBack(this, evet);
                    }
                } else if (ApiConfigUtil.hasEASScmConfig()) {
                    SrcContractToEasOrderCloseCallBack eascallBack = (SrcContractToEasOrderCloseCallBack) ExtPluginFactory.getInstance().getExtPluginInstance(SrcContractToEasOrderCloseCallBack.class.getSimpleName());
                    if (eascallBack != null) {
                        eascallBack.callBack(this, evet);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 后台任务-下推
     */
    private void pushAndSaveBackGround(PushArgs args) {
        // Dispatches the push arguments to a background task and returns at once; the user only
        // gets a tip that the push moved to the background.
        BackgroundTaskManager pushAndSaveJob = BackgroundTaskManager.newInstance(this.getView());
        pushAndSaveJob.dispatchBackgroundTask(args);
        this.getView().showTipNotification(ResManager.loadKDString("下推数量超过20000条, 已转后台执行。", "SrcContractToOrderEdit_0",
                "scm-src-formplugin", new Object[0]));
    }
}
