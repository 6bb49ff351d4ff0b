// Stand-in for the host platform: the base of a tree list's tree (its view, model and root)
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public abstract class AbstractTreeListView implements ITreeListView {
    protected IListView view;
    protected ITreeModel treeModel;
    protected TreeNode root;
    private TreeView treeView;

    public void initialize(IListView view, TreeView treeView) {
        this.view = view;
        this.treeView = treeView;
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    public TreeNode getRoot() {
        return root;
    }

    @Override
    public TreeView getTreeView() {
        return treeView;
    }

    /**
     * In this stub refreshing a node does nothing; in the platform the named node of the tree is
     * reloaded.
     */
    @Override
    public void refreshTreeNode(String nodeId) {
    }

    @Override
    public void focusNode(String nodeId) {
        treeView.treeNodeClick(null, nodeId);
        getTreeModel().setCurrentNodeId(nodeId);
    }
}
