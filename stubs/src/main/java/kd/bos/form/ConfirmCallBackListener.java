// Stand-in for the host platform's form API: which plug-in hears the answer to a confirm box.
package kd.bos.form;

import java.io.Serializable;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConfirmCallBackListener implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String callBackId;
    private final AbstractFormPlugin plugin;

    /** Every plug-in of the form hears the answer. */
    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }
}
