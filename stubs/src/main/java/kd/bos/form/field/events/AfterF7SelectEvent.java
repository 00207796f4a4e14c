// Stand-in for the host platform's field events: rows were chosen in an F7 list.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ListSelectedRowCollection listSelectedRowCollection;
    private int currentRowIndex = -1;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection listSelectedRowCollection) {
        super(source);
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    /** The entry row of the field, or -1 for a header field. */
    public AfterF7SelectEvent(Object source, ListSelectedRowCollection listSelectedRowCollection, int currentRowIndex) {
        this(source, listSelectedRowCollection);
        this.currentRowIndex = currentRowIndex;
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }

    /** The first row chosen, or null. */
    public ListSelectedRow getListSelectedRow() {
        return listSelectedRowCollection.isEmpty() ? null : listSelectedRowCollection.get(0);
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }
}
