// Stand-in for the host platform: the proxy that fires a form's events on its plug-ins
package kd.bos.form.plugin;

import kd.bos.mvc.form.FormView;

public class FormViewPluginProxy {
    protected final FormView view;

    public FormViewPluginProxy(FormView view) {
        this.view = view;
    }
}
