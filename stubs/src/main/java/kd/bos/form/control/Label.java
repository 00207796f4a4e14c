// Stand-in for the host platform's controls: a label; its new text is sent to the browser.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public class Label extends Control {

    private String text;

    public String getText() {
        return text;
    }

    /** A label has no items: the listener hears nothing. */
    public void addItemClickListener(ItemClickListener listener) {
    }

    public void setText(String text) {
        this.text = text;
        send("label", text);
    }
}
