// Stand-in for the host platform's control events: listens to nodes of a tree being checked.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {

    void treeNodeCheck(TreeNodeCheckEvent e);
}
