// Stand-in for the host platform's form API: a named parameter handed to an operation.
package kd.bos.form;

public class OperateParameter {

    private final String name;
    private final Object value;

    public OperateParameter(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
