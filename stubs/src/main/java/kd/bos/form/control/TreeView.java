// Stand-in for the host platform's controls: a tree; its nodes are sent to the browser and the
// user's clicks on them reach the listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNode> roots = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        roots.add(node);
        send("nodes of", text(node));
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

    /** The user clicks a node. */
    public boolean nodeClick(String nodeId) {
        TreeNode node = null;
        for (TreeNode root : roots) {
            node = node == null ? root.getTreeNode(nodeId) : node;
        }
        if (node == null) {
            throw new IllegalArgumentException("no node " + nodeId + " in " + getKey());
        }
        for (TreeNodeClickListener listener : treeNodeClickListeners) {
            listener.treeNodeClick(new TreeNodeEvent(this, node.getParentid(), nodeId));
        }
        return !treeNodeClickListeners.isEmpty();
    }
}
