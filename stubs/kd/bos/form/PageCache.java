// Stand-in for the host platform: a page cache kept in memory per page id.
package kd.bos.form;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new HashMap<>();
    private final Map<String, String> values;

    public PageCache(String pageId) {
        values = PAGES.computeIfAbsent(pageId, k -> new LinkedHashMap<>());
    }

    public static void reset() {
        PAGES.clear();
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> map) {
        map.forEach(this::put);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void batchRemove(List<String> keys) {
        keys.forEach(values::remove);
    }

    @Override
    public Map<String, String> getAll() {
        return values;
    }

    @Override
    public void saveChanges() {
        // kept in memory already
    }
}
