// Stand-in for the host platform's list API: a selected row of a list.
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object primaryKeyValue;
    private final int rowKey;
    private String number;
    private String name;

    public ListSelectedRow(Object primaryKeyValue) {
        this(primaryKeyValue, 0);
    }

    /** A row of a list, at that index of the rows it shows. */
    public ListSelectedRow(Object primaryKeyValue, int rowKey) {
        this.primaryKeyValue = primaryKeyValue;
        this.rowKey = rowKey;
    }

    public int getRowKey() {
        return rowKey;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
