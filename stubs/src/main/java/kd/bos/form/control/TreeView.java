// Stand-in for the host platform's controls: a tree; its nodes are sent to the browser and the
// user's clicks on them reach the listeners. A node goes under the shown node its parent id names; the
// node clicked or focused is the one selected.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNode> roots = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        TreeNode parent = node.getParentid() == null ? null : find(node.getParentid());
        if (parent == null) {
            roots.add(node);
        } else {
            parent.deleteChildNode(node.getId());
            parent.addChild(node);
        }
        send("nodes of", text(node));
    }

    /** Shows the node in place of the shown node with its id. */
    public void updateNode(TreeNode node) {
        for (int i = 0; i < roots.size(); i++) {
            if (roots.get(i).getId().equals(node.getId())) {
                roots.set(i, node);
            }
        }
        TreeNode parent = node.getParentid() == null ? null : find(node.getParentid());
        if (parent != null) {
            parent.getChildren().replaceAll(child -> child.getId().equals(node.getId()) ? node : child);
        }
        send("nodes of", text(node));
    }

    public void deleteAllNodes() {
        roots.clear();
        treeState.selected = null;
    }

    public void focusNode(TreeNode node) {
        treeState.selected = node;
    }

    public void setMulti(boolean multi) {
    }

    public void setRootVisible(boolean visible) {
    }

    public void setDraggable(boolean draggable) {
    }

    public void setDroppable(boolean droppable) {
    }

    public TreeState getTreeState() {
        return treeState;
    }

    private TreeNode find(String nodeId) {
        TreeNode node = null;
        for (TreeNode root : roots) {
            node = node == null ? root.getTreeNode(nodeId) : node;
        }
        return node;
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
        TreeNode node = find(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("no node " + nodeId + " in " + getKey());
        }
        treeState.selected = node;
        for (TreeNodeClickListener listener : treeNodeClickListeners) {
            listener.treeNodeClick(new TreeNodeEvent(this, node.getParentid(), nodeId));
        }
        return !treeNodeClickListeners.isEmpty();
    }

    /** What the browser reports of the tree: the node selected. */
    public static class TreeState {

        private TreeNode selected;

        public List<String> getSelectedNodeId() {
            List<String> ids = new ArrayList<>();
            if (selected != null) {
                ids.add(selected.getId());
            }
            return ids;
        }

        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> nodes = new ArrayList<>();
            if (selected != null) {
                Map<String, Object> node = new LinkedHashMap<>();
                node.put("id", selected.getId());
                node.put("parentid", selected.getParentid());
                node.put("text", selected.getText());
                nodes.add(node);
            }
            return nodes;
        }
    }
}
