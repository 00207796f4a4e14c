// Stand-in for the host platform's controls: a control of a form, with the listeners of its clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.stub.Client;

public class Control {

    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    /** Called by the view that creates the control. */
    public void bind(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The form binds its data: the control shows its own (a list its rows). */
    public void bindData() {
    }

    public boolean click() {
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            BeforeClickEvent before = new BeforeClickEvent(this);
            listener.beforeClick(before);
            if (!before.isCancel()) {
                listener.click(new EventObject(this));
            }
        }
        return !clickListeners.isEmpty();
    }

    /** Sends what the browser would be told about this control. */
    protected void send(String kind, Object detail) {
        Client.send(kind + " " + key, detail);
    }
}
