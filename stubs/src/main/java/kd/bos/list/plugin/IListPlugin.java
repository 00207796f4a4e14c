// Stand-in for the host platform's list plug-in interface: the list events a list plug-in hears.
package kd.bos.list.plugin;

import kd.bos.form.events.HyperLinkClickArgs;

public interface IListPlugin {

    /** A click on a field's hyperlink in a list row; cancelled, the host does not open the row's bill. */
    void billListHyperLinkClick(HyperLinkClickArgs args);
}
