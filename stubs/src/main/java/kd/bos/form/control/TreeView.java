// Stand-in for the host platform's controls: a tree. Its nodes and the nodes checked are sent to the
// browser; the user checks nodes with the shell's "check" command.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;

public class TreeView extends Control {

    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNode> roots = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void deleteAllNodes() {
        roots.clear();
        treeState.getCheckedNodeIds().clear();
    }

    public void addNode(TreeNode node) {
        roots.add(node);
        send("nodes of", text(node));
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

    /** The user checks the node of that id. */
    public void check(String nodeId) {
        if (find(roots, nodeId) == null) {
            throw new IllegalArgumentException("tree " + getKey() + " has no node " + nodeId);
        }
        if (!treeState.getCheckedNodeIds().contains(nodeId)) {
            treeState.getCheckedNodeIds().add(nodeId);
        }
        for (TreeNodeCheckListener listener : checkListeners) {
            listener.treeNodeCheck(new TreeNodeCheckEvent(this, nodeId));
        }
    }

    private static TreeNode find(List<TreeNode> nodes, String id) {
        for (TreeNode node : nodes == null ? new ArrayList<TreeNode>() : nodes) {
            TreeNode found = id.equals(node.getId()) ? node : find(node.getChildren(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A node as text: "text [child, child [grandchild]]". */
    private static String text(TreeNode node) {
        if (node.getChildren() == null) {
            return node.getText();
        }
        List<String> children = new ArrayList<>();
        for (TreeNode child : node.getChildren()) {
            children.add(text(child));
        }
        return node.getText() + " [" + String.join(", ", children) + "]";
    }

    /** What the browser reports of the tree: the ids of the checked nodes. */
    public static class TreeState {

        private final List<String> checkedNodeIds = new ArrayList<>();

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }
}
