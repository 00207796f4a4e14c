// Stand-in for the host platform's database metadata: a physical table and its column names.
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;
import java.util.List;

public class DbMetadataTable {

    private final String name;
    private final List<String> columnNames = new ArrayList<>();

    public DbMetadataTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }
}
