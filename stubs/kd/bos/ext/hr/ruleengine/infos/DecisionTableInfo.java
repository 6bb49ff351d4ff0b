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

    public DecisionTableHeadInfo getTableHead() {
        return tableHeadString == null || tableHeadString.isEmpty() ? null : JSON.parseObject(tableHeadString, DecisionTableHeadInfo.class);
    }

    /** The rows of the body, or null when there is none. */
    public JSONArray getTableBody() {
        return tableBodyString == null || tableBodyString.isEmpty() ? null : JSON.parseArray(tableBodyString);
    }
}
