/*
 * Runs one extension handler for each bill of the operation, inside the operation's transaction,
 * giving it a fresh context with the bill and the operation key.
 */
package kd.scm.src.formplugin.vie;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;

/**
 * 协商单审核、反审核 操作服务插件
 * Audit opens the next bidding round (SrcNegAuditVieAgainHandler), unaudit takes it back
 * (SrcNegUnAuditVieAgainHandler); both handlers check the negotiation type themselves.
 */
public class SrcNegAuditVieAgainOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the negotiation type and project to the fields loaded for each bill, so the
        // handlers find them on the bill they are given.
        e.getFieldKeys().add("negotiatetype");
        e.getFieldKeys().add("project");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        // Any operation key other than "audit" selects the unaudit handler, which is looked up by
        // its class's simple name.
        String handlerName = "audit".equals(args.getOperationKey()) ? SrcNegAuditVieAgainHandler.class.getSimpleName()
                : SrcNegUnAuditVieAgainHandler.class.getSimpleName();
        for (DynamicObject billObj : args.getDataEntities()) {
            // A new context per bill keeps one bill's results from reaching the next.
            ExtPluginContext context = new ExtPluginContext();
            context.setBillObj(billObj);
            context.setOperationKey(args.getOperationKey());
            ExtPluginFactory.executeExtplugin(handlerName, context, true);
        }
    }

}
