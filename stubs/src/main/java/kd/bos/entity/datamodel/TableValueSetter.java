// Stand-in for the host platform's form data model: rows of values to create in an entry at once.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            while (rows.size() <= i) {
                rows.add(new Object[0]);
            }
            Object[] row = Arrays.copyOf(rows.get(i), fields.size());
            row[fields.size() - 1] = values[i];
            rows.set(i, row);
        }
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public void set(String field, Object value, int row) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
        while (rows.size() <= row) {
            rows.add(new Object[0]);
        }
        Object[] values = rows.get(row);
        int index = fields.indexOf(field);
        if (values.length <= index) {
            values = Arrays.copyOf(values, fields.size());
            rows.set(row, values);
        }
        values[index] = value;
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    public Object get(String field, int row) {
        int index = fields.indexOf(field);
        Object[] values = rows.get(row);
        return index < values.length ? values[index] : null;
    }
}
