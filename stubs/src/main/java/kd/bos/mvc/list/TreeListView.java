// Stand-in for the host platform's tree list view (metadata "treeList"): a list with a tree of
// groups. Before the data the tree list plug-ins initialize the tree; after binding, the root is
// sent to the tree control "treeview" and its children are loaded. A node click goes to the
// plug-ins, then the rows are shown again (the plug-ins' setFilter reads the focused node).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.stub.Client;

public class TreeListView extends ListView implements ITreeListView {

    private final TreeListModel treeModel = new TreeListModel(this);
    private final TreeView treeView = new TreeView();

    public TreeListView(ListShowParameter parameter, MainEntityType type, BaseView parent) {
        super(parameter, type, parent);
        treeView.bind("treeview", this);
        createControlIndex(java.util.Collections.singletonList(treeView));
        treeView.addTreeNodeClickListener(e -> {
            treePlugins().forEach(p -> p.treeNodeClick(e));
            showRows();
        });
    }

    private List<StandardTreeListPlugin> treePlugins() {
        return getPlugins(StandardTreeListPlugin.class);
    }

    @Override
    public TreeView getTreeView() {
        return treeView;
    }

    @Override
    public TreeListModel getTreeModel() {
        return treeModel;
    }

    @Override
    protected void loadData() {
        treePlugins().forEach(p -> p.initializeTree(new EventObject(this)));
        super.loadData();
    }

    @Override
    protected void bindData() {
        super.bindData();
        showTree();
    }

    @Override
    public void refreshTreeView() {
        treePlugins().forEach(p -> p.initializeTree(new EventObject(this)));
        getTreeView().deleteAllNodes();
        showTree();
    }

    private void showTree() {
        TreeNode root = treeModel.getRoot();
        if (root != null) {
            getTreeView().addNode(root);
            loadChildren(root.getId());
        }
    }

    /** The plug-ins give the children of the node, which the tree shows under it. */
    public List<TreeNode> loadChildren(String nodeId) {
        RefreshNodeEvent event = new RefreshNodeEvent(getTreeView(), nodeId);
        treePlugins().forEach(p -> p.refreshNode(event));
        List<TreeNode> children = event.getChildNodes() == null ? new ArrayList<>() : event.getChildNodes();
        TreeNode node = getTreeView().getNode(nodeId);
        if (node != null) {
            node.setChildren(children);
        }
        List<String> shown = new ArrayList<>();
        children.forEach(child -> shown.add(child.toString()));
        Client.send("children of " + nodeId + " in treeview", String.join(", ", shown));
        return children;
    }
}
