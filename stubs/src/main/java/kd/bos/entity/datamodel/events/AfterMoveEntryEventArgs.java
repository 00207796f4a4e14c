// Stand-in for the host platform's form data model: the event after entry rows were moved up or down.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

public class AfterMoveEntryEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final EntryProp entryProp;
    private final int[] rowIndexs;

    public AfterMoveEntryEventArgs(Object source, EntryProp entryProp, int[] rowIndexs) {
        super(source);
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
