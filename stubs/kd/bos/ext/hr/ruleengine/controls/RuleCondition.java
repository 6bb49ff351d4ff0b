// Stand-in for the host platform: the rule engine's condition control; its value is
// {"conditions":[{"param":KEY,"operator":OP,"value":V}]}
package kd.bos.ext.hr.ruleengine.controls;

import com.alibaba.fastjson.JSONObject;

public class RuleCondition extends RuleControl {
    @Override
    protected String itemsKey() {
        return "conditions";
    }

    @Override
    protected String check(JSONObject item) {
        boolean done = item.getString("param") != null && item.getString("operator") != null && item.get("value") != null;
        return done ? null : "条件“" + item.getString("param") + "”未填写完整。";
    }

    public void setContainTarget(boolean containTarget) {
        ui().put("containTarget", containTarget);
    }
}
