/*
 * Bundles a table's header cells and body rows and keeps their sizes alongside as separate counts.
 */
package kd.mmc.phm.common.info;

import java.util.List;

/**
 * 表格内容：表头、各行的单元格，以及列数与行数
 */
public class ContentInfo {

    private List<TableHeadInfo> tableHeadInfos;
    private List<List<CellInfo>> tableBodyInfos;
    private int columnCount;
    private int rowCount;

    /**
     * Counts are taken once from the lists given here. columnCount is the header count and
     * rowCount the body row count, each 0 for a null list; for example, 3 heads and 10 rows give 3
     * and 10.
     */
    public ContentInfo(List<TableHeadInfo> tableHeadInfos, List<List<CellInfo>> tableBodyInfos) {
        this.tableHeadInfos = tableHeadInfos;
        this.tableBodyInfos = tableBodyInfos;
        this.columnCount = tableHeadInfos == null ? 0 : tableHeadInfos.size();
        this.rowCount = tableBodyInfos == null ? 0 : tableBodyInfos.size();
    }

    public List<TableHeadInfo> getTableHeadInfos() {
        return tableHeadInfos;
    }

    /**
     * Replacing a list does not refresh its stored count, and later edits to the lists do not
     * either; set the matching count as well, or the counts drift from the lists.
     */
    public void setTableHeadInfos(List<TableHeadInfo> tableHeadInfos) {
        this.tableHeadInfos = tableHeadInfos;
    }

    public List<List<CellInfo>> getTableBodyInfos() {
        return tableBodyInfos;
    }

    public void setTableBodyInfos(List<List<CellInfo>> tableBodyInfos) {
        this.tableBodyInfos = tableBodyInfos;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }
}
