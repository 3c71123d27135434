/*
 * Replacement of the shared sourcing library: the configured orderings of lists and entries. A
 * pds_orderby row (number, e.g. "orderby014") lists its order fields in the entry "entryentity"
 * (fieldname, ordertype "desc" or else ascending), in seq order.
 */
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsOrderByUtils {

    public static final String ENTITY = "pds_orderby";

    /** "field1 asc,field2 desc" for the ordering with this number; "" when it is not configured. */
    public static String getOrderByString(String number) {
        StringBuilder orderBy = new StringBuilder();
        if (number == null) {
            return "";
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY,
                "entryentity.fieldname as fieldname,entryentity.ordertype as ordertype",
                new QFilter("number", "=", number).toArray(), "entryentity.seq")) {
            String field = row.getString("fieldname").trim();
            if (field.isEmpty()) {
                continue;
            }
            if (orderBy.length() > 0) {
                orderBy.append(',');
            }
            orderBy.append(field).append("desc".equalsIgnoreCase(row.getString("ordertype").trim()) ? " desc" : " asc");
        }
        return orderBy.toString();
    }
}
