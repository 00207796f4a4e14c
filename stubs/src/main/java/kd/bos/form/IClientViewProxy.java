// Stand-in for the host platform's client proxy: what is sent straight to the browser is printed.
package kd.bos.form;

public interface IClientViewProxy {

    void setEntryProperty(String key, String property, Object value);

    /** What the browser tells of a control's state (a text box's cursor...); the shell tells nothing. */
    default Object getViewState(String key) {
        return null;
    }

    /** An action sent straight to the browser. */
    default void addAction(String action, Object param) {
        kd.bos.stub.Client.send("action " + action, kd.bos.dataentity.serialization.SerializationUtils.toJsonString(param));
    }
}
