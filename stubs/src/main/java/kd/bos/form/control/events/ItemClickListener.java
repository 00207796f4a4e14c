// Stand-in for the host platform's control events: hears clicks on toolbar items, and each click
// before it happens (it can be cancelled then).
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    void itemClick(ItemClickEvent evt);
}
