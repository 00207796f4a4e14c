// Stand-in for the host platform's data set API: the rows of a query, read once; a copy, a filter by
// a plain expression ("parentid != 0 and isdelete != \"delete\"") or a cache of the rows not read yet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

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

    /** The rows not read yet that meet every "field op value" of the expression (==, !=, >, <, and). */
    public DataSet filter(String expression) {
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rows.subList(next, rows.size())) {
            boolean meets = true;
            for (String condition : expression.split("\\s+and\\s+")) {
                meets &= meets(new Row(names, row), condition.trim().split("\\s+", 3));
            }
            if (meets) {
                kept.add(row);
            }
        }
        return new DataSet(names, kept);
    }

    private static boolean meets(Row row, String[] condition) {
        Object value = row.get(condition[0]);
        String text = condition[2];
        Object wanted = text.startsWith("\"") ? text.substring(1, text.length() - 1) : new java.math.BigDecimal(text);
        int compared = value instanceof Number && wanted instanceof java.math.BigDecimal
                ? new java.math.BigDecimal(value.toString()).compareTo((java.math.BigDecimal) wanted)
                : Objects.equals(value == null ? null : value.toString(), wanted) ? 0 : 1;
        switch (condition[1]) {
            case "==":
            case "=":
                return compared == 0;
            case "!=":
            case "<>":
                return compared != 0;
            case ">":
                return compared > 0;
            case "<":
                return compared < 0;
            default:
                throw new IllegalArgumentException("no operator " + condition[1]);
        }
    }

    /** Keeps the rows not read yet under the hint's id (Algo.getCacheDataSet). */
    public CachedDataSet cache(CacheHint hint) {
        CachedDataSet cached = new CachedDataSet(names, new ArrayList<>(rows.subList(next, rows.size())),
                System.currentTimeMillis() + hint.getTimeoutMillis());
        Algo.put(hint.getCacheId(), cached);
        next = rows.size();
        return cached;
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
