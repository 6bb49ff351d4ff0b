// Stand-in for the host platform: the base of the rule engine's result controls
package kd.bos.ext.hr.ruleengine.controls;

import com.alibaba.fastjson.JSONObject;

public abstract class ResultControl extends RuleControl {
    @Override
    protected String itemsKey() {
        return "results";
    }

    @Override
    protected String check(JSONObject item) {
        Object v = item.get("value");
        return v != null && !"".equals(v) ? null : "结果“" + item.getString("label") + "”未填写。";
    }
}
