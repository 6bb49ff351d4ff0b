// Stand-in for the host platform: the model of a tree list's tree built for an entity type
package kd.bos.mvc.list;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {
    private final String pageId;
    private final MainEntityType entityType;
    private TreeNode root;
    private Object currentNodeId;

    public TreeListModel(String pageId, MainEntityType entityType) {
        this.pageId = pageId;
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setCache(IPageCache cache) {
    }

    public void setPluginProxy(ListViewPluginProxy proxy) {
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object id) {
        currentNodeId = id;
    }

    @Override
    public void refreshNode(Object id) {
    }

    @Override
    public boolean isRootVisable() {
        return true;
    }

    @Override
    public QFilter getTreeFilter() {
        return null;
    }
}
