// Stand-in for the host platform's control events: hears clicks on toolbar items.
package kd.bos.form.control.events;

public interface ItemClickListener {

    void itemClick(ItemClickEvent evt);
}
