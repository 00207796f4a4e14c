// Stand-in for the host platform's entity metadata: a text field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;

public class TextField extends Field {

    @Override
    public FieldEdit createEdit() {
        return new TextEdit();
    }
}
