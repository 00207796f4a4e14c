// Stand-in for the host platform's containers: a panel and the controls in it (from the metadata).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.mvc.base.BaseView;

public class Container extends Control {

    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        for (String key : ((BaseView) getView()).getType().getContainers().getOrDefault(getKey(), new ArrayList<>())) {
            items.add(getView().getControl(key));
        }
        return items;
    }
}
