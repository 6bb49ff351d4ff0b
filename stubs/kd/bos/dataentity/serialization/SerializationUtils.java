// Stand-in for the host platform: JSON serialisation
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONString(o, com.alibaba.fastjson.serializer.SerializerFeature.WriteNonStringKeyAsString);
    }

    public static <T> T fromJsonString(String s, Class<T> cls) {
        return JSON.parseObject(s, cls);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String s, Class<?> cls) {
        return (List<T>) JSON.parseArray(s, cls);
    }
}
