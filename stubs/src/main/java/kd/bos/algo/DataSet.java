// Stand-in for the host platform's data set API: the rows of a query, read once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final List<String> names = new ArrayList<>();
    private final List<Object[]> rows;
    private int next;

    public DataSet(List<String> names, List<Object[]> rows) {
        for (String name : names) {
            this.names.add(name.toLowerCase());
        }
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(names, rows.get(next++));
    }

    public DataSet copy() {
        return new DataSet(names, rows.subList(next, rows.size()));
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
