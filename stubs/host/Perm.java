// Stand-in for the host platform: permissions loaded from data files: {"permissions": {"adminApps": {"USER": ["APPID"]}, ...}}
package host;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Perm {
    private static JSONObject perms = new JSONObject();

    private Perm() {
    }

    public static void reset() {
        perms = new JSONObject();
    }

    /** Merges a data file's permissions section. */
    public static void load(JSONObject section) {
        for (String k : section.keySet()) {
            Object v = section.get(k);
            if (v instanceof JSONObject && perms.get(k) instanceof JSONObject) {
                perms.getJSONObject(k).putAll((JSONObject) v);
            } else {
                perms.put(k, v);
            }
        }
    }

    public static JSONObject section(String name) {
        JSONObject s = perms.getJSONObject(name);
        return s == null ? new JSONObject() : s;
    }

    /** permissions[name][key] as a list of text, or null. */
    public static List<String> list(String name, String key) {
        JSONArray a = section(name).getJSONArray(key);
        return a == null ? null : a.toJavaList(String.class);
    }
}
