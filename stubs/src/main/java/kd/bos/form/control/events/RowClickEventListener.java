// Stand-in for the host platform's control events: hears row clicks in an entry grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    void entryRowClick(RowClickEvent evt);
}
