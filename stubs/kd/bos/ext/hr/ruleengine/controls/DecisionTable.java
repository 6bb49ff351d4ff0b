// Stand-in for the host platform: the rule engine's decision table control. Its head is a JSON array
// of columns {"key":K,"type":"condition"|"result"}, its body a JSON array of rows {K: value}.
package kd.bos.ext.hr.ruleengine.controls;

import kd.bos.form.control.Control;

public class DecisionTable extends Control {
    public String getTableHead() {
        return (String) ui().get("tableHead");
    }

    public void setTableHead(String head) {
        ui().put("tableHead", head);
    }

    public String getTableBody() {
        return (String) ui().get("tableBody");
    }

    public void setTableBody(String body) {
        ui().put("tableBody", body);
    }

    public void setDate(String date) {
        ui().put("date", date);
    }

    public void setPageState(String state) {
        ui().put("pageState", state == null ? null : state.toLowerCase());
    }

    public void setFilterMap(java.util.Map<String, String> filterMap) {
        ui().put("filterMap", filterMap);
    }

    public void setTableHeadAndUpdateControl(String head) {
        setTableHead(head);
    }

    /** Takes a DecisionTableInfo JSON: its head and body strings. */
    public void setValueAndUpdateControl(String value) {
        com.alibaba.fastjson.JSONObject info = value == null ? new com.alibaba.fastjson.JSONObject() : com.alibaba.fastjson.JSON.parseObject(value);
        setTableHead(info.getString("tableHeadString"));
        setTableBody(info.getString("tableBodyString"));
    }
}
