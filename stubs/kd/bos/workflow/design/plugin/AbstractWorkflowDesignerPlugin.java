// Stand-in for the host platform: the workflow designer's plug-in; the designer form gets the process
// graph as its custom param "graph" ({CELL: properties})
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.workflow.design.graph.model.GraphModel;

public class AbstractWorkflowDesignerPlugin extends AbstractFormPlugin {
    public GraphModel getGraphModel() {
        return new GraphModel((JSONObject) getView().getFormShowParameter().getCustomParam("graph"));
    }
}
