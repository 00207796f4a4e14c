// Stand-in for the host platform's controls: a tree; its nodes are sent to the browser, and it keeps
// them, the focused node and the checked ones (the user's checks reach the check listeners). A node click (the user's, or one the server makes) focuses the node and
// the click listeners hear of it, and of a double click; the focused node is the one selected. A node added
// goes under the shown node its parent id names. A tree list's view loads the children of a node when asked for.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.list.TreeListView;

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

    public TreeState getTreeState() {
        return treeState;
    }

    /** Shows the node (in place of a shown node of the same id), under its parent when that is shown. */
    public void addNode(TreeNode node) {
        TreeNode parent = node.getParentid() == null ? null : getNode(node.getParentid());
        if (parent == null) {
            roots.removeIf(shown -> shown.getId().equals(node.getId()));
            roots.add(node);
        } else {
            parent.deleteChildNode(node.getId());
            parent.addChild(node);
        }
        send("nodes of", text(node));
    }

    /** Shows the node in place of the shown node of its id. */
    public void updateNode(TreeNode node) {
        roots.replaceAll(shown -> shown.getId().equals(node.getId()) ? node : shown);
        TreeNode parent = node.getParentid() == null ? null : getNode(node.getParentid());
        if (parent != null) {
            parent.getChildren().replaceAll(child -> child.getId().equals(node.getId()) ? node : child);
        }
        send("nodes of", text(node));
    }

    public void setMulti(boolean multi) {
    }

    public void setRootVisible(boolean visible) {
    }

    public void setDraggable(boolean draggable) {
    }

    public void setDroppable(boolean droppable) {
    }

    public void deleteAllNodes() {
        roots.clear();
        treeState.checkedNodeIds.clear();
        treeState.focusNode = null;
        send("nodes cleared of", null);
    }

    public void checkNodes(List<TreeNode> nodes) {
        List<String> ids = new ArrayList<>();
        for (TreeNode node : nodes) {
            treeState.checkedNodeIds.add(node.getId());
            ids.add(node.getId());
        }
        if (!ids.isEmpty()) {
            send("checked nodes of", String.join(", ", ids));
        }
    }

    /** The user checks a node. */
    public void check(String nodeId) {
        shownNode(nodeId);
        if (!treeState.checkedNodeIds.contains(nodeId)) {
            treeState.checkedNodeIds.add(nodeId);
        }
        for (TreeNodeCheckListener listener : checkListeners) {
            listener.treeNodeCheck(new TreeNodeCheckEvent(this, nodeId));
        }
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
        treeState.focusNode = node;
        send("focused node of", node.getId());
    }

    public void expand(String nodeId) {
    }

    public void showNode(String nodeId) {
        send("shown node of", nodeId);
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

    /** A node the tree shows, which the user acts on. */
    private TreeNode shownNode(String nodeId) {
        TreeNode node = getNode(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("no node " + nodeId + " in " + getKey());
        }
        return node;
    }

    /** The user clicks a node. */
    public boolean nodeClick(String nodeId) {
        TreeNode node = shownNode(nodeId);
        treeNodeClick(node.getParentid(), nodeId);
        return !treeNodeClickListeners.isEmpty();
    }

    /** The user double-clicks a node. */
    public boolean nodeDoubleClick(String nodeId) {
        TreeNode node = shownNode(nodeId);
        treeState.focusNodeId = nodeId;
        treeState.focusNode = node;
        TreeNodeEvent event = new TreeNodeEvent(this, node.getParentid(), nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(treeNodeClickListeners)) {
            listener.treeNodeDoubleClick(event);
        }
        return !treeNodeClickListeners.isEmpty();
    }

    public void treeNodeClick(String parentNodeId, String nodeId) {
        treeState.focusNodeId = nodeId;
        treeState.focusNode = getNode(nodeId);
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
        private TreeNode focusNode;
        private final List<String> checkedNodeIds = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }

        public List<String> getSelectedNodeId() {
            List<String> ids = new ArrayList<>();
            if (focusNode != null) {
                ids.add(focusNode.getId());
            }
            return ids;
        }

        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> nodes = new ArrayList<>();
            if (focusNode != null) {
                Map<String, Object> node = new LinkedHashMap<>();
                node.put("id", focusNode.getId());
                node.put("parentid", focusNode.getParentid());
                node.put("text", focusNode.getText());
                nodes.add(node);
            }
            return nodes;
        }
    }
}
