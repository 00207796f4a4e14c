// Stand-in for the host platform's entity API: the primary key field "id" of an entity or entry.
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {

    public PKFieldProp(String column) {
        super("id", "long");
        setColumn(column);
    }
}
