// Stand-in for the host platform: the model of the tree of a tree list
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object id);

    void refreshNode(Object id);

    boolean isRootVisable();

    java.util.List<kd.bos.orm.query.QFilter> getTreeFilter();
}
