// Stand-in for the host platform's field controls: the edit of a field; whether it is required (as its
// field is, until set) is sent to the browser (once the edit is on a form) and checked when the form is saved.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private Boolean mustInput;

    public String getFieldKey() {
        return getKey();
    }

    /** Shows or hides the field's column in the grid. */
    public void setVisible(String key, boolean visible) {
        send(visible ? "shown" : "hidden", null);
    }

    /** The field of the form's model the edit shows. */
    public IDataEntityProperty getProperty() {
        return getView().getModel().getProperty(getKey());
    }

    /** The entry the field is in, or null for a header field. */
    public String getEntryKey() {
        IDataEntityProperty property = getProperty();
        return property.getParent() == getView().getModel().getDataEntityType() ? null : ((DynamicObjectType) property.getParent()).getName();
    }

    /** Required as set on the edit, else as its field is. */
    public boolean isMustInput() {
        if (mustInput != null) {
            return mustInput;
        }
        IDataEntityProperty property = getView() == null ? null : getProperty();
        return property instanceof FieldProp && ((FieldProp) property).isMustInput();
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        if (getView() != null) {
            send(mustInput ? "required" : "not required", null);
        }
    }
}
