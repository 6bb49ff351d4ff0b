// Stand-in for the host platform: a decision table as head and body strings, read as typed parts.
package kd.bos.ext.hr.ruleengine.infos;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

public class DecisionTableInfo {
    private String tableHeadString;
    private String tableBodyString;

    public String getTableHeadString() {
        return tableHeadString;
    }

    public void setTableHeadString(String tableHeadString) {
        this.tableHeadString = tableHeadString;
    }

    public String getTableBodyString() {
        return tableBodyString;
    }

    public void setTableBodyString(String tableBodyString) {
        this.tableBodyString = tableBodyString;
    }

    /** The head; a head given as the control's column list [{key, name, type: condition|result}] is read as its params. */
    public DecisionTableHeadInfo getTableHead() {
        if (tableHeadString == null || tableHeadString.isEmpty()) {
            return null;
        }
        if (!tableHeadString.trim().startsWith("[")) {
            return JSON.parseObject(tableHeadString, DecisionTableHeadInfo.class);
        }
        DecisionTableHeadInfo head = new DecisionTableHeadInfo();
        head.setConditionParams(new java.util.ArrayList<>());
        head.setResultParams(new java.util.ArrayList<>());
        for (Object o : JSON.parseArray(tableHeadString)) {
            com.alibaba.fastjson.JSONObject col = (com.alibaba.fastjson.JSONObject) o;
            DecisionParamInfo p = new DecisionParamInfo();
            p.setNumber(col.getString("key"));
            p.setName(col.getString("name"));
            ("result".equals(col.getString("type")) ? head.getResultParams() : head.getConditionParams()).add(p);
        }
        return head;
    }

    /** The rows of the body, or null when there is none. */
    public JSONArray getTableBody() {
        return tableBodyString == null || tableBodyString.isEmpty() ? null : JSON.parseArray(tableBodyString);
    }
}
