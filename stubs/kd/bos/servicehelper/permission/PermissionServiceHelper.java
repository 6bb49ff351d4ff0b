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

    /** Encrypts a text with the key of an encryption scheme: {success, data}. */
    public static com.alibaba.fastjson.JSONObject encryptData(long schemeId, String text) {
        return crypt(schemeId, text, true);
    }

    public static com.alibaba.fastjson.JSONObject decryptData(long schemeId, String text) {
        return crypt(schemeId, text, false);
    }

    private static com.alibaba.fastjson.JSONObject crypt(long schemeId, String text, boolean encrypt) {
        com.alibaba.fastjson.JSONObject r = new com.alibaba.fastjson.JSONObject();
        try {
            byte[] key = java.util.Arrays.copyOf(java.security.MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(schemeId).getBytes(java.nio.charset.StandardCharsets.UTF_8)), 16);
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES");
            c.init(encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"));
            r.put("data", encrypt ? java.util.Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)))
                    : new String(c.doFinal(java.util.Base64.getDecoder().decode(text)), java.nio.charset.StandardCharsets.UTF_8));
            r.put("success", true);
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            r.put("success", false);
            r.put("message", e.getMessage());
        }
        return r;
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
