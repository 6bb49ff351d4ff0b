// Stand-in for the host platform: JSON serialisation
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONString(o, com.alibaba.fastjson.serializer.SerializerFeature.WriteNonStringKeyAsString);
    }

    public static <T> T fromJsonString(String s, Class<T> cls) {
        if (java.util.Map.class.isAssignableFrom(cls) && s != null) {
            return cls.cast(plain(JSON.parse(s)));
        }
        return JSON.parseObject(s, cls);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String s, Class<?> cls) {
        if (java.util.Map.class.isAssignableFrom(cls) && s != null) {
            return (List<T>) plain(JSON.parse(s));
        }
        return (List<T>) (List<?>) JSON.parseArray(s, cls);
    }

    /** Parsed JSON as plain maps and lists, as the host's serialiser gives them. */
    private static Object plain(Object v) {
        if (v instanceof java.util.Map) {
            java.util.Map<Object, Object> m = new java.util.LinkedHashMap<>();
            ((java.util.Map<?, ?>) v).forEach((k, x) -> m.put(k, plain(x)));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new java.util.ArrayList<>();
            ((List<?>) v).forEach(x -> l.add(plain(x)));
            return l;
        }
        return v;
    }
}
