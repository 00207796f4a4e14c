// Stand-in for the host platform's list API: the filters a list applies to its rows.
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<QFilter> qFilters = new ArrayList<>();

    private QFilter filter;

    /** The list's own filter, which a plug-in may replace. */
    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
