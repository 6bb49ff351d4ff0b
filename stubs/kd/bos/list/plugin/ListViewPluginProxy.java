// Stand-in for the host platform: the proxy that fires a list's tree events on its plug-ins
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.form.FormView;

public class ListViewPluginProxy extends FormViewPluginProxy {
    private ITreeListView treeListView;

    public ListViewPluginProxy(FormView view) {
        super(view);
    }

    public void setTreeListView(ITreeListView treeListView) {
        this.treeListView = treeListView;
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public void fireInitializeTree() {
        view.fire(ITreeListPlugin.class, p -> p.initializeTree(new EventObject(view)));
    }

    public void fireSetCustomerParam() {
    }

    public void fireInitTreeToolbar() {
        view.fire(ITreeListPlugin.class, p -> p.initTreeToolbar(new EventObject(view)));
    }

    public void fireTreeToolbarClick(EventObject e) {
        view.log("tree toolbar " + ((kd.bos.form.control.Control) e.getSource()).getKey());
        view.fire(ITreeListPlugin.class, p -> p.treeToolbarClick(e));
    }
}
