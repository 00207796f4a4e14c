// Stand-in for the host platform's controls: a toolbar, whose item clicks go to its listeners unless
// one of them cancels the click beforehand. Where the form's metadata lists the toolbar's items
// ("containers"), it hears only those.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.base.BaseView;

public class Toolbar extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public boolean itemClick(String itemKey) {
        List<String> items = getView() instanceof BaseView ? ((BaseView) getView()).getType().getContainers().get(getKey()) : null;
        if (items != null && !items.contains(itemKey)) {
            return false;
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, itemKey);
        for (ItemClickListener listener : itemClickListeners) {
            listener.beforeItemClick(before);
            if (before.isCancel()) {
                return true;
            }
        }
        for (ItemClickListener listener : itemClickListeners) {
            listener.itemClick(new ItemClickEvent(this, itemKey, itemKey));
        }
        return !itemClickListeners.isEmpty();
    }
}
