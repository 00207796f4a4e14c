/*
 * Groups the settings for reading values by index from one data table: the list of index columns,
 * the list of value columns, the row where reading starts and the table name. The static
 * isIndexCol tests a column number against any list of IndexCol and does not depend on an
 * instance.
 */
package kd.mmc.phm.common.info;

import java.util.List;

/**
 * 按索引取数：一张数据表的索引列、取值列与起始行
 */
public class IndexColumnInfo {

    private List<IndexCol> indexCols;
    private List<IndexCol> indexValueCols;
    private int startRow;
    private String table;

    /** Whether the column is one of the index columns. */
    public static boolean isIndexCol(List<IndexCol> indexCols, int col) {
        // A null list counts as having no index columns, so every column is reported as non-index
        // instead of throwing.
        if (indexCols == null) {
            return false;
        }
        // Linear scan on the column number alone, returning at the first match; duplicate entries
        // do not change the result. Example: columns 0 and 3 with col 3 give true, and col 2 gives
        // false.
        for (IndexCol indexCol : indexCols) {
            if (indexCol.getCol() == col) {
                return true;
            }
        }
        return false;
    }

    public List<IndexCol> getIndexCols() {
        return indexCols;
    }

    public void setIndexCols(List<IndexCol> indexCols) {
        this.indexCols = indexCols;
    }

    public List<IndexCol> getIndexValueCols() {
        return indexValueCols;
    }

    public void setIndexValueCols(List<IndexCol> indexValueCols) {
        this.indexValueCols = indexValueCols;
    }

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }
}
