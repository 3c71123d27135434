/*
 * Runs two outbound contract operations through extension plugins looked up by class simple name.
 * Before toeascontract it checks material purchase info and runs a validator, which may mark the
 * operation with src_source "EAS". After the operation, a marked and successful run opens the botp
 * page, and the botpList close callback is handed to a third plugin. Before push, every handler
 * registered as SrcContractToXHContractValidator writes into one shared context, and any collected
 * message cancels the operation.
 */
package kd.scm.src.formplugin.edit;

import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.src.common.contract.SrcContractUtils;
import kd.scm.src.formplugin.ext.SrcContractToContractBotp;
import kd.scm.src.formplugin.ext.SrcContractToContractValidator;
import kd.scm.src.formplugin.ext.SrcContractToEasContractCloseCallBack;

public class SrcContractToContractEdit extends AbstractBillPlugIn {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEvent) {

        super.beforeDoOperation(beforeDoOperationEvent);
        String key = ((AbstractOperate) beforeDoOperationEvent.getSource()).getOperateKey();
        switch (key) {
            case "toeascontract":
                SrcContractUtils.isExistsMaterialPurchaseInfoByEntryIds(getModel(), getView(), beforeDoOperationEvent);
                // The material check may cancel the event itself; returning here keeps the
                // validator from running on an operation already rejected.
                if (beforeDoOperationEvent.isCancel()) {
                    return;
                }
                SrcContractToContractValidator validator =
                        (SrcContractToContractValidator) ExtPluginFactory.getInstance().getExtPluginInstance(
                                SrcContractToContractValidator.class.getSimpleName());
                // A missing validator instance is skipped, so the operation continues without
                // validation and without the EAS marker.
                if (validator != null) {
                    String source = validator.validate(this.getView(), beforeDoOperationEvent);
                    // The marker is set only when the validator returns "EAS" and leaves the event
                    // uncancelled. afterDoOperation reads it back from this same operation's
                    // parameters.
                    if ("EAS".equals(source) && !beforeDoOperationEvent.isCancel()) {
                        ((AbstractOperate) beforeDoOperationEvent.getSource()).getParameter().put("src_source", "EAS");
                    }
                }
                break;
            case "push":
                // 推送前执行扩展校验，有错误信息则取消操作
                ExtPluginContext context = new ExtPluginContext();
                context.setBeforeDoOperationEventArgs(beforeDoOperationEvent);
                context.setView(this.getView());
                List<IExtPluginHandler> handlers =
                        ExtPluginFactory.getInstance().getExtPluginInstances("SrcContractToXHContractValidator");
                // All handlers run, even after one has added a message, so their messages add up
                // in the shared context.
                for (IExtPluginHandler handler : handlers) {
                    handler.process(context);
                }
                // A null or empty message means no handler objected; otherwise the collected text
                // is shown and the push is cancelled.
                if (null != context.getMessage() && context.getMessage().length() > 0) {
                    beforeDoOperationEvent.setCancel(true);
                    this.getView().showTipNotification(context.getMessage().toString());
                    return;
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key) {
            case "toeascontract":
                // Nothing opens after a failed operation or when the EAS marker was not set
                // beforehand.
                if (!args.getOperationResult().isSuccess()) {
                    return;
                }
                String source = (String) ((AbstractOperate) args.getSource()).getParameter().get("src_source");
                if (!"EAS".equals(source)) {
                    return;
                }
                SrcContractToContractBotp botp = (SrcContractToContractBotp) ExtPluginFactory.getInstance()
                        .getExtPluginInstance(SrcContractToContractBotp.class.getSimpleName());
                if (botp != null) {
                    // A missing botp plugin is skipped, so a successful EAS transfer then opens
                    // nothing.
                    botp.openBotp(this, this.getView());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evet) {
        super.closedCallBack(evet);
        // Only the "botpList" action id is handled: the close event goes to the callback plugin
        // together with this form plugin, and a missing instance is skipped.
        String actionId = evet.getActionId();
        switch (actionId) {
            case "botpList":
                SrcContractToEasContractCloseCallBack eascallBack = (SrcContractToEasContractCloseCallBack) ExtPluginFactory
                        .getInstance().getExtPluginInstance(SrcContractToEasContractCloseCallBack.class.getSimpleName());
                if (eascallBack != null) {
                    eascallBack.callBack(this, evet);
                }
                break;
            default:
                break;
        }

    }

}
