// Stand-in for the host platform's field controls: a text field, with the button beside it (its
// clicks reach the click listeners) and tips sent to the browser.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FireFocusEvent;
import kd.bos.form.control.events.InputFocusListener;

public class TextEdit extends FieldEdit {

    private final List<InputFocusListener> focusListeners = new ArrayList<>();

    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }

    public void addTips(Tips tips) {
        send("tips of", tips.getContent());
    }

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
