// Stand-in for the host platform: entity metadata, from the form layouts and the data file of the metadata
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        MainEntityType t = host.Meta.type(number);
        if (t == null) {
            throw new KDException("entity " + number + " does not exist");
        }
        return t;
    }

    /** The entity's operations: maps of key, type and name (language to text; a plain name is zh_CN). */
    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        List<Map<String, Object>> list = new ArrayList<>();
        JSONObject def = host.Meta.form(number);
        JSONObject ops = def == null ? null : def.getJSONObject("operations");
        if (ops == null) {
            return list;
        }
        for (String key : ops.keySet()) {
            Object spec = ops.get(key);
            JSONObject s = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject().fluentPut("type", spec);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", key);
            m.put("type", s.getString("type"));
            LinkedHashMap<String, String> name = new LinkedHashMap<>();
            if (s.get("name") instanceof JSONObject) {
                s.getJSONObject("name").forEach((lang, text) -> name.put(lang, String.valueOf(text)));
            } else {
                name.put("zh_CN", s.getString("name") == null ? key : s.getString("name"));
            }
            m.put("name", name);
            list.add(m);
        }
        return list;
    }

    public static Provider getProvider() {
        return new Provider();
    }

    /** Application information from the store (bos_devportal_bizapp rows). */
    public static class Provider {
        public AppInfo getAppInfo(String appNumber) {
            List<DynamicObject> apps = host.Store.select("bos_devportal_bizapp", new QFilter[] {new QFilter("number", "=", appNumber)}, null);
            if (apps.isEmpty()) {
                apps = host.Store.select("bos_devportal_bizapp", new QFilter[] {new QFilter("id", "=", appNumber)}, null);
            }
            if (apps.isEmpty()) {
                return null;
            }
            DynamicObject app = apps.get(0);
            AppInfo info = new AppInfo();
            info.setId(app.getString("id"));
            info.setAppId(app.getString("number"));
            info.setCloudId(app.getString("bizcloud"));
            info.setName(new kd.bos.dataentity.entity.LocaleString(String.valueOf(app.get("name"))));
            return info;
        }
    }
}
