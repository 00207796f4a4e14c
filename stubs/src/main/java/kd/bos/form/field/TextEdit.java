// Stand-in for the host platform's field controls: a text field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.FireFocusEvent;
import kd.bos.form.control.events.InputFocusListener;

public class TextEdit extends FieldEdit {

    private final List<InputFocusListener> focusListeners = new ArrayList<>();

    public void addInputFocusListener(InputFocusListener listener) {
        focusListeners.add(listener);
    }

    /** The user puts the cursor into the field. */
    public boolean focus() {
        for (InputFocusListener listener : focusListeners) {
            listener.inputFocus(new FireFocusEvent(this));
        }
        return !focusListeners.isEmpty();
    }
}
