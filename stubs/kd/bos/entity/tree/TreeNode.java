// Stand-in for the host platform: a node of a tree
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String parentid;
    private String id;
    private String text;
    private Object data;
    private List<TreeNode> children;
    private boolean isOpened;
    private boolean disabled;
    private boolean leaf;
    private boolean checkable = true;
    private String icon;
    private String longNumber;
    private String type;
    private java.util.Map<String, Object> labelPara;
    private int labelShowType;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    public TreeNode(String parentid, String id, String text, boolean leaf, Object data) {
        this(parentid, id, text, data);
        this.leaf = leaf;
        // the flag marks a parent node (callers pass true for groups): it starts with an empty child list
        this.children = leaf ? new ArrayList<>() : null;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new ArrayList<>(); // an empty list marks a node that can be expanded
        }
        nodes.forEach(this::addChild);
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public void setExpend(boolean expend) {
        this.isOpened = expend;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public java.util.Map<String, Object> getLabelPara() {
        return labelPara;
    }

    public void setLabelPara(java.util.Map<String, Object> labelPara) {
        this.labelPara = labelPara;
    }

    public int getLabelShowType() {
        return labelShowType;
    }

    public void setLabelShowType(int labelShowType) {
        this.labelShowType = labelShowType;
    }

    /** This node or a descendant with the id, or null. */
    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** This node or a descendant down to the given depth with the id, or null. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (children == null || depth <= 0) {
            return null;
        }
        for (TreeNode c : children) {
            TreeNode found = c.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void deleteChildNode(String nodeId) {
        if (children != null) {
            children.removeIf(c -> nodeId.equals(c.getId()));
            children.forEach(c -> c.deleteChildNode(nodeId));
        }
    }

    /** The tree as indented lines, for the console. */
    public void print(StringBuilder out, String indent) {
        out.append(indent).append(id).append(' ').append(text == null ? "" : text);
        if (disabled) {
            out.append(" [disabled]");
        }
        if (labelPara != null) {
            out.append(" ").append(labelPara);
        }
        out.append('\n');
        if (children != null) {
            for (TreeNode c : children) {
                c.print(out, indent + "  ");
            }
        }
    }

    @Override
    public String toString() {
        return id + " " + text;
    }
}
