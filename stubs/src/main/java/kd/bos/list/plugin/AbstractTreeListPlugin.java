// Stand-in for the host platform's list plug-in base: a list plug-in of a form with a tree beside the list.
package kd.bos.list.plugin;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
}
