// Stand-in for the host platform's form API: which plug-in of the parent form hears that a child
// form closed, and under which action id.
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object plugin;
    private final String actionId;

    public CloseCallBack() {
        this(null, null);
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    /** The plug-in itself, or its class name. */
    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
