// Stand-in for the host platform: finds the workflow designer's plug-in on a form
package kd.bos.workflow.design.util;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.design.plugin.AbstractWorkflowDesignerPlugin;

public class DesignerModelUtil {
    public static AbstractWorkflowDesignerPlugin getWorkflowDesignerPlugin(IFormView view) {
        for (IFormPlugin p : ((FormView) view).getPlugins()) {
            if (p instanceof AbstractWorkflowDesignerPlugin) {
                return (AbstractWorkflowDesignerPlugin) p;
            }
        }
        return null;
    }
}
