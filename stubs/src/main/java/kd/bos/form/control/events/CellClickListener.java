// Stand-in for the host platform's control events: hears clicks and double clicks on cells of an
// entry grid.
package kd.bos.form.control.events;

public interface CellClickListener {

    void cellClick(CellClickEvent evt);

    void cellDoubleClick(CellClickEvent evt);
}
