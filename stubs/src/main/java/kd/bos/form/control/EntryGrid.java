// Stand-in for the host platform's controls: the grid of an entry, its selected rows, row clicks and
// required columns, cell styles.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.stub.Client;

public class EntryGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        selectRows = rows.clone();
        send("selected rows of", Arrays.toString(rows));
    }

    /** The user clicks a row: it becomes the selection and the row listeners hear of it. */
    public void rowClick(int row) {
        selectRows = new int[] {row};
        entryRowClick(row);
    }

    public String getEntryKey() {
        return getKey();
    }

    /** A row click made by the server: the row listeners hear of it. */
    public void entryRowClick(int row) {
        for (RowClickEventListener listener : rowClickListeners) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** Styles of single cells, each for its row and field. */
    public void setCellStyle(List<kd.bos.entity.report.CellStyle> styles) {
        List<String> shown = new ArrayList<>();
        for (kd.bos.entity.report.CellStyle style : styles) {
            shown.add((style.getRow() + 1) + "." + style.getFieldKey() + " " + style.getForeColor());
        }
        send("cell styles of", String.join(", ", shown));
    }

    public void setMustInput(String fieldKey, boolean mustInput) {
        Client.send((mustInput ? "required " : "not required ") + getKey() + "." + fieldKey, null);
    }
}
