// Stand-in for the host platform's list events: a list's filter panel is set up with its columns.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final FilterContainerInitEvent event = new FilterContainerInitEvent();

    public FilterContainerInitArgs(Object source) {
        super(source);
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    /** The panel's columns. */
    public static class FilterContainerInitEvent {

        private final List<FilterColumn> commonFilterColumns = new ArrayList<>();

        public List<FilterColumn> getCommonFilterColumns() {
            return commonFilterColumns;
        }
    }
}
