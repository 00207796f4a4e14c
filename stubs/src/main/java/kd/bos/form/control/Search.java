// Stand-in for the host platform's controls: a search box; Enter reaches its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** The user types the text and presses Enter. */
    public boolean search(String text) {
        for (SearchEnterListener listener : enterListeners) {
            listener.search(new SearchEnterEvent(this, text));
        }
        return !enterListeners.isEmpty();
    }
}
