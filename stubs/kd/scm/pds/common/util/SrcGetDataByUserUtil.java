/*
 * Replacement of the shared sourcing library: a user's purchasing org, group and department for a
 * bill type. The user's purchasing groups are the bd_operatorgroup rows (org) whose entry
 * "entryentity" lists the user as "operator"; only groups of orgs where the user may view the bill
 * type count. The user's departments are the "dpt" values of the user's (bos_user) entry
 * "entryentity".
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class SrcGetDataByUserUtil {

    public static final String GROUP_ENTITY = "bd_operatorgroup";

    /** The orgs (ids as text) of the user's purchasing groups for the bill type. */
    public static List<String> getPurOrgSetByUserIdAndBillType(long userId, String billType) {
        Set<String> orgIds = new LinkedHashSet<>();
        for (DynamicObject group : getGroups(userId, billType)) {
            long orgId = group.getLong("org");
            if (orgId > 0) {
                orgIds.add(String.valueOf(orgId));
            }
        }
        return new ArrayList<>(orgIds);
    }

    /** The user's purchasing groups (ids as text) for the bill type. */
    public static List<String> getPurGroupSetByUserIdAndBillType(long userId, String billType) {
        Set<String> groupIds = new LinkedHashSet<>();
        for (DynamicObject group : getGroups(userId, billType)) {
            groupIds.add(group.getString("id"));
        }
        return new ArrayList<>(groupIds);
    }

    /** The user's departments (ids as text). */
    public static List<String> getPurdeptSetByUserIdAndBillType(long userId, String billType) {
        Set<String> deptIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "entryentity.dpt as dpt",
                new QFilter("id", "=", userId).toArray())) {
            long deptId = row.getLong("dpt");
            if (deptId > 0) {
                deptIds.add(String.valueOf(deptId));
            }
        }
        return new ArrayList<>(deptIds);
    }

    private static List<DynamicObject> getGroups(long userId, String billType) {
        QFilter filter = new QFilter("entryentity.operator", "=", userId);
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userId, null, billType,
                PdsCommonUtils.VIEW_PERM_ITEM);
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            filter.and("org", "in", permOrgs.getHasPermOrgs());
        }
        List<DynamicObject> groups = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (DynamicObject group : QueryServiceHelper.query(GROUP_ENTITY, "id,org", filter.toArray(), "id")) {
            if (seen.add(group.getString("id"))) {
                groups.add(group);
            }
        }
        return groups;
    }
}
