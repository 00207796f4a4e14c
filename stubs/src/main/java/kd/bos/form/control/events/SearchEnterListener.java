// Stand-in for the host platform's control events: hears a search box's Enter and its suggestions.
package kd.bos.form.control.events;

import java.util.List;

public interface SearchEnterListener {

    void search(SearchEnterEvent event);

    default List<String> getSearchList(SearchEnterEvent event) {
        return null;
    }
}
