// Stand-in for the host platform's form metadata: the place of a field on a form; its runtime
// control is the field's edit, required when the field is.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {

    private Field field;
    private boolean fireUpdEvt;

    public void setField(Field field) {
        this.field = field;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> meta = super.createControl();
        meta.put("fireUpdEvt", fireUpdEvt);
        meta.put("mustInput", field.isMustInput());
        return meta;
    }

    @Override
    protected FieldEdit newControl() {
        FieldEdit edit = field.createEdit();
        edit.setMustInput(field.isMustInput());
        return edit;
    }
}
