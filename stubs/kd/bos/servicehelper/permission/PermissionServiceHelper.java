// Stand-in for the host platform: permissions, from the data file of the permissions section
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.permission.api.AdminAppResult;

public class PermissionServiceHelper {
    /** The user's application range: the data file of the permissions.adminApps[user], when given. */
    public static AdminAppResult getAdminApps(Long userId) {
        List<String> apps = host.Perm.list("adminApps", String.valueOf(userId));
        return apps == null ? new AdminAppResult(false, null) : new AdminAppResult(true, apps);
    }

    /** The organisations the user administers: permissions.adminOrgs[user], empty when none given. */
    public static List<Long> getAdminOrgIds(Long userId) {
        List<String> orgs = host.Perm.list("adminOrgs", String.valueOf(userId));
        List<Long> ids = new java.util.ArrayList<>();
        if (orgs != null) {
            orgs.forEach(o -> ids.add(Long.parseLong(o)));
        }
        return ids;
    }
}
