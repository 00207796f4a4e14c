// Stand-in for the host platform's controls: a tree; its nodes are sent to the browser, and it keeps
// them and the focused node. A node click (the user's, or one the server makes) focuses the node and
// the click listeners hear of it. A tree list's view loads the children of a node when asked for.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.list.TreeListView;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNode> roots = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** Shows the node (in place of a shown node of the same id). */
    public void addNode(TreeNode node) {
        roots.removeIf(shown -> shown.getId().equals(node.getId()));
        roots.add(node);
        send("nodes of", text(node));
    }

    public void deleteAllNodes() {
        roots.clear();
        send("nodes cleared of", null);
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
        send("focused node of", node.getId());
    }

    public void expand(String nodeId) {
    }

    private static String text(TreeNode node) {
        StringBuilder text = new StringBuilder(node.getId() + "=" + node.getText());
        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
            List<String> children = new ArrayList<>();
            for (TreeNode child : node.getChildren()) {
                children.add(text(child));
            }
            text.append(" [").append(String.join(", ", children)).append("]");
        }
        return text.toString();
    }

    /** A node the tree shows, or null. */
    public TreeNode getNode(String nodeId) {
        TreeNode node = null;
        for (TreeNode root : roots) {
            node = node == null ? root.getTreeNode(nodeId) : node;
        }
        return node;
    }

    /** The user clicks a node. */
    public boolean nodeClick(String nodeId) {
        TreeNode node = getNode(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("no node " + nodeId + " in " + getKey());
        }
        treeNodeClick(node.getParentid(), nodeId);
        return !treeNodeClickListeners.isEmpty();
    }

    public void treeNodeClick(String parentNodeId, String nodeId) {
        treeState.focusNodeId = nodeId;
        TreeNodeEvent event = new TreeNodeEvent(this, parentNodeId, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(treeNodeClickListeners)) {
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
