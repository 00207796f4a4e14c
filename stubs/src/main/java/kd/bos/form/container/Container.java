// Stand-in for the host platform's containers: a panel holding controls, such as those a plug-in
// builds at run time.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    /** Removes the controls shown in this panel (forms shown in it under those keys). */
    public void deleteControls(String... keys) {
        items.removeIf(item -> java.util.Arrays.asList(keys).contains(item.getKey()));
        send("deleted controls of", String.join(", ", keys));
    }
}
