// Stand-in for the host platform's data set API: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class Row {

    private final List<String> names;
    private final Object[] values;

    public Row(List<String> names, Object[] values) {
        this.names = names;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        int index = names.indexOf(name.toLowerCase());
        if (index < 0) {
            throw new IllegalArgumentException("no field " + name + " in " + names);
        }
        return values[index];
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public String getString(int index) {
        return getString(names.get(index));
    }

    public Long getLong(int index) {
        return getLong(names.get(index));
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : Long.valueOf(((Number) value).longValue());
    }

    public Integer getInteger(String name) {
        Object value = get(name);
        return value == null ? null : Integer.valueOf(((Number) value).intValue());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Boolean getBoolean(String name) {
        Object value = get(name);
        return value == null ? null : Boolean.valueOf(value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public Date getDate(int index) {
        return getDate(names.get(index));
    }
}
