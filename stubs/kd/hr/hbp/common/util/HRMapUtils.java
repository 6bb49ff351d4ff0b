// Stand-in for the host platform: HR map helpers.
package kd.hr.hbp.common.util;

import java.util.Map;

public class HRMapUtils {
    public static boolean isNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }
}
