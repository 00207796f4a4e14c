// Stand-in for the host platform's list events: the plug-ins add their filters before a list loads.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<QFilter> customQFilters = new ArrayList<>();

    public SetFilterEvent(Object source) {
        super(source);
    }

    /** Adds a filter; a null adds none. */
    public void addCustomQFilter(QFilter filter) {
        if (filter != null) {
            customQFilters.add(filter);
        }
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
