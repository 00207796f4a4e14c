// Stand-in for the host platform's controls: the grid of a tree entry; expanding a row is sent to the browser.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    public void expand(int row) {
        send("expanded row of", row + 1);
    }
}
