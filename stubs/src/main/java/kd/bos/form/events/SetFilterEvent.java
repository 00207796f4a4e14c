// Stand-in for the host platform's list events: the list asks its plug-ins for filters of its rows.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<QFilter> qFilters;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    /** The filters of the rows; a plug-in adds its own. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
