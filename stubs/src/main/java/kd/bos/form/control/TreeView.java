// Stand-in for the host platform's controls: a tree. The nodes the server adds are kept and printed;
// a click or double click on a node (the shell's "node" command) reaches the listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        send("nodes of", SerializationUtils.toJsonString(node));
    }

    public void deleteAllNodes() {
        nodes.clear();
        send("nodes of", "[]");
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void showNode(String nodeId) {
        send("shown node of", nodeId);
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
        send("focused node of", node.getId());
    }

    /** A click on a node, by the user or by the server. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
        for (TreeNodeClickListener listener : clickListeners) {
            listener.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** The user double-clicks a node. */
    public void treeNodeDoubleClick(String parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
        for (TreeNodeClickListener listener : clickListeners) {
            listener.treeNodeDoubleClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** What the browser tells of the tree: the focused node. */
    public static class TreeState {

        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
