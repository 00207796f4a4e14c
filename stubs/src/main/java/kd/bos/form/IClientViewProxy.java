// Stand-in for the host platform's client proxy: what is sent straight to the browser is printed, and
// what the browser posted of a control's state is read.
package kd.bos.form;

public interface IClientViewProxy {

    void setEntryProperty(String key, String property, Object value);

    /** The state the browser posted for the control (e.g. a text area's cursor), or null. */
    Object getViewState(String key);

    void addAction(String action, Object param);
}
