// Stand-in for the host platform: a data row serialises as its values (references as ids)
package host;

import java.lang.reflect.Type;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import kd.bos.dataentity.entity.DynamicObject;

public class RowJson implements ObjectSerializer {
    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
        serializer.write(Meta.toJson((DynamicObject) object));
    }
}
