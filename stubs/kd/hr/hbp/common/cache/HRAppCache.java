// Stand-in for the host platform: the HR framework's app caches, kept in memory per app name.
package kd.hr.hbp.common.cache;

import java.util.HashMap;
import java.util.Map;

public class HRAppCache {
    private static final Map<String, Map<String, Object>> CACHES = new HashMap<>();

    public static void reset() {
        CACHES.values().forEach(Map::clear);
    }

    public static IHRAppCache get(String appName) {
        Map<String, Object> m = CACHES.computeIfAbsent(appName, k -> new HashMap<>());
        return new IHRAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(m.get(key));
            }

            @Override
            public void put(String key, Object value) {
                m.put(key, value);
            }

            @Override
            public void remove(String key) {
                m.remove(key);
            }
        };
    }
}
