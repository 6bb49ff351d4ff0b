// Stand-in for the host platform: a rule engine control. It holds its rule as JSON and shows what it
// was given (value, scene, page state, date, parameter keys, filter maps) on its view.
package kd.bos.ext.hr.ruleengine.controls;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.form.control.Control;

public abstract class RuleControl extends Control {
    /** The list of items in the rule JSON ("conditions" or "results"). */
    protected abstract String itemsKey();

    /** The message for an incomplete item, or null when it is complete. */
    protected abstract String check(JSONObject item);

    public String getValue() {
        return (String) ui().get("value");
    }

    public void setValueAndUpdateControl(String value) {
        ui().put("value", value);
    }

    public void setScene(String sceneId) {
        ui().put("scene", sceneId);
    }

    public void setPageState(String state) {
        ui().put("pageState", state == null ? null : state.toLowerCase());
    }

    public void setDate(String date) {
        ui().put("date", date);
    }

    public void setParamKeys(String keys) {
        ui().put("paramKeys", keys);
    }

    public void setFilterMap(Map<String, String> filterMap) {
        ui().put("filterMap", filterMap);
    }

    /** The rule is complete when it has items and every item is complete. */
    public RuleValidateInfo validate() {
        RuleValidateInfo info = new RuleValidateInfo();
        String value = getValue();
        JSONArray items = value == null || value.trim().isEmpty() ? null : JSON.parseObject(value).getJSONArray(itemsKey());
        if (items == null || items.isEmpty()) {
            info.getMsgList().add(itemsKey().equals("conditions") ? "请设置条件。" : "请设置结果。");
            return info;
        }
        for (Object item : items) {
            String msg = check((JSONObject) item);
            if (msg != null) {
                info.getMsgList().add(msg);
            }
        }
        return info;
    }
}
