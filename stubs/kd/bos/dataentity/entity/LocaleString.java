// Stand-in for the host platform: a text in several languages, keyed by language code.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static LocaleString fromMap(Map<String, ?> map) {
        LocaleString s = new OrmLocaleValue();
        if (map != null) {
            map.forEach((k, v) -> s.put(k, v == null ? null : String.valueOf(v)));
        }
        return s;
    }

    @Override
    public String getLocaleValue() {
        String v = get(Lang.get().toString());
        if (v == null) {
            v = get("zh_CN");
        }
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    @Override
    public void setLocaleValue(String value) {
        put(Lang.get().toString(), value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
