// Stand-in for the host platform's tree model: the root node of a tree list and its current node.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {

    TreeNode getRoot();

    void setRoot(TreeNode root);

    TreeNode createRootNode();

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    TreeNode refreshNode(Object nodeId);
}
