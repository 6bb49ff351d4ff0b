// Stand-in for the host platform: rows to and from JSON strings, one string per row
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntitySerializer {
    /**
     * The option and type arguments are ignored in this stub, where the platform's serializer
     * shapes its output by them; each row is written as the JSON that host.Meta gives.
     */
    public static List<String> serializerToListString(IDataEntityType type, List<DynamicObject> rows, DataEntitySerializerOption option) {
        List<String> out = new ArrayList<>();
        rows.forEach(r -> out.add(host.Meta.toJson(r).toJSONString()));
        return out;
    }

    public static void deserializerFromListString(DynamicObjectCollection rows, IDataEntityType type, String[] items) {
        for (String item : items) {
            rows.add(host.Meta.fromJson((DynamicObjectType) type, JSON.parseObject(item)));
        }
    }
}
