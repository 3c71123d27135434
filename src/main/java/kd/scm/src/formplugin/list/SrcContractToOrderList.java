/*
 * Checks selected sourcing contract entries and then pushes them to purchase orders. Before the
 * "toxhorder" or "toorder" operation runs, beforeDoOperation loads the selected contracts, keeps
 * only the selected entry rows and runs validators; a validator message cancels the operation.
 * After a successful "toxhorder", pushXhOrder rebuilds the selection from the view and pushes it,
 * either in groups from purchase requests or straight from contract entries, and shows the result.
 * After a successful "toorder", SrcContractToXkOrderBotp takes over; closedCallBack handles the
 * "botpList" action id. Both toorder steps first put "isList" = "1" into the page cache.
 */
package kd.scm.src.formplugin.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.botp.jobtask.BackgroundTaskManager;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.ListSelectUtils;
import kd.scm.src.common.contract.SrcContractUtils;
import kd.scm.src.formplugin.ext.SrcContractToXhOrderValidator;
import kd.scm.src.formplugin.ext.SrcContractToXkOrderBotp;
import kd.scm.src.formplugin.ext.SrcContractToXkOrderCloseCallBack;

public class SrcContractToOrderList  extends AbstractListPlugin {
    //定义源单标识
    private String srcBill = "src_contract";
    //定义目标单据标识
    private String tarBill = "pm_purorderbill";

    @Override
    //操作前事件
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        //获取当前操作的按钮
        AbstractOperate operate = (AbstractOperate) beforeDoOperationEventArgs.getSource();
        //获取当前操作的按钮标识
        String key = operate.getOperateKey();
        // Both operation keys reach toOrder, which reads the key again to pick its validator set.
        // Any other operation is left alone.
        switch (key) {
            //当前操作的按钮标识为toxhorder
            case "toxhorder":
            //当前操作的按钮标识为toorder
            case "toorder":
                //下推订单
                toOrder(beforeDoOperationEventArgs);
                break;
            default:
                break;
        }
    }

    /**
     * 下推订单校验
     * @param beforeDoOperationEventArgs BeforeDoOperationEventArgs
     */
    private void toOrder(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        //获取当前操作选择的行
        ListSelectedRowCollection selectCols = beforeDoOperationEventArgs.getListSelectedData();
        //获取当前操作选择的分录id
        Object[] entryPrimaryKeys = selectCols.getEntryPrimaryKeyValues();
        //获取当前操作选择的主键id
        Object[] ids = selectCols.getPrimaryKeyValues();
        //定义分录id集合
        Set<String> entryIdsSet = new HashSet<>(entryPrimaryKeys.length);
        // Both sides of the match are converted with String.valueOf, so an entry matches whatever
        // boxed type its key arrives as.
        for (Object entryId:entryPrimaryKeys) {
            entryIdsSet.add(String.valueOf(entryId));
        }
        //获取合同动态对象
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("src_contract");
        //获取当前操作的对象数组
        DynamicObject[] objs = BusinessDataServiceHelper.load(ids,contract.getDynamicObjectType());
        //定义存放分录对象
        DynamicObjectCollection rows = new DynamicObjectCollection();
        //遍历当前操作的对象数组
        for (DynamicObject obj : objs) {
            // Only selected entries are kept. For example, a contract with three entries of which
            // one is selected adds one row.
            DynamicObjectCollection cols = obj.getDynamicObjectCollection("entryentity");
            for (DynamicObject col:cols) {
                if (entryIdsSet.contains(String.valueOf(col.getPkValue()))) {
                    rows.add(col);
                }
            }
        }
        //获取当前操作的按钮
        AbstractOperate operate = (AbstractOperate) beforeDoOperationEventArgs.getSource();
        //获取当前操作的按钮标识
        String key = operate.getOperateKey();
        //根据标识，分别执行对应的下推校验
        switch(key) {
            //当标识为toxhorder时执行toxhorder下推订单的校验
            case "toxhorder":
                // The toxhorder check runs the single custom validator first and then the
                // extension validator list.
                toXHOrder(beforeDoOperationEventArgs, objs, rows, entryIdsSet);
                break;
            //当标识为toorder时执行下推采购订单的校验
            case "toorder":
                toXKOrder(beforeDoOperationEventArgs, objs, rows, entryIdsSet);
                break;
            default:
                break;
        }
    }

    /**
     * toxhorder下推订单的校验
     * @param beforeDoOperationEventArgs  BeforeDoOperationEventArgs
     */
    private void toXHOrder(BeforeDoOperationEventArgs beforeDoOperationEventArgs,DynamicObject[] objs,
                           DynamicObjectCollection rows,Set<String> entryIdsSet) {
        //获取自定义插件
        SrcContractToXhOrderValidator xhValidator = (SrcContractToXhOrderValidator) ExtPluginFactory.getInstance()
                .getExtPluginInstance(SrcContractToXhOrderValidator.class.getSimpleName());
        // No validator is registered when the factory returns null; then only the extension list
        // runs. If this validator cancels the event, executeValidator does nothing.
        if (xhValidator != null) {
            xhValidator.validate(getView(), beforeDoOperationEventArgs, rows, false);
        }
        //执行扩展校验
        executeValidator(beforeDoOperationEventArgs, objs, rows, entryIdsSet, "SrcContractToXhOrderValidators");
    }

    /**
     * Only the extension list "SrcContractToXKOrderValidators" checks the toorder path.
     */
    private void toXKOrder(BeforeDoOperationEventArgs beforeDoOperationEventArgs,DynamicObject[] objs,
                           DynamicObjectCollection rows,Set<String> entryIdsSet) {
        executeValidator(beforeDoOperationEventArgs,objs,rows,entryIdsSet,"SrcContractToXKOrderValidators");
    }

    /**
     * 执行校验方法
     * @param beforeDoOperationEventArgs BeforeDoOperationEventArgs
     */
    private void executeValidator(BeforeDoOperationEventArgs beforeDoOperationEventArgs,DynamicObject[] objs,
                                  DynamicObjectCollection rows,Set<String> entryIdsSet,String validatorNumber) {
        //判断是否取消
        if(!beforeDoOperationEventArgs.isCancel()) {
            //获取当前插件的所有实例
            List<IExtPluginHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstances(validatorNumber);
            //创建上下文对象
            ExtPluginContext context = new ExtPluginContext();
            //设置上下文插件事件参数
            context.setBeforeDoOperationEventArgs(beforeDoOperationEventArgs);
            //设置上下文view对象
            context.setView(getView());
            //定义参数集合
            Map<Object,Object> paramMap = new HashMap<>(1);
            // Handlers read these keys: a list flag, the loaded contracts and the selected entry
            // ids as strings.
            paramMap.put("isList",Boolean.TRUE);
            paramMap.put("contractobjs",objs);
            paramMap.put("entryIdSet",entryIdsSet);
            //设置上下文参数集合
            context.setParamMap(paramMap);
            //遍历插件集合
            for (IExtPluginHandler handler:handlers) {
                // All handlers share one context, so a message left by any of them is seen by the
                // check below.
                handler.process(context);
            }
            // A null or empty message lets the operation go on. Any text cancels it and shows the
            // text under a fixed title.
            if (null != context.getMessage() && context.getMessage().length() > 0) {
                beforeDoOperationEventArgs.setCancel(true);
                getView().showMessage(ResManager.loadKDString("下推订单校验失败", "SrcContractToOrderList_0", "scm-src-formplugin", new Object[0]),
                        context.getMessage().toString(), MessageTypes.Default);
                return;
            }
        }
    }

    /**
     * The operate key is read from the source before the base handler runs.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperation) {
        //获取当前操作
        AbstractOperate operate = (AbstractOperate) afterDoOperation.getSource();
        //获取当前操作按钮标识
        String key = operate.getOperateKey();
        super.afterDoOperation(afterDoOperation);
        switch(key) {
            case "toxhorder":
                // Only a successful operation goes on to the push.
                if (!afterDoOperation.getOperationResult().isSuccess()) {
                    return;
                }
                pushXhOrder(afterDoOperation);
                break;
            case "toorder":
                if (!afterDoOperation.getOperationResult().isSuccess()) {
                    return;
                }
                //缓存参数
                getPageCache().put("isList","1");
                // For toorder, the push is handed to SrcContractToXkOrderBotp, which receives this
                // plugin and the view.
                SrcContractToXkOrderBotp botp = new SrcContractToXkOrderBotp();
                botp.openBotp(this, getView());
                break;
            default:
                break;
        }
    }

    /**
     * Only the "botpList" action id is handled. Any other closed dialog is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evet) {
        super.closedCallBack(evet);

        String actionId = evet.getActionId();
        switch(actionId) {
            case "botpList":
                //校验是否有采购配置
                boolean hasXKScmConfig = ApiConfigUtil.hasXKScmConfig();
                // The callback runs only when ApiConfigUtil.hasXKScmConfig() returns true.
                // Otherwise the close has no effect.
                if(hasXKScmConfig) {
                    SrcContractToXkOrderCloseCallBack callBack = new SrcContractToXkOrderCloseCallBack();
                    getPageCache().put("isList","1");
                    callBack.callBack(getView(),evet);
                }
                break;
            default:
                break;
        }
    }

    /**
     *  toxhorder下推订单
     */
    private void pushXhOrder(AfterDoOperationEventArgs args) {
        // Failed grouped pushes gather in results. The direct path builds its own selected rows.
        List<ConvertOperationResult> results = new ArrayList<>();
        List<ListSelectedRow> selectedRowList = new ArrayList<>();
        // These base arguments are used only by the purchase request path: getPushArgs derives
        // each group's arguments from them, and dealResult shows results with them.
        PushArgs pushArgs = new PushArgs();
        //设置目标单据标识
        pushArgs.setTargetEntityNumber(tarBill);
        pushArgs.setHasRight(false);
        pushArgs.addCustomParam("botp_requiredatamutex", String.valueOf(true));
        pushArgs.setAutoSave(false);
        pushArgs.setBuildConvReport(true);
        //获取当前选择的主键id集合
        Set<Long> idsSet = ListSelectUtils.getListSelectPrimaryKeys(getView());
        Set<Long> entryIdsSet = ListSelectUtils.getListSelectEntryPrimaryKeys(getView());
        //获取合同动态对象
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("src_contract");
        //获取当前选择的对象数组
        DynamicObject[] objs = BusinessDataServiceHelper.load(idsSet.toArray(new Object[0]),contract.getDynamicObjectType());
        //定义存放分录对象
        DynamicObjectCollection rows = new DynamicObjectCollection();
        //遍历当前操作的对象数组
        for (DynamicObject obj : objs) {
            DynamicObjectCollection cols = obj.getDynamicObjectCollection("entryentity");
            for (DynamicObject col:cols) {
                // Entry ids are Longs here, so the entry's "id" is matched directly without string
                // conversion.
                if (entryIdsSet.contains(col.getLong("id"))) {
                    rows.add(col);
                }
            }
        }

        //查询来源信息
        QFilter idFilter = new QFilter("id", "in", idsSet);
        // Source info is limited to both the selected headers and the selected entries.
        QFilter entryIdFilter = new QFilter("entryentity.id", "in", entryIdsSet);
        DynamicObjectCollection sourceInfo = SrcContractUtils.getSourceInfo(idFilter.and(entryIdFilter));
        // The path depends only on the first selected row's "reqsource". With no rows the else
        // branch runs and pushes an empty selection.
        if (rows.size() != 0 && "2".equals(rows.get(0).getString("reqsource"))) {
            // For request-sourced entries the push starts from the purchase request bill instead
            // of the contract.
            pushArgs.setSourceEntityNumber("pm_purapplybill");
            Map<String, Map<String, Object>> propertyMap = new HashMap<>();
            // The empty propertyMap is filled alongside rowsMap under the same keys; it is read
            // per group below.
            Map<String, List<ListSelectedRow>> rowsMap = SrcContractUtils.wrapRowsMapInfos(sourceInfo, propertyMap);
            Set<Map.Entry<String, List<ListSelectedRow>>> entries = rowsMap.entrySet();
            Iterator<Map.Entry<String, List<ListSelectedRow>>> iterator = entries.iterator();
            List<ConvertOperationResult> successResult = new ArrayList<>();
            while (iterator.hasNext()) {
                Map.Entry<String, List<ListSelectedRow>> next = iterator.next();
                List<ListSelectedRow> value = next.getValue();
                // Null or empty groups are skipped, so they produce no push.
                if (value != null && value.size() > 0) {
                    Map<String, Object> propertyInfos = propertyMap.get(next.getKey());
                    // Each group gets its own arguments, built from that group's properties and
                    // the shared base.
                    PushArgs groupPushArgs = SrcContractUtils.getPushArgs(propertyInfos, pushArgs);
                    groupPushArgs.setSelectedRows(value);
                    ConvertOperationResult result = ConvertServiceHelper.push(groupPushArgs);
                    // Successes and failures are kept apart because dealResult shows the failures
                    // only when nothing succeeded.
                    if (result.isSuccess()) {
                        successResult.add(result);
                    } else {
                        results.add(result);
                    }
                }
            }
            dealResult(successResult, results, pushArgs);
        } else {
            // Each selected contract entry becomes one selected row keyed by its contract id and
            // entry id under "entryentity".
            for (DynamicObject row : rows) {
                ListSelectedRow selectedRow = new ListSelectedRow();
                // The selected row's primary key is the contract that holds the entry.
                selectedRow.setPrimaryKeyValue(((DynamicObject) row.getParent()).getPkValue());
                selectedRow.setEntryEntityKey("entryentity");
                selectedRow.setEntryPrimaryKeyValue(row.getPkValue());
                selectedRowList.add(selectedRow);
            }
            PushArgs pushArg = SrcContractUtils.getPushArg(selectedRowList, srcBill, tarBill);
            // Up to 20000 rows are pushed in the foreground. For example, 20000 rows push here,
            // while 20001 go to a background task.
            if (selectedRowList.size() <= 20000) {
                ConvertOperationResult result = ConvertServiceHelper.push(pushArg);
                // A failed push, or one with no cached pages and no target bills, shows the
                // conversion report. Otherwise one target opens directly and several open as a
                // list, for example 0 pages plus 2 bill ids.
                if (!result.isSuccess() || (result.getCachePageIds().size() + result.getTargetBillIds().size() == 0)) {
                    Push.showReport(getView(), pushArg, result);
                } else {
                    if ((result.getCachePageIds().size() + result.getTargetBillIds().size()) == 1) {
                        Push.showTargetBill(getView(), pushArg, result, false);
                    } else {
                        Push.showMultiTargetBills(this.getView(), pushArg, result, false);
                    }
                }
            } else {
                // The background run is told to show the report, because the user gets no result
                // on this page.
                pushArg.setShowReport(true);
                pushAndSaveBackGround(pushArg);
            }
        }
    }

    /**
     * Merges the grouped push results into one and shows it. If any group succeeded, the failures
     * are dropped and only the successes are merged; if none succeeded, the failures are merged.
     */
    private void dealResult(List<ConvertOperationResult> successResult, List<ConvertOperationResult> results,
                            PushArgs args) {
        if (successResult.size() > 0) {
            results.clear();
            results.addAll(successResult);
        }
        // With no results at all, this new empty result is what gets shown.
        ConvertOperationResult mergeResult = new ConvertOperationResult();
        if (results.size() > 0) {
            // The first result is the accumulator and is changed in place. Messages are joined,
            // success is ANDed, ids, cache objects and reports are appended, and the finish time
            // comes from the last result.
            mergeResult = results.get(0);
            for (ConvertOperationResult result : results) {
                // The identity check keeps the accumulator from being merged into itself.
                if (mergeResult == result) {
                    continue;
                }
                mergeResult.setMessage(mergeResult.getMessage() + result.getMessage());
                mergeResult.setSuccess(mergeResult.isSuccess() && result.isSuccess());
                mergeResult.getCachePageIds().addAll(result.getCachePageIds());
                mergeResult.getCacheTargetObjStr().putAll(result.getCacheTargetObjStr());
                mergeResult.getTargetBillIds().addAll(result.getTargetBillIds());
                mergeResult.getDataMutexSrcBillIds().addAll(result.getDataMutexSrcBillIds());
                mergeResult.getBillReports().addAll(result.getBillReports());
                mergeResult.setFinishedTime(result.getFinishedTime());
            }
        }
        // Uses the same display rule as the single push: report on failure or on an empty result,
        // one target opened directly, several as a list.
        if (!mergeResult.isSuccess() || (mergeResult.getCachePageIds().size() + mergeResult.getTargetBillIds().size() == 0)) {
            Push.showReport(getView(), args, mergeResult);
        } else {
            if ((mergeResult.getCachePageIds().size() + mergeResult.getTargetBillIds().size()) == 1) {
                Push.showTargetBill(this.getView(), args, mergeResult, false);
            } else {
                Push.showMultiTargetBills(this.getView(), args, mergeResult, false);
            }
        }
    }

    /**
     * The push is dispatched as a background job on this view, and the user gets a tip that the
     * 20000 limit was passed.
     */
    private void pushAndSaveBackGround(final PushArgs args) {
        BackgroundTaskManager pushAndSaveJob = BackgroundTaskManager.newInstance(this.getView());
        pushAndSaveJob.dispatchBackgroundTask(args);
            getView().showTipNotification(ResManager.loadKDString("下推数量超过20000条, 已转后台执行。", "SrcContractToOrderList_1", "scm-src-formplugin", new Object[0]));
    }

}
