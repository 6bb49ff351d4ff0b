// Stand-in for the host platform: the graph of a process in the workflow designer: cell id -> properties
package kd.bos.workflow.design.graph.model;

import com.alibaba.fastjson.JSONObject;

public class GraphModel {
    private final JSONObject cells;

    public GraphModel(JSONObject cells) {
        this.cells = cells == null ? new JSONObject() : cells;
    }

    public Object getCellProperties(String cellId) {
        return cells.getJSONObject(cellId);
    }
}
