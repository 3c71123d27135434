/* Stand-in of the host platform: runs an operation on stored bills by id (kd.bos.standin.Operations). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Operations;

public class OperationServiceHelper {

    /** Runs the operation on the bills; an id with no stored bill fails the operation. */
    public static OperationResult executeOperate(String operateKey, String entityName, Object[] pks,
            OperateOption option) {
        Operations.request(entityName, operateKey, pks);
        DynamicObject[] bills = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityName));
        if (bills.length < pks.length) {
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.getAllErrorOrValidateInfo().add(new OperateErrorInfo("bill not found", null));
            return result;
        }
        return Operations.execute(operateKey, entityName, bills, option);
    }
}
