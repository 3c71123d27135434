/*
 * Replacement of the shared sourcing library: the filter conditions saved for an entity. A config
 * row of the filter entity (e.g. pds_extfilter) names the entity in "bizobject" and holds its
 * condition, a serialized QFilter, in "filtercondition".
 */
package kd.scm.pds.common.extfilter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FilterGridUtils {

    /** {"qfilter": the AND of the conditions saved for the entity}, or an empty map when none is saved. */
    public static Map<String, Object> getQFilter(String filterEntity, String entityNumber) {
        Map<String, Object> map = new HashMap<>(1);
        QFilter joined = null;
        for (DynamicObject row : QueryServiceHelper.query(filterEntity, "filtercondition",
                new QFilter("bizobject", "=", entityNumber).toArray())) {
            String condition = row.getString("filtercondition");
            if (condition.trim().isEmpty()) {
                continue;
            }
            QFilter filter = QFilter.fromSerializedString(condition);
            joined = joined == null ? filter : joined.and(filter);
        }
        if (joined != null) {
            map.put("qfilter", joined);
        }
        return map;
    }
}
