// Stand-in for the host platform: permission switches; the permission log is on when the app
// parameter "bos_perm" enablePermLog is true
package kd.bos.permission.cache.util;

public class PermCommonUtil {
    public static boolean isEnablePermLog() {
        return Boolean.TRUE.equals(host.Params.of("bos_perm", kd.bos.context.RequestContext.get().getOrgId()).get("enablePermLog"));
    }
}
