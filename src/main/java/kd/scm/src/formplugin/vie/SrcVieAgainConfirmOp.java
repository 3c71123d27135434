package kd.scm.src.formplugin.vie;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 重新竞价确认 操作服务插件
 * Hands each confirmed re-bid bill (src_vie_again, src_vie_again_region) to the
 * "ISrcVieAgainConfirmHandler" handlers, as the negotiation audit does with the bill it builds.
 */
public class SrcVieAgainConfirmOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        SrcNegAuditVieAgainHandler handler = new SrcNegAuditVieAgainHandler();
        for (DynamicObject billObj : args.getDataEntities()) {
            handler.createVieTurns(billObj);
        }
    }

}
