// Stand-in for the host platform: the rule engine's control that lists decision-table params.
package kd.bos.ext.hr.ruleengine.controls;

import kd.bos.form.control.Control;

public class DecisionTableParam extends Control {
    public void setValue(String value) {
        ui().put("value", value);
    }

    public void setParamKeys(String keys) {
        ui().put("paramKeys", keys);
    }

    public void setInputParamKeys(String keys) {
        ui().put("inputParamKeys", keys);
    }
}
