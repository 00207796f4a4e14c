// Stand-in for the host platform's containers: a panel holding controls: those its form's metadata puts
// in it ("containers"), and those a plug-in builds at run time.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.mvc.base.BaseView;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    @Override
    public void bind(String key, IFormView view) {
        super.bind(key, view);
        if (view instanceof BaseView) {
            for (String item : ((BaseView) view).getType().getContainers().getOrDefault(key, new ArrayList<>())) {
                items.add(view.getControl(item));
            }
        }
    }

    public List<Control> getItems() {
        return items;
    }

    /** Removes the controls shown in this panel (forms shown in it under those keys). */
    public void deleteControls(String... keys) {
        items.removeIf(item -> java.util.Arrays.asList(keys).contains(item.getKey()));
        send("deleted controls of", String.join(", ", keys));
    }
}
