// Stand-in for the host platform: a tree; it keeps the nodes shown, the focus, the checks and what is expanded
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState state = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener l) {
        clickListeners.add(l);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return clickListeners;
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener l) {
        queryListeners.add(l);
    }

    public List<TreeNodeQueryListener> getTreeNodeQueryListeners() {
        return queryListeners;
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener l) {
        checkListeners.add(l);
    }

    public List<TreeNodeCheckListener> getTreeNodeCheckListeners() {
        return checkListeners;
    }

    /** The nodes shown, top level first. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** The shown node with that id, or null. */
    public TreeNode findNode(String id) {
        for (TreeNode n : nodes) {
            TreeNode f = n.getTreeNode(id);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    public void addNode(TreeNode node) {
        ui(); // the console's show lists the trees of the keys it knows
        TreeNode parent = node.getParentid() == null ? null : findNode(node.getParentid());
        TreeNode old = findNode(node.getId());
        if (old != null && old != node) {
            deleteNode(node.getId());
        }
        if (parent != null && parent != node) {
            parent.addChild(node);
        } else if (!nodes.contains(node)) {
            nodes.add(node);
        }
    }

    public void addNodes(List<TreeNode> list) {
        list.forEach(this::addNode);
    }

    public void updateNode(TreeNode node) {
        TreeNode old = findNode(node.getId());
        if (old != null) {
            old.setText(node.getText());
            old.setData(node.getData());
            old.setDisabled(node.isDisabled());
            if (node.getChildren() != null) {
                old.setChildren(node.getChildren());
            }
        } else {
            addNode(node);
        }
    }

    public void updateNodes(List<TreeNode> list) {
        list.forEach(this::updateNode);
    }

    public void deleteNode(String id) {
        nodes.removeIf(n -> id.equals(n.getId()));
        nodes.forEach(n -> n.deleteChildNode(id));
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void expand(String nodeId) {
        state.expanded.add(nodeId);
    }

    public void collapse(String nodeId) {
        state.expanded.remove(nodeId);
    }

    /** Focuses the shown node with the given node's id (the given one when none is shown). */
    public void focusNode(TreeNode node) {
        TreeNode shown = findNode(node.getId());
        state.focusNode = shown == null ? node : shown;
    }

    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode n = findNode(nodeId);
        state.focusNode = n == null ? new TreeNode(parentId, nodeId, nodeId) : n;
    }

    public void checkNode(TreeNode node) {
        state.checked.put(node.getId(), node);
    }

    public void checkNodes(List<TreeNode> list) {
        list.forEach(this::checkNode);
    }

    public void checkNodesWithoutChild(List<TreeNode> list) {
        list.forEach(this::checkNode);
    }

    public void uncheckNode(String id) {
        state.checked.remove(id);
    }

    public void uncheckNodes(List<String> ids) {
        ids.forEach(state.checked::remove);
    }

    public void unCheckNodesWithoutChild(List<String> ids) {
        uncheckNodes(ids);
    }

    public void setRootVisible(boolean visible) {
        ui().put("rootvisible", visible);
    }

    /**
     * The argument is ignored because the body is empty, so nothing changes; on the platform's
     * tree this setting decides whether nodes can be dragged.
     */
    public void setDraggable(boolean draggable) {
    }

    /**
     * The argument is ignored because the body is empty, so nothing changes; on the platform's
     * tree this setting decides whether nodes accept drops.
     */
    public void setDroppable(boolean droppable) {
    }

    /**
     * The argument is ignored because the body is empty, so the tree keeps its checks the same way
     * either way; on the platform's tree this setting switches multiple selection.
     */
    public void setMulti(boolean multi) {
    }

    /**
     * The body is empty, so nothing happens for the id; the platform's tree brings the node with
     * that id into view.
     */
    public void showNode(String id) {
    }

    public TreeState getTreeState() {
        return state;
    }

    /** What the tree shows: focus, checks and expanded nodes. */
    public static class TreeState {
        private TreeNode focusNode;
        private final Map<String, TreeNode> checked = new LinkedHashMap<>();
        private final List<String> expanded = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNode == null ? null : focusNode.getId();
        }

        public Map<String, Object> getFocusNode() {
            return focusNode == null ? null : toMap(focusNode);
        }

        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> l = new ArrayList<>();
            checked.values().forEach(n -> l.add(toMap(n)));
            return l;
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked.keySet());
        }

        public List<String> getExpandedNodes() {
            return expanded;
        }

        private static Map<String, Object> toMap(TreeNode n) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", n.getId());
            m.put("parentid", n.getParentid());
            m.put("text", n.getText());
            m.put("data", n.getData());
            m.put("isParent", n.getChildren() != null && !n.getChildren().isEmpty() || !n.isLeaf() && n.getChildren() != null);
            return m;
        }
    }
}
