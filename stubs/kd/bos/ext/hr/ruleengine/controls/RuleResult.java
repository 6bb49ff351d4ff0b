// Stand-in for the host platform: the rule engine's result control; its value is
// {"results":[{"param":KEY,"label":TEXT,"type":TYPE,"value":V}]}
package kd.bos.ext.hr.ruleengine.controls;

import java.util.Map;

public class RuleResult extends ResultControl {
    public void setParamChange(Boolean change) {
        ui().put("paramChange", change);
    }

    public void setHideButton(Boolean hide) {
        ui().put("hideButton", hide);
    }

    public void setTargetFilterMap(Map<String, String> filterMap) {
        ui().put("targetFilterMap", filterMap);
    }
}
