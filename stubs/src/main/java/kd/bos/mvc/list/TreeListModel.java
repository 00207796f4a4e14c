// Stand-in for the host platform's tree list model: the root of a tree list (the host's fixed root
// id; a new root replaces the old) and the node whose children its view loads.
package kd.bos.mvc.list;

import java.util.ArrayList;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;

public class TreeListModel implements ITreeModel {

    public static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    private final TreeListView view;
    private TreeNode root;
    private Object currentNodeId;

    public TreeListModel(TreeListView view) {
        this.view = view;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public TreeNode createRootNode() {
        root = new TreeNode("", ROOT_ID, "全部");
        root.setChildren(new ArrayList<>());
        root.setIsOpened(true);
        return root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        currentNodeId = nodeId;
    }

    @Override
    public TreeNode refreshNode(Object nodeId) {
        view.loadChildren(nodeId.toString());
        return root == null ? null : root.getTreeNode(nodeId.toString(), Integer.MAX_VALUE);
    }

    /** How a node's text is made of {code} and {name}; none. */
    public String getTextFormat() {
        return null;
    }
}
