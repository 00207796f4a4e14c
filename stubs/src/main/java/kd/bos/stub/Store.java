// Part of the host platform's stand-in: the embedded H2 database behind the ORM and SQL helpers.
// Tables come from the metadata: table "t_" + entity number unless the metadata names one, column
// "f" + field name, header key fid, entry rows fentryid + fid + fseq, sub-entry rows fdetailid +
// fentryid + fseq, a multi-base-data field its own table of fpkid, the owner's key and fbasedataid.
// An empty base-data field is stored as 0. H2 runs in its MSSQLServer mode, as the given SQL is written
// for SQL Server (convert(DATETIME, '...')). A background thread of the host's pools works on a
// connection of its own to the same database, so a query's result is never reused: another
// connection's commit may come after the result was read.
package kd.bos.stub;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Store {

    private static Connection connection;
    private static final ThreadLocal<Connection> OWN = new ThreadLocal<>();
    private static final Set<String> ENSURED = new HashSet<>();
    private static final Set<String> ENTITY_TABLES = new HashSet<>();

    private Store() {
    }

    public static synchronized Connection connection() {
        if (OWN.get() != null) {
            return OWN.get();
        }
        if (connection == null) {
            String data = Settings.get("data", "data");
            String url = ("mem".equals(data) ? "jdbc:h2:mem:phm;DB_CLOSE_DELAY=-1"
                    : "jdbc:h2:" + new File(data, "phm").getAbsolutePath()) + ";MODE=MSSQLServer;OPTIMIZE_REUSE_RESULTS=FALSE";
            try {
                connection = DriverManager.getConnection(url, "sa", "");
            } catch (SQLException e) {
                throw new IllegalStateException("database unreachable: " + url, e);
            }
            update("CREATE SEQUENCE IF NOT EXISTS phm_id START WITH 100001");
            for (String number : Metadata.numbers()) {
                ensure(Metadata.get(number));
            }
        }
        return connection;
    }

    /** Runs the work on a connection of its own to the same database, closed when the work ends. */
    public static void runOnOwnConnection(Runnable work) {
        try (Connection own = DriverManager.getConnection(connection().getMetaData().getURL(), "sa", "")) {
            OWN.set(own);
            work.run();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            OWN.remove();
        }
    }

    /** Empties the database; tests start from here. */
    public static synchronized void reset() {
        connection();
        update("DROP ALL OBJECTS");
        try {
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        connection = null;
        ENSURED.clear();
        ENTITY_TABLES.clear();
    }

    public static long nextId() {
        return ((Number) query("SELECT NEXT VALUE FOR phm_id", new Object[0]).rows.get(0)[0]).longValue();
    }

    // ---- raw SQL ----

    public static int update(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    public static Result query(String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            Result result = new Result();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                result.names.add(meta.getColumnLabel(i).toLowerCase());
            }
            while (rs.next()) {
                Object[] row = new Object[meta.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = fromSql(rs.getObject(i + 1));
                }
                result.rows.add(row);
            }
            return result;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    public static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, toSql(params[i]));
        }
        return statement;
    }

    /** Rows of a query: column names in lower case and values. */
    public static final class Result {
        public final List<String> names = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();

        public Map<String, Object> map(int row) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < names.size(); i++) {
                values.put(names.get(i), rows.get(row)[i]);
            }
            return values;
        }
    }

    public static Object toSql(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof LocaleString || value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    static Object fromSql(Object value) throws SQLException {
        if (value instanceof java.sql.Date || value instanceof Timestamp) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Clob) {
            return ((Clob) value).getSubString(1, (int) ((Clob) value).length());
        }
        return value;
    }

    // ---- tables ----

    static synchronized void ensure(MainEntityType type) {
        if (type == null || "form".equals(type.getKind()) || !ENSURED.add(type.getName())) {
            return;
        }
        ensureTable(type, null);
    }

    private static void ensureTable(DynamicObjectType type, String parentColumn) {
        ENTITY_TABLES.add(type.getAlias().toUpperCase());
        update("CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + keyColumn(type) + " BIGINT PRIMARY KEY)");
        if (parentColumn != null) {
            addColumn(type.getAlias(), parentColumn, "BIGINT");
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property == type.getPrimaryKey()) {
                continue;
            }
            if (stored(property)) {
                addColumn(type.getAlias(), ((FieldProp) property).getColumn(), sqlType((FieldProp) property));
            } else if (property instanceof DynamicCollectionProperty) {
                ensureTable(((DynamicCollectionProperty) property).getItemType(), keyColumn(type));
            }
        }
    }

    /** The database's tables. */
    public static Set<String> tables() {
        Set<String> tables = new HashSet<>();
        for (Object[] row : query("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = CURRENT_SCHEMA",
                new Object[0]).rows) {
            tables.add((String) row[0]);
        }
        return tables;
    }

    /**
     * Drops the tables made since the given ones were listed, never an entity's own: H2 commits a create table at
     * once, where the host's database rolls it back with the failed transaction that made it.
     */
    public static void dropTablesSince(Set<String> before) {
        for (String table : tables()) {
            if (!before.contains(table) && !ENTITY_TABLES.contains(table.toUpperCase())) {
                update("DROP TABLE \"" + table + "\"");
            }
        }
    }

    /** A field with a column: not one that lives only in the form's data. */
    private static boolean stored(IDataEntityProperty property) {
        return property instanceof FieldProp && !((FieldProp) property).isDbIgnore();
    }

    private static void addColumn(String table, String column, String sqlType) {
        update("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " " + sqlType);
    }

    private static String sqlType(FieldProp field) {
        switch (field.getKind()) {
            case "integer":
                return "INT";
            case "long":
            case "basedata":
                return "BIGINT";
            case "decimal":
                return "DECIMAL(23,10)";
            case "boolean":
                return "BOOLEAN";
            case "date":
                return "TIMESTAMP";
            default:
                return "CHARACTER VARYING";
        }
    }

    static String keyColumn(DynamicObjectType type) {
        return ((FieldProp) type.getPrimaryKey()).getColumn();
    }

    // ---- objects ----

    public static MainEntityType typeOf(DynamicObject object) {
        return (MainEntityType) object.getDynamicObjectType();
    }

    public static Object save(DynamicObject object) {
        MainEntityType type = typeOf(object);
        ensure(type);
        DynamicObject stored = object.isPartial() ? load(type, object.getPkValue()) : null;
        if (stored != null) {
            return save(object.mergedInto(stored));
        }
        giveId(object);
        long id = ((Number) object.getPkValue()).longValue();
        if (type.getProperty("masterid") != null && Long.valueOf(0L).equals(object.get("masterid"))) {
            object.set("masterid", id);
        }
        deleteRows(type, id);
        insert(type, object, null, null);
        object.getDataEntityState().setFromDatabase(true);
        return object.getPkValue();
    }

    /** A new object or row gets its key from the sequence. */
    private static void giveId(DynamicObject object) {
        if (object.getPkValue() == null || Long.valueOf(0L).equals(object.getPkValue())) {
            object.set("id", nextId());
        }
    }

    private static void insert(DynamicObjectType type, DynamicObject row, String parentColumn, Object parentId) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (parentColumn != null) {
            columns.add(parentColumn);
            values.add(parentId);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (stored(property)) {
                columns.add(((FieldProp) property).getColumn());
                Object value = row.get(property.getName());
                values.add(value == null && property instanceof BasedataProp ? (Object) 0L : value);
            }
        }
        update("INSERT INTO " + type.getAlias() + " (" + String.join(",", columns) + ") VALUES ("
                + String.join(",", java.util.Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof DynamicCollectionProperty)) {
                continue;
            }
            DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
            DynamicObjectCollection rows = row.getDynamicObjectCollection(property.getName());
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject child = rows.get(i);
                giveId(child);
                if (property instanceof EntryProp) {
                    child.set("seq", i + 1);
                }
                insert(itemType, child, keyColumn(type), row.getPkValue());
                child.getDataEntityState().setFromDatabase(true);
            }
        }
    }

    private static void deleteRows(DynamicObjectType type, Object id) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
                String parentColumn = keyColumn(type);
                for (Object[] child : query("SELECT " + keyColumn(itemType) + " FROM " + itemType.getAlias()
                        + " WHERE " + parentColumn + " = ?", new Object[] {id}).rows) {
                    deleteRows(itemType, child[0]);
                }
            }
        }
        update("DELETE FROM " + type.getAlias() + " WHERE " + keyColumn(type) + " = ?", id);
    }

    public static void delete(MainEntityType type, Object id) {
        ensure(type);
        deleteRows(type, id);
    }

    /** The stored object with its entries; base data it refers to is loaded three levels deep, the last without references. */
    public static DynamicObject load(MainEntityType type, Object pk) {
        return load(type, pk, 2);
    }

    /** A referenced base-data record, as a base-data field holds it; null when it isn't stored. */
    public static DynamicObject loadReference(String entity, Object pk) {
        return load(Metadata.require(entity), pk, 1);
    }

    private static DynamicObject load(MainEntityType type, Object pk, int depth) {
        ensure(type);
        Result result = query("SELECT * FROM " + type.getAlias() + " WHERE fid = ?", new Object[] {toLong(pk)});
        if (result.rows.isEmpty()) {
            return null;
        }
        DynamicObject object = fill(type, result.map(0), depth);
        object.getDataEntityState().setFromDatabase(true);
        return object;
    }

    private static DynamicObject fill(DynamicObjectType type, Map<String, Object> values, int depth) {
        DynamicObject object = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof BasedataProp) {
                Object id = values.get(((FieldProp) property).getColumn());
                object.set(property.getName(), reference(((BasedataProp) property).getBaseEntityId(), id, depth));
            } else if (stored(property)) {
                object.set(property.getName(), values.get(((FieldProp) property).getColumn()));
            } else if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
                Result rows = query("SELECT * FROM " + itemType.getAlias() + " WHERE " + keyColumn(type) + " = ? ORDER BY "
                        + (property instanceof MulBasedataProp ? "fpkid" : "fseq"), new Object[] {object.getPkValue()});
                DynamicObjectCollection collection = object.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < rows.rows.size(); i++) {
                    collection.add(fill(itemType, rows.map(i), depth));
                }
            }
        }
        return object;
    }

    private static DynamicObject reference(String entity, Object id, int depth) {
        if (id == null || toLong(id) == 0L) {
            return null;
        }
        MainEntityType type = Metadata.require(entity);
        if (depth >= 0) {
            return load(type, id, depth - 1);
        }
        DynamicObject stub = new DynamicObject(type);
        stub.set("id", id);
        return stub;
    }

    static long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString().trim()).longValue();
    }
}
