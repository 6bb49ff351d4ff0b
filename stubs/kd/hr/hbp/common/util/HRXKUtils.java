// Stand-in for the host platform: whether the HR cloud runs as the XK edition, from the system
// parameter "xkenvironment" of app "hbp" at org 0 (console: org 0, param hbp xkenvironment true)
package kd.hr.hbp.common.util;

public class HRXKUtils {
    public static boolean isXKEnvironment() {
        return Boolean.TRUE.equals(host.Params.of("hbp", 0L).get("xkenvironment"));
    }
}
