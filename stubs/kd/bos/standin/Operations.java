/*
 * Part of the host stand-in: performs a bill operation on the store. save stores the bill (a new
 * one as status "A"), submit stores it as "B", audit as "C", unsubmit and unaudit as "A", delete
 * removes it; other operations store nothing.
 */
package kd.bos.standin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class Operations {

    private Operations() {
    }

    public static OperationResult execute(String operateKey, String entity, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : dataEntities) {
            String status = null;
            switch (operateKey) {
                case "save":
                    status = obj.getString("billstatus").isEmpty() ? "A" : obj.getString("billstatus");
                    break;
                case "submit":
                    status = "B";
                    break;
                case "audit":
                    status = "C";
                    break;
                case "unsubmit":
                case "unaudit":
                    status = "A";
                    break;
                case "delete":
                    MemoryStore.delete(entity, obj.getPkValue());
                    result.getSuccessPkIds().add(obj.getPkValue());
                    continue;
                default:
                    result.getSuccessPkIds().add(obj.getPkValue());
                    continue;
            }
            obj.set("billstatus", status);
            MemoryStore.save(obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }
}
