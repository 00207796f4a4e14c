// Stand-in for the integration system's data-copy service (cloud "isc", app "iscb"): its database
// links (isc_database_link) and the test of a link, which really opens a JDBC connection with the
// link's settings: a MySQL link through the MariaDB driver, a "self" link to the host's own database.
// A data-copy trigger is executed in the background: the rows of its main source table (joined with
// its other source tables on their key fields) are read through their links and merged into the
// target table of the host's own database by the field links and the target's key fields; the run is
// an isc_data_copy_execution (state R running, S done, F failed, C cancelled, and the row counts).
package kd.isc.iscb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

public class ISCDataCopyService {

    private static final String CONNECT_TIMEOUT_MS = "3000";
    private static final String EXECUTION = "isc_data_copy_execution";
    private static final String TABLE = "t_" + EXECUTION;
    private static final Set<String> CANCELLED = ConcurrentHashMap.newKeySet();
    private static final ExecutorService COPIES = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ISCDataCopyService");
        thread.setDaemon(true);
        return thread;
    });

    /** Answers {success: Boolean, message: String}; the message is the driver's error text on failure. */
    public Map<String, Object> testConnection(String linkNumber) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject[] links = BusinessDataServiceHelper.load("isc_database_link", "id",
                new QFilter("number", "=", linkNumber).toArray());
        result.put("success", false);
        if (links.length == 0) {
            result.put("message", "no database link " + linkNumber);
            return result;
        }
        try (Connection connection = open(links[0])) {
            result.put("success", connection.isValid(3));
            result.put("message", "");
        } catch (SQLException e) {
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * Starts a trigger's copy: {number, main: source table name, tables: [{name, link: isc_database_link id,
     * table}], target: table, fields: [{table, field, dest, key}], joins: [{table, field, dest}]}. Answers
     * {success, execution_number} or {success false, msg}.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> execute(Map<String, Object> trigger) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        Map<String, Map<String, Object>> tables = new HashMap<>();
        for (Map<String, Object> table : (List<Map<String, Object>>) trigger.get("tables")) {
            if (BusinessDataServiceHelper.loadSingle(table.get("link"), "isc_database_link") == null) {
                result.put("msg", "no database link of source table " + table.get("name"));
                return result;
            }
            tables.put((String) table.get("name"), table);
        }
        if (!tables.containsKey(trigger.get("main"))) {
            result.put("msg", "trigger " + trigger.get("number") + " has no main source table");
            return result;
        }
        DynamicObject execution = BusinessDataServiceHelper.newDynamicObject(EXECUTION);
        execution.set("number", trigger.get("number") + "-" + Store.nextId());
        execution.set("trigger_number", trigger.get("number"));
        Object id = Store.save(execution);
        COPIES.execute(() -> copy(id, trigger, tables));
        result.put("success", true);
        result.put("execution_number", execution.getString("number"));
        return result;
    }

    /** Stops a running execution: it is marked cancelled first, then its copy stops before its next row. */
    public boolean cancelExecution(Object executionId) {
        boolean running = Store.update("UPDATE " + TABLE + " SET fstate = 'C' WHERE fid = ? AND fstate = 'R'", executionId) > 0;
        CANCELLED.add(String.valueOf(executionId));
        return running;
    }

    @SuppressWarnings("unchecked")
    private static void copy(Object id, Map<String, Object> trigger, Map<String, Map<String, Object>> tables) {
        try {
            String main = (String) trigger.get("main");
            List<Map<String, Object>> rows = read(tables.get(main));
            Store.update("UPDATE " + TABLE + " SET ftotal_count = ? WHERE fid = ?", rows.size(), id);
            List<Map<String, Object>> fields = (List<Map<String, Object>>) trigger.get("fields");
            Map<String, Map<String, Object>> joins = new HashMap<>();
            Map<String, Map<String, Map<String, Object>>> joined = new HashMap<>();
            for (Map<String, Object> join : (List<Map<String, Object>>) trigger.get("joins")) {
                if (tables.containsKey(join.get("table"))) {
                    joins.put((String) join.get("table"), join);
                    Map<String, Map<String, Object>> byKey = new HashMap<>();
                    for (Map<String, Object> row : read(tables.get(join.get("table")))) {
                        byKey.put(String.valueOf(row.get(((String) join.get("field")).toLowerCase())), row);
                    }
                    joined.put((String) join.get("table"), byKey);
                }
            }
            int[] counts = new int[3];
            for (Map<String, Object> row : rows) {
                if (CANCELLED.contains(String.valueOf(id))) {
                    break;
                }
                Map<String, Object> values = new LinkedHashMap<>();
                List<String> keys = new ArrayList<>();
                for (Map<String, Object> field : fields) {
                    if (field.get("field") == null || field.get("dest") == null) {
                        continue;
                    }
                    Map<String, Object> source = main.equals(field.get("table")) ? row
                            : joinedRow(row, joins.get(field.get("table")), joined.get(field.get("table")), main, fields);
                    values.put((String) field.get("dest"), source == null ? null : source.get(((String) field.get("field")).toLowerCase()));
                    if (Boolean.TRUE.equals(field.get("key"))) {
                        keys.add((String) field.get("dest"));
                    }
                }
                counts[merge((String) trigger.get("target"), values, keys)]++;
                Store.update("UPDATE " + TABLE + " SET fsuccess_count = ?, ffailed_count = ?, fignored_count = ? WHERE fid = ?",
                        counts[0], counts[1], counts[2], id);
            }
            Store.update("UPDATE " + TABLE + " SET fstate = 'S' WHERE fid = ? AND fstate = 'R'", id);
        } catch (RuntimeException | SQLException e) {
            Store.update("UPDATE " + TABLE + " SET fstate = 'F', fmessage = ? WHERE fid = ? AND fstate = 'R'", e.getMessage(), id);
        }
    }

    /** The row of a joined table whose key field equals the main table's field that goes to the same target field. */
    private static Map<String, Object> joinedRow(Map<String, Object> row, Map<String, Object> join,
            Map<String, Map<String, Object>> byKey, String main, List<Map<String, Object>> fields) {
        if (join == null) {
            return null;
        }
        for (Map<String, Object> field : fields) {
            if (main.equals(field.get("table")) && join.get("dest") != null && join.get("dest").equals(field.get("dest"))) {
                return byKey.get(String.valueOf(row.get(((String) field.get("field")).toLowerCase())));
            }
        }
        return null;
    }

    /** Writes a row into the target table, replacing the row with the same key values: 0 written, 1 failed, 2 ignored (a key value is empty). */
    private static int merge(String target, Map<String, Object> values, List<String> keys) {
        for (String key : keys) {
            if (values.get(key) == null || values.get(key).toString().trim().isEmpty()) {
                return 2;
            }
        }
        String sql = "MERGE INTO " + target + " (" + String.join(", ", values.keySet()) + ")"
                + (keys.isEmpty() ? "" : " KEY (" + String.join(", ", keys) + ")")
                + " VALUES (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
        try {
            Store.update(keys.isEmpty() ? sql.replaceFirst("MERGE", "INSERT") : sql, values.values().toArray());
            return 0;
        } catch (IllegalStateException e) {
            return 1;
        }
    }

    /** The rows of a source table, read through its link; column names in lower case. */
    private static List<Map<String, Object>> read(Map<String, Object> table) throws SQLException {
        DynamicObject link = BusinessDataServiceHelper.loadSingle(table.get("link"), "isc_database_link");
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection connection = open(link); Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("SELECT * FROM " + table.get("table"))) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static Connection open(DynamicObject link) throws SQLException {
        String type = link.getString("linktype");
        if ("self".equals(type)) {
            return DriverManager.getConnection(Store.connection().getMetaData().getURL(), "sa", "");
        }
        if (!"MySQL".equals(type)) {
            throw new SQLException("link type " + type + " can't be tested");
        }
        return DriverManager.getConnection("jdbc:mariadb://" + link.getString("ip") + ":" + link.getInt("host") + "/"
                + link.getString("dbname") + "?connectTimeout=" + CONNECT_TIMEOUT_MS, link.getString("loginuser"),
                link.getString("loginpassword"));
    }
}
