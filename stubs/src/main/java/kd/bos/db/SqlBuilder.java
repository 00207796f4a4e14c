// Stand-in for the host platform's raw SQL API: SQL text built in pieces, each with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** "field IN (?, ...)" with the values as its parameters. */
    public SqlBuilder appendIn(String field, List<?> values) {
        sql.append(field).append(" IN (").append(String.join(",", java.util.Collections.nCopies(values.size(), "?"))).append(')');
        params.addAll(values);
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
