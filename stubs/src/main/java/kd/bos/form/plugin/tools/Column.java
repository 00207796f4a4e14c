// Stand-in for the host platform's plug-in tools: a column of a query result, its name and SQL type.
package kd.bos.form.plugin.tools;

public class Column {

    private String name;
    private int cType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getcType() {
        return cType;
    }

    public void setcType(int cType) {
        this.cType = cType;
    }
}
