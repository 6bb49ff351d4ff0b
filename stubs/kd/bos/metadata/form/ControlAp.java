// Stand-in for the host platform: design metadata of a control; createControl gives its runtime map
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class ControlAp {
    private String id;
    private String key;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id == null ? key : id);
        m.put("key", key);
        return m;
    }
}
