// Stand-in for the host platform's control events: a node of a tree was checked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String nodeId;

    public TreeNodeCheckEvent(Object source, String nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }
}
