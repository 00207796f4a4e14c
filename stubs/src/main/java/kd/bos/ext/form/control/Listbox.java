// Stand-in for the host platform's controls: a list box; its items are sent to the browser, one is
// active, and a click on an item reaches the click listeners.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {

    private final List<ListboxClickListener> listeners = new ArrayList<>();
    private final List<ListboxItem> items = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener listener) {
        listeners.add(listener);
    }

    public void addItems(List<ListboxItem> added) {
        items.addAll(added);
        List<String> shown = new ArrayList<>();
        for (ListboxItem item : items) {
            shown.add(item.getId() + "=" + item.getContent());
        }
        send("items of", String.join(", ", shown));
    }

    public void activeItem(String itemId) {
        send("active item of", itemId);
    }

    /** The user clicks the item of that id; false when the list box has no such item. */
    public boolean itemClick(String itemId) {
        if (items.stream().noneMatch(item -> item.getId().equals(itemId))) {
            return false;
        }
        activeItem(itemId);
        for (ListboxClickListener listener : new ArrayList<>(listeners)) {
            listener.listboxClick(new ListboxEvent(this, itemId));
        }
        return true;
    }
}
