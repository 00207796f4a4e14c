// Stand-in for the host platform's tree list plug-in base: a list plug-in that also hears the events
// of the list's tree; they do nothing until a plug-in overrides them.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;

public abstract class StandardTreeListPlugin extends AbstractListPlugin {

    protected ITreeListView treeListView;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        treeListView = view instanceof ITreeListView ? (ITreeListView) view : null;
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public ITreeModel getTreeModel() {
        return treeListView.getTreeModel();
    }

    public void initializeTree(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void expendTreeNode(TreeNodeEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }
}
