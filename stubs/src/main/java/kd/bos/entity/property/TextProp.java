// Stand-in for the host platform's entity API: a text field, as a plug-in adds one at run time.
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    public TextProp() {
        super(null, "text");
    }

    @Override
    public void setName(String name) {
        super.setName(name);
        setColumn("f" + name);
    }
}
