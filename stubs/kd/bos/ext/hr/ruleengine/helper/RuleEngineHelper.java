// Stand-in for the host platform: the rule engine's helper; a scene (brm_scene) lists its output
// params in the entry "outputparamentry" (outputnumber, outputparamstype, outputcombo).
package kd.bos.ext.hr.ruleengine.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class RuleEngineHelper {
    public static DynamicObjectCollection getOutputParams(Long sceneId) {
        DynamicObject scene = host.Store.find("brm_scene", sceneId);
        return scene == null ? new DynamicObjectCollection(null, null) : scene.getDynamicObjectCollection("outputparamentry");
    }
}
