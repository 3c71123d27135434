/* Stand-in of the host platform: permission look-ups, answered as the caller set them (kd.bos.standin.Permissions). */
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Permissions;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return Permissions.permOrgs(userId);
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return Permissions.isGranted(userId, entityNum, permItemId);
    }
}
