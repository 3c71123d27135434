/*
 * Checks and pushes sourcing contract entries to purchase price lists from the contract list. For
 * "topricelist", extension validators run with only a list flag; if none of them cancels the
 * event, the selected rows are wrapped as contract entries and handed, with the push arguments, to
 * the "SrcContractToPricelistBotp" extension handler while the operation is still pending. For
 * "pricelist", the selected contracts are loaded, the selected entries are kept, and the
 * "SrcContractToXKPricelistValidators" list runs; any message it leaves cancels the operation and
 * is shown to the user.
 */
package kd.scm.src.formplugin.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.srcbotp.SrcBotpUtils;

public class SrcContractToPricelistList extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);

        String operateKey = ((AbstractOperate) evt.getSource()).getOperateKey();
        switch (operateKey) {
            case "topricelist":
                //下推价目表前的扩展校验
                ExtPluginContext context = new ExtPluginContext();
                context.setBeforeDoOperationEventArgs(evt);
                context.setView(this.getView());
                // Unlike the pricelist path, these validators get only the list flag, not the
                // loaded contracts or entry ids.
                Map<Object, Object> paramMap = new HashMap<>(1);
                paramMap.put("isList", Boolean.TRUE);
                context.setParamMap(paramMap);
                List<IExtPluginHandler> handlers = ExtPluginFactory.getInstance().getExtPluginInstances("SrcContractToXHPriceListValidator");
                for (IExtPluginHandler handler : handlers) {
                    handler.process(context);
                }
                // Here failure is read from the event's cancel flag, not from a context message,
                // so a handler must cancel the event to stop the push.
                if (evt.isCancel()) {
                    return;
                }
                // The conversion runs inside the before-operation event, before the operation
                // itself executes.
                convertToPriceList(evt);
                break;
            case "pricelist":
                ListSelectedRowCollection selectCols = evt.getListSelectedData();
                Object[] entryPrimaryKeys= selectCols.getEntryPrimaryKeyValues();
                Object[] ids= selectCols.getPrimaryKeyValues();
                // Entry keys are normalised with String.valueOf so the match below works for any
                // boxed key type.
                Set<String> entryIdsSet=new HashSet<>(entryPrimaryKeys.length);
                for (Object entryId:entryPrimaryKeys) {
                    entryIdsSet.add(String.valueOf(entryId));
                }
                DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("src_contract");
                DynamicObject[] objs = BusinessDataServiceHelper.load(ids,contract.getDynamicObjectType());
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject obj : objs) {
                    // Only entries whose ids were selected in the list are collected.
                    DynamicObjectCollection cols = obj.getDynamicObjectCollection("entryentity");
                    for (DynamicObject col:cols) {
                        if (entryIdsSet.contains(String.valueOf(col.getPkValue()))) {
                            rows.add(col);
                        }
                    }
                }
                //下推价目表的校验
                executeValidator(evt,objs,rows,entryIdsSet,"SrcContractToXKPricelistValidators");
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing if the event is already cancelled. Otherwise all handlers run with one shared
     * context, and a non-empty message cancels the event and shows the message under a fixed
     * title.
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
            // Handlers read the list flag, the loaded contracts and the selected entry id strings
            // from these keys.
            paramMap.put("isList",Boolean.TRUE);
            paramMap.put("contractobjs",objs);
            paramMap.put("entryIdSet",entryIdsSet);
            //设置上下文参数集合
            context.setParamMap(paramMap);
            //遍历插件集合
            for (IExtPluginHandler handler:handlers) {
                handler.process(context);
            }
            if (null != context.getMessage() && context.getMessage().length() > 0) {
                beforeDoOperationEventArgs.setCancel(true);
                getView().showMessage(ResManager.loadKDString("下推价目表校验失败", "SrcContractToPricelistList_0", "scm-src-formplugin", new Object[0]),
                        context.getMessage().toString(), MessageTypes.Default);
                return;
            }
        }
    }

    /**
     * 下推价目表
     */
    private void convertToPriceList(BeforeDoOperationEventArgs evt) {
        // Each selected list row is copied into a new row that keeps its header and entry ids,
        // with the entry key set to "entryentity".
        ListSelectedRowCollection selectCols = evt.getListSelectedData();
        List<ListSelectedRow> selectedRowList = new ArrayList<>(selectCols.size());
        for (ListSelectedRow selectRow : selectCols) {
            ListSelectedRow row = new ListSelectedRow(1);
            row.setPrimaryKeyValue(selectRow.getPrimaryKeyValue());
            row.setEntryEntityKey("entryentity");
            row.setEntryPrimaryKeyValue(selectRow.getEntryPrimaryKeyValue());
            selectedRowList.add(row);
        }
        // The push goes from the contract bill to the purchase price list.
        PushArgs pushArgs = SrcBotpUtils.getPushArg(selectedRowList, "src_contract",
                "pm_purpricelist");

        // The push is done by the extension handler found under this name, not by this plugin.
        IExtPluginHandler handler = (IExtPluginHandler) ExtPluginFactory.getInstance().getExtPluginInstance("SrcContractToPricelistBotp");

        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        context.setPushArgs(pushArgs);
        // The handler gets the view and the push arguments only through the context.
        handler.process(context);
    }


}
