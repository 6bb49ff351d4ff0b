// Stand-in for the host platform: calls the extension plug-ins registered under a key (in their order).
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class HRPluginProxy<T> {
    private static final Map<String, List<Object>> PLUGINS = new LinkedHashMap<>();
    private final Class<T> type;
    private final String key;

    public HRPluginProxy(Object defaultPlugin, Class<T> type, String key, Object context) {
        this.type = type;
        this.key = key;
    }

    /** The host's extension registration (tests and the console register here). */
    public static void register(String key, Object plugin) {
        PLUGINS.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
    }

    public static void clear() {
        PLUGINS.clear();
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> out = new ArrayList<>();
        for (Object p : PLUGINS.getOrDefault(key, new ArrayList<>())) {
            if (type.isInstance(p)) {
                out.add(call.apply(type.cast(p)));
            }
        }
        return out;
    }
}
