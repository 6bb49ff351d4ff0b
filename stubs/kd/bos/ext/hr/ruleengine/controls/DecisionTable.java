// Stand-in for the host platform: the rule engine's decision-table control; it holds the table head
// and body (JSON strings), the test date and the page state, and shows them on its view.
package kd.bos.ext.hr.ruleengine.controls;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;

public class DecisionTable extends Control {
    private String tableHead;
    private String tableBody;

    public String getTableHead() {
        return tableHead;
    }

    public String getTableBody() {
        return tableBody;
    }

    public void setTableHeadAndUpdateControl(String head) {
        tableHead = head;
        ui().put("head", head);
    }

    /** Takes a DecisionTableInfo JSON: its head and body strings. */
    public void setValueAndUpdateControl(String value) {
        JSONObject info = value == null ? new JSONObject() : JSON.parseObject(value);
        setTableHeadAndUpdateControl(info.getString("tableHeadString"));
        tableBody = info.getString("tableBodyString");
        ui().put("body", tableBody);
    }

    public void setDate(String date) {
        ui().put("date", date);
    }

    /** "view"/"VIEW" or "EDIT" (any case). */
    public void setPageState(String state) {
        ui().put("state", state == null ? null : state.toLowerCase());
    }
}
