// Stand-in for the host platform's list events: the filters of a tree list's group nodes.
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BuildTreeListFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<QFilter> filters = new ArrayList<>();
    private boolean cancel;

    public BuildTreeListFilterEvent(Object source) {
        super(source);
    }

    public void addQFilter(QFilter filter) {
        filters.add(filter);
    }

    public List<QFilter> getQFilters() {
        return filters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
