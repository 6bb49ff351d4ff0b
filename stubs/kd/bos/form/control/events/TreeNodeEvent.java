// Stand-in for the host platform: a tree node event
package kd.bos.form.control.events;

public class TreeNodeEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final Object parentNodeId;
    private final Object nodeId;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
