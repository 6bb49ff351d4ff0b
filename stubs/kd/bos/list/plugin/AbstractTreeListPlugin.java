// Stand-in for the host platform: the base of tree list plug-ins
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements ITreeListPlugin {
    public ITreeListView getTreeListView() {
        return ((IListView) getView()).getTreeListView();
    }

    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }
}
