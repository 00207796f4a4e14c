// Stand-in for the host platform's controls: a tree; its nodes and the nodes checked are sent to the
// browser, and the user's clicks and checks on them reach the listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNode> roots = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        roots.add(node);
        send("nodes of", text(node));
    }

    public void deleteAllNodes() {
        roots.clear();
        treeState.getCheckedNodeIds().clear();
    }

    public void checkNodes(List<TreeNode> nodes) {
        List<String> ids = new ArrayList<>();
        for (TreeNode node : nodes) {
            treeState.getCheckedNodeIds().add(node.getId());
            ids.add(node.getId());
        }
        if (!ids.isEmpty()) {
            send("checked nodes of", String.join(", ", ids));
        }
    }

    public TreeState getTreeState() {
        return treeState;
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

    private TreeNode node(String nodeId) {
        TreeNode node = null;
        for (TreeNode root : roots) {
            node = node == null ? root.getTreeNode(nodeId) : node;
        }
        if (node == null) {
            throw new IllegalArgumentException("no node " + nodeId + " in " + getKey());
        }
        return node;
    }

    /** The user clicks a node. */
    public boolean nodeClick(String nodeId) {
        TreeNode node = node(nodeId);
        for (TreeNodeClickListener listener : treeNodeClickListeners) {
            listener.treeNodeClick(new TreeNodeEvent(this, node.getParentid(), nodeId));
        }
        return !treeNodeClickListeners.isEmpty();
    }

    /** The user checks a node. */
    public void check(String nodeId) {
        node(nodeId);
        if (!treeState.getCheckedNodeIds().contains(nodeId)) {
            treeState.getCheckedNodeIds().add(nodeId);
        }
        for (TreeNodeCheckListener listener : checkListeners) {
            listener.treeNodeCheck(new TreeNodeCheckEvent(this, nodeId));
        }
    }

    /** What the browser reports of the tree: the ids of the checked nodes. */
    public static class TreeState {

        private final List<String> checkedNodeIds = new ArrayList<>();

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }
}
