// Stand-in for the host platform's control events: hears a filter container's search.
package kd.bos.form.control.events;

public interface AfterSearchClickListener {

    void click(SearchClickEvent e);
}
