// Stand-in for the host platform's control events: hears the clicks on a list box's items.
package kd.bos.form.control.events;

public interface ListboxClickListener {

    void listboxClick(ListboxEvent event);
}
