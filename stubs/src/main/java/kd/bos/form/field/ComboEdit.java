// Stand-in for the host platform's field controls: a combo box; its items are sent to the browser
// (a hidden item is marked so).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private final List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    /** The items shown; null clears them. */
    public void setComboItems(List<ComboItem> items) {
        comboItems.clear();
        if (items == null) {
            items = new ArrayList<>();
        }
        comboItems.addAll(items);
        List<String> shown = new ArrayList<>();
        for (ComboItem item : items) {
            shown.add(item.getValue() + "=" + item.getCaption() + (item.isItemVisible() ? "" : " (hidden)"));
        }
        send("combo items of", String.join(", ", shown));
    }
}
