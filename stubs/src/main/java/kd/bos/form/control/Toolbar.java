// Stand-in for the host platform's controls: a toolbar, whose item clicks go to its listeners unless
// one of them cancels the click beforehand.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public boolean itemClick(String itemKey) {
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
