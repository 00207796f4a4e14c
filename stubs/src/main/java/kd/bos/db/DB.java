// Stand-in for the host platform's raw SQL API, on the H2 store. A result set names its columns in
// lower case, as the host's database gives them back.
package kd.bos.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.stub.Store;

/**
 * The route is ignored and all SQL runs on the one H2 store, while the host runs it on the
 * database the route names.
 */
public class DB {

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Store.update(sql, params);
        return true;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = Store.prepare(sql, params); ResultSet resultSet = statement.executeQuery()) {
            return handler.handle(lowerCaseNames(resultSet));
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    /** Runs the statement once for each row of parameters, as one batch. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement statement = Store.prepare(sql, null)) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    statement.setObject(i + 1, Store.toSql(row[i]));
                }
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    private static ResultSet lowerCaseNames(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        ResultSetMetaData lower = proxy(ResultSetMetaData.class, meta, (method, value) -> ("getColumnName".equals(method)
                || "getColumnLabel".equals(method)) && value != null ? value.toString().toLowerCase() : value);
        return proxy(ResultSet.class, resultSet, (method, value) -> "getMetaData".equals(method) ? lower : value);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, T target, java.util.function.BiFunction<String, Object, Object> answer) {
        return (T) Proxy.newProxyInstance(DB.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            try {
                return answer.apply(method.getName(), method.invoke(target, args));
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Store.Result result = Store.query(sql, params);
        return new DataSet(result.names, result.rows);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }
}
