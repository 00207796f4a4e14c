// Stand-in for the host platform's controls: a tree. It keeps the nodes sent to it and the focused
// node; a node click (the user's, or one the server makes) focuses the node and the click listeners
// hear of it. A tree list's view loads the children of a node when they are asked for.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.list.TreeListView;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** Shows the node (in place of a shown node of the same id). */
    public void addNode(TreeNode node) {
        nodes.removeIf(shown -> shown.getId().equals(node.getId()));
        nodes.add(node);
        send("node added to", node);
    }

    public void deleteAllNodes() {
        nodes.clear();
        send("nodes cleared of", null);
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
        send("focused node of", node);
    }

    /** A node the tree shows, or null. */
    public TreeNode getNode(String nodeId) {
        for (TreeNode node : nodes) {
            TreeNode found = node.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void treeNodeClick(String parentNodeId, String nodeId) {
        treeState.focusNodeId = nodeId;
        TreeNodeEvent event = new TreeNodeEvent(this, parentNodeId, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(event);
        }
    }

    /** The children of the node are loaded and shown (in a tree list). */
    public void queryTreeNodeChildren(String parentNodeId, String nodeId) {
        if (getView() instanceof TreeListView) {
            ((TreeListView) getView()).loadChildren(nodeId);
        }
    }

    /** What the tree shows as chosen. */
    public static class TreeState {

        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
