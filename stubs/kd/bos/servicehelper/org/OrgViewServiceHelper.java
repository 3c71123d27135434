/*
 * Stand-in of the host platform: the orgs of a view that the current user holds permissions in.
 * Orgs are "bos_org" rows; an org is in a view when its "orgviews" text names the view type.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Permissions;

public class OrgViewServiceHelper {

    /** {"id": org id as text, "name": org name} per permitted org of the view. */
    public static List<Map<String, String>> getAllPermissionOrgs(String entityName, String orgViewType) {
        HasPermOrgResult permitted = Permissions.permOrgs(RequestContext.get().getCurrUserId());
        List<Map<String, String>> orgs = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name,orgviews",
                new QFilter("orgviews", "like", "%" + orgViewType + "%").toArray())) {
            if (permitted.hasAllOrgPerm() || permitted.getHasPermOrgs().contains(org.getLong("id"))) {
                Map<String, String> item = new HashMap<>(2);
                item.put("id", org.getString("id"));
                item.put("name", org.getString("name"));
                orgs.add(item);
            }
        }
        return orgs;
    }
}
