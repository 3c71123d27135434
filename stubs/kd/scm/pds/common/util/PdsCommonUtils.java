/* Replacement of the shared sourcing library: common helpers of the sourcing plug-ins. */
package kd.scm.pds.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.standin.Values;

public class PdsCommonUtils {

    /** The permission item of viewing a list. */
    public static final String VIEW_PERM_ITEM = "47150e89000000ac";

    /**
     * The list-permission filter of an entity for the current user: rows of the orgs the user may
     * view the entity in, or null when the user may view it in all orgs.
     */
    public static QFilter setListPermissionFilter(String entityName, String appId) {
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                entityName, VIEW_PERM_ITEM);
        if (orgs.hasAllOrgPerm()) {
            return null;
        }
        return new QFilter("org", "in", orgs.getHasPermOrgs());
    }

    /** The AND of the filters that are not null, or null when all are. */
    public static QFilter joinFilterByAnd(QFilter[] filters) {
        QFilter joined = null;
        for (QFilter filter : filters) {
            if (filter == null) {
                continue;
            }
            joined = joined == null ? filter : joined.and(filter);
        }
        return joined;
    }

    public static long object2Long(Object value) {
        return Values.toLong(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
    }
}
