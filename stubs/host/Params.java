// Stand-in for the host platform: application parameters per application and organisation
package host;

import java.util.HashMap;
import java.util.Map;

public final class Params {
    private static final Map<String, Map<String, Object>> PARAMS = new HashMap<>();

    private Params() {
    }

    public static void reset() {
        PARAMS.clear();
    }

    /** The parameters of an application for an organisation (a live map). */
    public static Map<String, Object> of(String app, long orgId) {
        return PARAMS.computeIfAbsent(app + "#" + orgId, k -> new HashMap<>());
    }

    public static void set(String app, long orgId, String key, Object value) {
        of(app, orgId).put(key, value);
    }
}
