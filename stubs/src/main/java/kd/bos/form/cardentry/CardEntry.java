// Stand-in for the host platform's card entry: an entry shown as cards, one a row; fields of a card
// can be hidden or shown.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    public void setChildVisible(boolean visible, int row, String... keys) {
        send((visible ? "shown" : "hidden") + " in row " + (row + 1) + " of", String.join(", ", keys));
    }
}
