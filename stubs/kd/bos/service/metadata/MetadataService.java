// Stand-in for the host platform: the metadata service
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class MetadataService {
    /** The gray applications: JSON of each bos_grayappinfo row (id, appId, cloudId, name). */
    public List<String> loadGrayAppInfoList() {
        List<String> list = new ArrayList<>();
        for (DynamicObject row : host.Store.select("bos_grayappinfo", null, null)) {
            JSONObject o = new JSONObject();
            o.put("id", row.getString("id"));
            o.put("appId", row.getString("number"));
            o.put("cloudId", row.getString("bizcloud"));
            o.put("name", new JSONObject().fluentPut("zh_CN", String.valueOf(row.get("name"))));
            list.add(o.toJSONString());
        }
        return list;
    }
}
