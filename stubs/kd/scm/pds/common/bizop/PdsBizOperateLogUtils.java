/* Replacement of the shared sourcing library: records business operations on sourcing bills in a log. */
package kd.scm.pds.common.bizop;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The operation log is the entity pds_bizoplog. A record holds project, billid, entitykey (the form
 * the operation ran on), opkey, optype (what was done, as text), reason, supplier (a multi-select
 * of suppliers), creator and createtime.
 */
public class PdsBizOperateLogUtils {

    /** The operation log entity. */
    public static final String BIZ_OP_LOG = "pds_bizoplog";

    /**
     * Stores one log record with the map's values under their keys; a collection of ids becomes a
     * multi-select value. creator and createtime default to the current user and now.
     */
    public static void recordBizOpLog(Map<String, Object> paramMap) {
        if (paramMap == null || paramMap.isEmpty()) {
            return;
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(BIZ_OP_LOG);
        for (Map.Entry<String, Object> param : paramMap.entrySet()) {
            Object value = param.getValue();
            if (value instanceof Collection) {
                DynamicObjectCollection items = log.getDynamicObjectCollection(param.getKey());
                for (Object item : (Collection<?>) value) {
                    items.addNew().set("fbasedataid", item);
                }
            } else {
                log.set(param.getKey(), value);
            }
        }
        if (log.get("creator") == null) {
            log.set("creator", RequestContext.get().getCurrUserId());
        }
        if (log.get("createtime") == null) {
            log.set("createtime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    /** Stores one log record of the operation opKey on the bill billId (entityKey) of the project. */
    public static void recordBizOpLog(long projectId, long billId, String entityKey, String opKey, String opType,
            String reason) {
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("project", projectId);
        paramMap.put("billid", billId);
        paramMap.put("entitykey", entityKey);
        paramMap.put("opkey", opKey);
        paramMap.put("optype", opType);
        paramMap.put("reason", reason);
        recordBizOpLog(paramMap);
    }
}
