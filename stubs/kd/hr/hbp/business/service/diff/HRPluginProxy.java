// Stand-in for the host platform: calls the extension plug-ins registered under a key (in their order),
// and the default plug-in the caller hands in.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class HRPluginProxy<T> {
    private static final Map<String, List<Object>> PLUGINS = new LinkedHashMap<>();
    private final T defaultPlugin;
    private final Class<T> type;
    private final String key;

    public HRPluginProxy(T defaultPlugin, Class<T> type, String key, Object context) {
        this.defaultPlugin = defaultPlugin;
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

    private List<T> extensions() {
        List<T> out = new ArrayList<>();
        for (Object p : PLUGINS.getOrDefault(key, new ArrayList<>())) {
            if (type.isInstance(p)) {
                out.add(type.cast(p));
            }
        }
        return out;
    }

    /** The registered extensions replace the default plug-in. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> out = new ArrayList<>();
        List<T> ext = extensions();
        if (ext.isEmpty() && defaultPlugin != null) {
            ext.add(defaultPlugin);
        }
        ext.forEach(p -> out.add(call.apply(p)));
        return out;
    }

    /** The default plug-in, then the registered extensions. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> out = new ArrayList<>();
        if (defaultPlugin != null) {
            out.add(call.apply(defaultPlugin));
        }
        extensions().forEach(p -> out.add(call.apply(p)));
        return out;
    }
}
