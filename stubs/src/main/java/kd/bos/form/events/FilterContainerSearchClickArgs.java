// Stand-in for the host platform's list events: the search of a list's filter panel was clicked.
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerSearchClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }
}
