// Stand-in for the host platform's entity metadata: a field as the designer describes it.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.FieldEdit;

public abstract class Field {

    private String id;
    private String key;
    private boolean mustInput;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The edit that shows this field on a form. */
    public abstract FieldEdit createEdit();
}
