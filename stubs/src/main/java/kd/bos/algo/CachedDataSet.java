// Stand-in for the host platform's data set API: the rows of a data set kept under a cache id, read
// by position as often as needed until the cache times out.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class CachedDataSet {

    private final List<String> names;
    private final List<Object[]> rows;
    private final long expires;

    CachedDataSet(List<String> names, List<Object[]> rows, long expires) {
        this.names = names;
        this.rows = rows;
        this.expires = expires;
    }

    boolean expired() {
        return System.currentTimeMillis() > expires;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** The rows from start on, at most count of them. */
    public List<Row> getList(int start, int count) {
        List<Row> list = new ArrayList<>();
        for (int i = Math.max(0, start); i < rows.size() && i < start + count; i++) {
            list.add(new Row(names, rows.get(i)));
        }
        return list;
    }
}
