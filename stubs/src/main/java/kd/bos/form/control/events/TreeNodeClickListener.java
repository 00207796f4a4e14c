// Stand-in for the host platform's control events: hears clicks and double clicks on the nodes of a tree.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    void treeNodeClick(TreeNodeEvent evt);

    default void treeNodeDoubleClick(TreeNodeEvent evt) {
    }
}
