// Stand-in for the host platform's table DDL helper: reads a physical table's schema from the one H2
// store that every route leads to (the route name is not a schema there).
package kd.bos.metadata.dao;

import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.stub.Store;

public class AlterTableUtil {

    /** The table of that name (any case), or null when there is none. */
    public static DbMetadataTable getTableSchema(String routeKey, String tableName) {
        Store.Result columns = Store.query("SELECT c.COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS c"
                + " WHERE c.TABLE_SCHEMA = SCHEMA() AND UPPER(c.TABLE_NAME) = UPPER(?) ORDER BY c.ORDINAL_POSITION",
                new Object[] {tableName});
        if (columns.rows.isEmpty()) {
            return null;
        }
        DbMetadataTable table = new DbMetadataTable(tableName);
        for (Object[] column : columns.rows) {
            table.getColumnNames().add(column[0].toString().toLowerCase());
        }
        return table;
    }
}
