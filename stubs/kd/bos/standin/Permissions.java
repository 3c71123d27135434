/*
 * Part of the host stand-in: the permissions of users, as the caller sets them. A user with no
 * org list set holds permissions in all orgs; a permission item is held only where granted.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.api.HasPermOrgResult;

public final class Permissions {

    private static final Map<Long, List<Long>> ORGS = new HashMap<>();
    private static final Set<String> GRANTS = new HashSet<>();

    private Permissions() {
    }

    public static void clear() {
        ORGS.clear();
        GRANTS.clear();
    }

    /** Limits the user's permissions to these orgs. */
    public static void setPermOrgs(long userId, List<Long> orgIds) {
        ORGS.put(userId, new ArrayList<>(orgIds));
    }

    public static void grant(long userId, String entity, String permItem) {
        GRANTS.add(userId + "|" + entity + "|" + permItem);
    }

    public static HasPermOrgResult permOrgs(long userId) {
        List<Long> orgs = ORGS.get(userId);
        return orgs == null ? new HasPermOrgResult(true, new ArrayList<>()) : new HasPermOrgResult(false, orgs);
    }

    public static boolean isGranted(long userId, String entity, String permItem) {
        return GRANTS.contains(userId + "|" + entity + "|" + permItem);
    }
}
