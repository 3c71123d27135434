/*
 * Replacement of the shared sourcing library: the supplier notice bill (pds_noticesupplier) behind
 * a sourcing notice. It points back at its source through "srcbillid" and "srcbilltype"; one
 * stored under the source bill's own id counts as well.
 */
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PdsNoticeSupUtil {

    public static final String ENTITY = "pds_noticesupplier";

    /** The whole notice bill of the source bill (pk of entity srcEntityId), or null. */
    public static DynamicObject getNotifyBillObj(Object srcBillId, String srcEntityId) {
        if (srcBillId == null || "0".equals(String.valueOf(srcBillId))) {
            return null;
        }
        QFilter filter = new QFilter("srcbillid", "=", srcBillId);
        filter.and(new QFilter("srcbilltype", "=", srcEntityId).or("srcbilltype", "=", ""));
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "id", filter.toArray());
        if (row != null) {
            return BusinessDataServiceHelper.loadSingle(row.get("id"), ENTITY);
        }
        return BusinessDataServiceHelper.loadSingle(srcBillId, ENTITY);
    }
}
