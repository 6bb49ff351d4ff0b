// Stand-in for the host platform: reads design metadata from the form layouts and the data file's metadata section. A field
// declared with "selData" is a history-model base data field.
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.hr.metadata.field.HisModelBasedataField;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {
    /** The metadata id of a form number: the number itself when the form is known, else null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return host.Meta.form(number) == null ? null : number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        JSONObject def = host.Meta.form(id);
        if (def == null) {
            return null;
        }
        EntityMetadata meta = new EntityMetadata();
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                Object spec = fields.get(key);
                EntityItem<?> item;
                if (spec instanceof JSONObject && ((JSONObject) spec).containsKey("selData")) {
                    item = new HisModelBasedataField();
                    ((HisModelBasedataField) item).setSelData(((JSONObject) spec).getString("selData"));
                } else {
                    item = new EntityItem<Object>();
                }
                item.setKey(key);
                meta.getItems().add(item);
            }
        }
        return meta;
    }
}
