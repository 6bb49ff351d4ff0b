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

    /** Whether the user holds the permission item on the entity: permissions.permItems[user][entity] lists the item ids. */
    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        com.alibaba.fastjson.JSONObject user = host.Perm.section("permItems").getJSONObject(String.valueOf(userId));
        return user != null && user.getJSONArray(entityNum) != null && user.getJSONArray(entityNum).contains(permItemId);
    }
}
