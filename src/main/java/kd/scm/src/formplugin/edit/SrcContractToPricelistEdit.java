/*
 * Pushes every entry of a purchase contract into an independent purchase price list for the
 * "topricelist" operation. Before the operation, each handler registered as
 * "SrcContractToXHPriceListValidator" may cancel it through the event arguments. After a
 * successful operation, push arguments from "src_contract" to "pm_purpricelist" are built and
 * passed to the "SrcContractToPricelistBotp" extension handler, which carries out the conversion.
 */
package kd.scm.src.formplugin.edit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.srcbotp.SrcBotpUtils;

/**
 * classDesc：采购合同标品下推独立价目表
 *
 */
public class SrcContractToPricelistEdit extends AbstractBillPlugIn {
    /**
     * 下推价目表前校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEvent) {
        super.beforeDoOperation(beforeDoOperationEvent);
        // 获取当前操作标识
        String key = ((AbstractOperate) beforeDoOperationEvent.getSource()).getOperateKey();
        switch (key) {
            case "topricelist": {
                // Each handler gets its own fresh context, so validators signal failure only by
                // cancelling the shared event arguments, not through a context message.
                List<IExtPluginHandler> handlers =
                        ExtPluginFactory.getInstance().getExtPluginInstances("SrcContractToXHPriceListValidator");
                for (IExtPluginHandler handler : handlers) {
                    ExtPluginContext context = new ExtPluginContext();
                    context.setBeforeDoOperationEventArgs(beforeDoOperationEvent);
                    context.setView(this.getView());
                    handler.process(context);
                }
                if (beforeDoOperationEvent.isCancel()) {
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 操作成功后下推价目表
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key) {
            case "topricelist": {
                if (!args.getOperationResult().isSuccess()) {
                    return;
                }
                convertToPriceList();
                break;
            }
            default:
                break;
        }
    }

    /**
     * 采购合同全部分录下推独立价目表
     */
    private void convertToPriceList() {
        // Unlike the order push, which uses only the selected entries, every entry of the contract
        // is included regardless of grid selection.
        DynamicObject sourceObj = this.getModel().getDataEntity(true);
        List<ListSelectedRow> selectedRowList = new ArrayList<ListSelectedRow>(1);
        DynamicObjectCollection cols = sourceObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject col : cols) {
            ListSelectedRow row = new ListSelectedRow(1);
            row.setPrimaryKeyValue(sourceObj.getPkValue());
            row.setEntryEntityKey("entryentity");
            row.setEntryPrimaryKeyValue(col.getPkValue());
            selectedRowList.add(row);
        }
        // Each row is keyed by the contract's primary key and the entry's primary key.
        PushArgs pushArgs = SrcBotpUtils.getPushArg(selectedRowList,
                "src_contract", "pm_purpricelist");
        IExtPluginHandler handler =
                (IExtPluginHandler) ExtPluginFactory.getInstance().getExtPluginInstance("SrcContractToPricelistBotp");
        ExtPluginContext context = new ExtPluginContext();
        context.setView(this.getView());
        context.setPushArgs(pushArgs);
        // The push arguments travel to the handler in the context; this method neither runs the
        // conversion nor shows its result itself.
        handler.process(context);
    }
}
