// Stand-in for the host platform: the rule engine's default-result control. Its value is a JSON
// list of result params ({number, name, type, value}); validate asks a value of each param.
package kd.bos.ext.hr.ruleengine.controls;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.form.control.Control;

public class DefaultResult extends Control {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValueAndUpdateControl(String value) {
        this.value = value;
        ui().put("value", value);
    }

    public RuleValidateInfo validate() {
        List<String> msgs = new ArrayList<>();
        JSONArray params = value == null || value.isEmpty() ? new JSONArray() : JSON.parseArray(value);
        if (params.isEmpty()) {
            msgs.add("请设置默认结果。");
        }
        for (Object o : params) {
            JSONObject p = (JSONObject) o;
            Object v = p.get("value");
            if (v == null || v.toString().isEmpty()) {
                msgs.add(String.format("请填写“%s”的默认值。", p.getString("name")));
            }
        }
        return new RuleValidateInfo(msgs.isEmpty(), msgs);
    }

    public void setDate(String date) {
        ui().put("date", date);
    }

    public void setFilterMap(Map<String, String> filterMap) {
        ui().put("filterMap", filterMap);
    }

    public void setPageState(String state) {
        ui().put("state", state == null ? null : state.toLowerCase());
    }
}
