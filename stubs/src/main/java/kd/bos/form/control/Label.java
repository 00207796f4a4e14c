// Stand-in for the host platform's controls: a label; its new text is sent to the browser.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

public class Label extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    private String text;

    public String getText() {
        return text;
    }

    /** A label has no items: the listener is kept, and hears nothing. */
    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public void setText(String text) {
        this.text = text;
        send("label", text);
    }
}
