/*
 * Replacement of the shared sourcing library: the default values configured per business node.
 * A pds_defaultconfig row holds, for a bill entity ("entitykey"), a component ("compkey") and a
 * field ("fieldkey"), the "defaultvalue"; its "biztype", when filled, must match the caller's.
 */
package kd.scm.pds.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsDefaultConfigUtil {

    /** The configured default, or null when none applies. */
    public static Object getDefaultValue(DynamicObject billObj, String entityKey, String compKey, String fieldKey,
            QFilter extFilter, Map<String, Object> paramMap) {
        QFilter filter = new QFilter("entitykey", "=", entityKey);
        filter.and("compkey", "=", compKey);
        filter.and("fieldkey", "=", fieldKey);
        filter.and(extFilter);
        for (DynamicObject row : QueryServiceHelper.query("pds_defaultconfig", "biztype,defaultvalue",
                filter.toArray(), "seq")) {
            String biztype = row.getString("biztype");
            Object wanted = paramMap == null ? null : paramMap.get("biztype");
            if (biztype.isEmpty() || biztype.equals(wanted == null ? "" : wanted.toString())) {
                return row.get("defaultvalue");
            }
        }
        return null;
    }
}
