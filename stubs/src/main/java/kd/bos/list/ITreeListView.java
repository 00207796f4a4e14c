// Stand-in for the host platform's list API: a list with a tree of groups beside it.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {

    TreeView getTreeView();

    ITreeModel getTreeModel();

    void refreshTreeView();
}
