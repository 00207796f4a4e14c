// Stand-in for the host platform's list events: the filters of the rows a list is about to read; the
// plug-ins add their own.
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

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Adds a filter; a null adds none. */
    public void addCustomQFilter(QFilter filter) {
        if (filter != null) {
            qFilters.add(filter);
        }
    }
}
