// Stand-in for the rule engine app (brm): which scene parameters the rule schemes use, from the
// store's "brm_paramref" rows (scene, param, usage).
package kd.hr.brm.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BRMSceneParamService {
    private static List<String> referred(Long sceneId, String usage) {
        List<String> params = new ArrayList<>();
        for (DynamicObject r : host.Store.select("brm_paramref", new QFilter[] {new QFilter("scene", "=", sceneId), new QFilter("usage", "=", usage)}, null)) {
            params.add(r.getString("param"));
        }
        return params;
    }

    /** Whether a parameter of the object with this alias is used. */
    public Boolean isParamReferred(Long sceneId, String alias, String usage) {
        return referred(sceneId, usage).stream().anyMatch(p -> p.startsWith(alias + "."));
    }

    /** The given parameter keys that are used. */
    public List<String> getParamReferred(Long sceneId, Set<String> keys, String usage) {
        List<String> used = new ArrayList<>();
        for (String p : referred(sceneId, usage)) {
            if (keys.contains(p)) {
                used.add(p);
            }
        }
        return used;
    }
}
