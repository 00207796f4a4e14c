// Stand-in for the host platform's control events: hears a field getting the focus.
package kd.bos.form.control.events;

public interface InputFocusListener {

    void inputFocus(FireFocusEvent event);
}
