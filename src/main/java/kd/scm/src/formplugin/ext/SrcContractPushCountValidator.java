/*
 * Stops a list push when more than 100 contracts are selected. A selection of 100 passes, while
 * 101 fails the context with a message and cancels the operation. Form calls and a missing
 * "contractobjs" array are not checked.
 */
package kd.scm.src.formplugin.ext;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

public class SrcContractPushCountValidator implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {
        IFormView view = context.getView();
        if (view == null) {
            return;
        }
        Map<Object, Object> paramMap = context.getParamMap();
        Object isList = paramMap.get("isList");
        // Boolean.TRUE.equals returns false for a null or non-Boolean flag, so those cases skip
        // the check.
        if (Boolean.TRUE.equals(isList)) {
            Object contractObjs = paramMap.get("contractobjs");
            if (contractObjs == null) {
                return;
            }
            // 获取所有被选择的合同
            DynamicObject[] objs = (DynamicObject[])contractObjs;
            int size = objs.length;
            if (size > 100) {
                // The before-operation args are fetched only on the failing path, where they are
                // needed to cancel.
                BeforeDoOperationEventArgs beforeDoOperation = context.getBeforeDoOperationEventArgs();
                context.setSucced(false);
                context.setMessage(new StringBuilder(ResManager.loadKDString("选择单据数量已超过100张，请分批次下推。",
                    "SrcContractPushCountValidator_0", "scm-src-formplugin", new Object[0])).append('\n'));
                beforeDoOperation.setCancel(true);
            }
        }
    }

}
