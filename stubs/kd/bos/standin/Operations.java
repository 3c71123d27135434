/*
 * Part of the host stand-in: performs a bill operation on the store, with the operation-service
 * plug-ins that src/main/resources/opplugins.properties binds to it ("entity.opkey = classes", or
 * "entity = classes" for all its operations). The plug-ins get onPreparePropertys,
 * beginOperationTransaction, then, after the store work, endOperationTransaction. save stores the
 * bill (a new one as status "A"), submit stores it as "B", audit as "C", unsubmit and unaudit as
 * "A", delete removes it; other operations store nothing. Operations asked for by primary keys are
 * kept (requested), so that a caller can read what was asked of another app, e.g. a message sent.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public final class Operations {

    private static final Properties BINDINGS = Declarations.load("opplugins.properties");

    private static final List<Object[]> REQUESTS = new ArrayList<>();

    private Operations() {
    }

    /** Keeps an operation asked for by primary keys (OperationServiceHelper), found or not. */
    public static synchronized void request(String entity, String operateKey, Object[] pks) {
        REQUESTS.add(new Object[] {entity, operateKey, pks});
    }

    /** The primary keys that the entity's operation was asked for so far, in order. */
    public static synchronized List<Object> requested(String entity, String operateKey) {
        List<Object> pks = new ArrayList<>();
        for (Object[] request : REQUESTS) {
            if (request[0].equals(entity) && request[1].equals(operateKey)) {
                pks.addAll(Arrays.asList((Object[]) request[2]));
            }
        }
        return pks;
    }

    /** New instances of the operation-service plug-ins bound to the entity's operation. */
    public static List<AbstractOperationServicePlugIn> plugins(String entity, String operateKey) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String key : new String[] {entity, entity + "." + operateKey}) {
            String classes = BINDINGS.getProperty(key);
            if (classes == null) {
                continue;
            }
            for (String className : classes.split(",")) {
                plugins.add(Declarations.newInstance(className));
            }
        }
        return plugins;
    }

    public static OperationResult execute(String operateKey, String entity, DynamicObject[] dataEntities,
            OperateOption option) {
        List<AbstractOperationServicePlugIn> plugins = plugins(entity, operateKey);
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.setOption(option);
            plugin.onPreparePropertys(prepare);
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operateKey, dataEntities);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beginOperationTransaction(begin);
        }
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
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(operateKey, dataEntities);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.endOperationTransaction(end);
        }
        return result;
    }
}
