/*
 * Builds the cells that pre-fill a multi-row template. The template's setting supplies a query
 * (baseset) and a select column (selectline), and each value the query returns becomes one row,
 * from the template's realrow down. When the setting's data-table columns include the select
 * column, the other columns on that same data table are filled by a second query keyed on the
 * value. The result map carries the cells together with the first and last row they span.
 */
package kd.mmc.phm.common.util.datatemp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.phm.common.consts.CommonConsts;
import kd.mmc.phm.common.spread.model.Cell;

/**
 * 多行形态模板的预置数据：主数据设置的查询（baseset）每返回一个值，在模板行之后生成一行，值写入选择列，
 * 模板中与选择列同一数据表的其他字段列写入按该值查出的字段值。
 */
public class MultiTempConfigParse {

    private MultiTempConfigParse() {
    }

    /** 模板设置（phm_billtemp_set）中来源为数据表、设了数据表和字段的表列 */
    public static List<DynamicObject> dataTableColumns(DynamicObject tempConf) {
        // A column qualifies only when its data source is "1", it names a data table and its field
        // number isn't blank; the order of the setting's entries is kept.
        return tempConf.getDynamicObjectCollection("fieldentryentity").stream()
                .filter(column -> "1".equals(column.getString("dataresource")) && column.getDynamicObject("datatable") != null
                        && StringUtils.isNotBlank(column.getString("fieldnumber")))
                .collect(Collectors.toList());
    }

    /**
     * The rows of a multi-row template: "cellList" the cells of the rows from "startRow" (the template's
     * realrow) on, one a value of the main data query: the select column, and the columns of the
     * template's fields on the select column's data table, looked up by that value; "endRow" the last row.
     */
    public static Map<String, Object> getDataBytempId(long tempId, Long processHistoryId, Long nodeEntryId, long orgId) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(tempId, "phm_billtemp");
        int startRow = template.getInt("realrow");
        List<Cell> cells = new ArrayList<>();
        int rows = 0;
        DynamicObject tempConf = template.getDynamicObject("tempconf");
        tempConf = tempConf == null ? null : BusinessDataServiceHelper.loadSingle(tempConf.getPkValue(), "phm_billtemp_set");
        String sql = tempConf == null ? null : tempConf.getString("baseset");
        String selectLine = tempConf == null ? null : tempConf.getString("selectline");
        if (StringUtils.isNotBlank(sql) && StringUtils.isNotBlank(selectLine)) {
            // selectline must hold an integer column index, since it is compared with each
            // column's cellcol; other text makes parseInt throw.
            int col = Integer.parseInt(selectLine);
            List<Object> values = DB.query(CommonConsts.ROUTE_PHM, sql, rs -> {
                List<Object> list = new ArrayList<>();
                while (rs.next()) {
                    // Only the first column of each result row is taken, in the query's row order.
                    list.add(rs.getObject(1));
                }
                return list;
            });
            // 选择列的数据表字段，与同表的其他数据表字段列
            DynamicObject key = null;
            List<DynamicObject> fields = new ArrayList<>();
            for (DynamicObject field : dataTableColumns(tempConf)) {
                if (field.getInt("cellcol") == col) {
                    key = field;
                } else {
                    fields.add(field);
                }
            }
            // With no column at the select column, table is null, the next line drops every field
            // and no lookup query is built, so only the select column gets values.
            Object table = key == null ? null : key.get("datatable_id");
            fields.removeIf(field -> !field.get("datatable_id").equals(table));
            // For fields qty and unit on table T, keyed by field code, this reads "select qty,
            // unit from T where code = ?"; the order of fields decides which result column goes to
            // which cell.
            String lookup = fields.isEmpty() ? null : "select "
                    + fields.stream().map(field -> field.getString("fieldnumber")).collect(Collectors.joining(", ")) + " from "
                    + key.getDynamicObject("datatable").getString("number") + " where " + key.getString("fieldnumber") + " = ?";
            for (Object value : values) {
                // The first value lands on realrow: with realrow 3 and two values the rows are 3
                // and 4 and endRow is 4; with no values endRow is realrow minus one.
                int row = startRow + rows++;
                cells.add(new Cell(row, col, value));
                if (lookup != null) {
                    DB.query(CommonConsts.ROUTE_PHM, lookup, new Object[] {value}, rs -> {
                        // Only the first matching row is used; with none, the row holds only the
                        // select column's value.
                        if (rs.next()) {
                            for (int i = 0; i < fields.size(); i++) {
                                cells.add(new Cell(row, fields.get(i).getInt("cellcol"), rs.getObject(i + 1)));
                            }
                        }
                        return null;
                    });
                }
            }
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("cellList", cells);
        data.put("startRow", startRow);
        data.put("endRow", startRow + rows - 1);
        return data;
    }
}
