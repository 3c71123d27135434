/*
 * Blocks a push from the contract list when any selected contract's billstatus is not C. The check
 * runs only for list calls and reads the contracts from the "contractobjs" parameter as a
 * DynamicObject array. A form call or a missing array produces no message. Each offending contract
 * adds one line naming its bill number, and any message marks the context as failed and cancels
 * the pending operation.
 */
package kd.scm.src.formplugin.ext;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

public class SrcContractPushAuditValidator implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        BeforeDoOperationEventArgs beforeDoOperation = context.getBeforeDoOperationEventArgs();

        IFormView view = context.getView();
        if (null == view) {
            return;
        }
        Map<Object, Object> paramMap = context.getParamMap();
        Object isList = paramMap.get("isList");
        StringBuilder sb = new StringBuilder();
        // The instanceof test already excludes null, so isList must be a Boolean holding true.
        if (null != isList && isList instanceof Boolean && (Boolean)isList) {
            Object contractObjs = paramMap.get("contractobjs");
            if (null != contractObjs) {
                DynamicObject[] objs = (DynamicObject[])contractObjs;
                for (DynamicObject obj : objs) {
                    String billStatus = obj.getString("billstatus");
                    if (!"C".equals(billStatus)) {
                        String billno = obj.getString("billno");
                        sb.append(String.format(
                            ResManager.loadKDString("单据%1$s不是已审核状态，无法下推。",
                                "SrcContractPushAuditValidator_0", "scm-src-formplugin", new Object[0]),
                            billno)).append('\n');
                    }
                }
            }
        }
        if (sb.length() > 0) {
            context.setSucced(false);
            context.setMessage(sb);
            // The context must carry before-operation args whenever a message is produced, because
            // they are used here without a check.
            beforeDoOperation.setCancel(true);
        }
    }
}
