// Stand-in for the host platform's field controls: a text field.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
