// Stand-in for the org-structure app's (haos) structure-project service: the structure projects configured
// for entity properties (rows of haos_structproconfig: entitytype, propkey, structproject).
package host.svc.haos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class IHAOSStructProjectService {
    public List<Map<String, Object>> batchQueryStructProConfig(Map<String, Map<String, List<String>>> config) {
        List<Map<String, Object>> out = new ArrayList<>();
        config.forEach((entity, props) -> {
            for (String propKey : props.getOrDefault("propkey", new ArrayList<>())) {
                List<Map<String, Object>> projects = new ArrayList<>();
                for (DynamicObject row : host.Store.select("haos_structproconfig", new QFilter[] {
                        new QFilter("entitytype", "=", entity), new QFilter("propkey", "=", propKey)}, null)) {
                    Map<String, Object> p = new LinkedHashMap<>();
                    p.put("number", row.getString("structproject.number"));
                    p.put("name", row.getString("structproject.name"));
                    projects.add(p);
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("entitytype", entity);
                m.put("propkey", propKey);
                m.put("structproject", projects);
                out.add(m);
            }
        });
        return out;
    }
}
