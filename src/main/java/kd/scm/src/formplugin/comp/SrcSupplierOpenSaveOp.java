/*
 * Runs after the transaction of a save or submit operation and passes every saved bill to
 * SrcBidOpenFacade.saveSupOpenData; any other operation key is ignored.
 */
package kd.scm.src.formplugin.comp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;

/**
 * 供应商开标保存操作扩展
 *
 *
 */
public class SrcSupplierOpenSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        if ("save".equals(args.getOperationKey()) || "submit".equals(args.getOperationKey())) {
            DynamicObject[] billObjs = args.getDataEntities();
            for (DynamicObject billObj : billObjs) {
                SrcBidOpenFacade.saveSupOpenData(billObj);
            }
        }
    }
}
