/*
 * Stops a push to a purchase order when the given rows do not all share the same reqsource value.
 * The caller supplies the view, event and rows. Only the first mismatch writes a message, which is
 * shown as a tip notification while the operation is cancelled.
 */
package kd.scm.src.formplugin.ext;

import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.scm.pds.common.extplugin.IExtendPlugin;

/**寻源采购合同下推采购订单插件-需求来源一致性校验扩展
 */
public class SrcContractToXhOrderValidator implements IExtendPlugin {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(IFormView view, BeforeDoOperationEventArgs args, DynamicObjectCollection rows, Boolean isFAJB) {
        if (null == view) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        validReqsource(rows, sb);
        if (sb.length() > 0) {
            view.showTipNotification(sb.toString());
            args.setCancel(true);
            return;
        }
        if (sb.length() > 0) {
            view.showTipNotification(sb.toString());
            args.setCancel(true);
        }
    }


    /**校验需求来源是否一致
     */
    private void validReqsource(DynamicObjectCollection rows, StringBuilder stringBuilder) {
        // The scan stops at the first second distinct value. For reqsource values "1", "1", "2",
        // the set size reaches 2 at the third row, one message is appended and the method returns.
        // Empty rows append nothing.
        HashSet<String> sourceSet = new HashSet<>();
        for (DynamicObject row : rows) {
            String resource = row.getString("reqsource");
            sourceSet.add(resource);
            if (sourceSet.size() > 1) {
                stringBuilder.append(ResManager.loadKDString("需求来源不一致，请分开下推采购订单。", "SrcContractToXhOrderValidator_6", "scm-src-formplugin", new Object[0]));
                return;
            }
        }
    }

}
