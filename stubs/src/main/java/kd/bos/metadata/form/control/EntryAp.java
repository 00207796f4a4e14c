// Stand-in for the host platform's form metadata: an entry grid and its columns; its description
// lists the columns, its runtime control is the grid holding the columns' edits.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.container.ContainerAp;

public class EntryAp extends ContainerAp<EntryGrid> {

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> meta = super.createControl();
        meta.put("columns", meta.remove("items"));
        return meta;
    }

    @Override
    protected EntryGrid newControl() {
        return new EntryGrid();
    }
}
