/* Stand-in of the host platform: which base data rows an org may use (its own, shared with it, or global). */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** Rows created by the org, assigned to it as a using org, or created by no org. */
    public static QFilter getBaseDataFilter(String entityName, long orgId) {
        return new QFilter("createorg", "=", orgId).or("useorg", "=", orgId).or("createorg", "=", 0L);
    }
}
