// Stand-in for the host platform's controls: the grid of an entry, its selected rows, row clicks, cell
// double clicks, hyperlink clicks, required columns, the column controls it holds and cell styles.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.stub.Client;

public class EntryGrid extends Container {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    /** A listener added again is heard once, as in the host, where plug-ins live for one request. */
    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public void addCellClickListener(CellClickListener listener) {
        if (!cellClickListeners.contains(listener)) {
            cellClickListeners.add(listener);
        }
    }

    /** The user double-clicks a cell: its row becomes the current, selected one; cell and row listeners hear of it. */
    public void cellDoubleClick(String fieldKey, int row) {
        selectRows = new int[] {row};
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        for (CellClickListener listener : new ArrayList<>(cellClickListeners)) {
            listener.cellDoubleClick(new CellClickEvent(this, row, fieldKey));
        }
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowDoubleClick(new RowClickEvent(this, row));
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** The user clicks the hyperlink of a field in a row. */
    public void hyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener listener : hyperLinkListeners) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    /** The edits of the entry's fields, one a column. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        for (IDataEntityProperty property : ((EntryProp) getView().getModel().getProperty(getKey())).getItemType().getProperties()) {
            if (property instanceof FieldProp && !"id".equals(property.getName()) && !"seq".equals(property.getName())) {
                edits.add(getView().getControl(property.getName()));
            }
        }
        return edits;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Selects the rows (-1 selects none); one row selected also becomes the entry's current row. */
    public void selectRows(int... rows) {
        selectRows = Arrays.stream(rows).filter(row -> row >= 0).toArray();
        if (selectRows.length == 1) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), selectRows[0]);
        }
        send("selected rows of", Arrays.toString(selectRows));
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

    public void setRowBackcolor(String color, int[] rows) {
        send("back color of", color + " " + Arrays.toString(rows));
    }

    public void setPageRows(int pageRows) {
        send("page rows of", pageRows);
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
