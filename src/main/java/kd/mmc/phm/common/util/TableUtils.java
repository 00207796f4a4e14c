/*
 * Builds the first page of a detail table from a run result. Columns come from the configuration
 * in its map order, with hyperlinks on drill-down fields. Each result row is reordered into those
 * columns by label position, and times and decimals are formatted for display before the table
 * pages itself.
 */
package kd.mmc.phm.common.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.Tuple;
import kd.mmc.phm.common.bizmodel.Column;
import kd.mmc.phm.common.bizmodel.DetailTable;

/**
 * 明细表格：由运行结果（{sortedColLabels, colTypes, datas: {rows}}）组装
 */
public class TableUtils {

    private TableUtils() {
    }

    /**
     * 组装明细表格的第一页
     *
     * @param pageSize      每页行数
     * @param value         明细的运行结果，没有时表格无行
     * @param configuration 字段名 -> 别名（列的顺序），可钻取（关联了钻取字段）的字段
     */
    public static DetailTable initDetailTable(int pageSize, JSONObject value, Tuple<Map<String, String>, Set<String>> configuration) {
        DetailTable detailTable = new DetailTable();
        detailTable.setPageSize(pageSize);
        // Columns follow the entry order of the configuration map, not the order of labels in the
        // result.
        List<Column> columns = new ArrayList<>(configuration.getItem1().size());
        for (Map.Entry<String, String> field : configuration.getItem1().entrySet()) {
            Column column = new Column(field.getValue(), field.getKey());
            // A field is a hyperlink only when it is in the drill-down set.
            column.setHyperlink(configuration.getItem2().contains(field.getKey()));
            columns.add(column);
        }
        detailTable.setColumns(columns);
        List<Map<String, Object>> data = new ArrayList<>();
        if (value != null) {
            JSONArray labels = value.getJSONArray("sortedColLabels");
            JSONObject colTypes = value.getJSONObject("colTypes");
            // Each column's index in sortedColLabels is looked up once for all rows: labels
            // ["b","a"] with columns a, b give indexes [1, 0], and a field missing from the labels
            // gets -1.
            int[] indexes = columns.stream().mapToInt(column -> labels.indexOf(column.getField())).toArray();
            for (Object row : value.getJSONObject("datas").getJSONArray("rows")) {
                Map<String, Object> line = new LinkedHashMap<>(16);
                for (int i = 0; i < indexes.length; i++) {
                    String field = columns.get(i).getField();
                    // An index of -1 yields a null cell, so a configured field absent from the
                    // result shows empty instead of failing.
                    Object cell = indexes[i] < 0 ? null : ((JSONArray) row).get(indexes[i]);
                    line.put(field, format(cell, colTypes.getString(field)));
                }
                data.add(line);
            }
        }
        detailTable.setData(data);
        // Called only after the page size and all rows are in place.
        detailTable.paging();
        return detailTable;
    }

    /** 时间（毫秒数）显示为 yyyy-MM-dd HH:mm:ss，小数去掉末尾的 0 */
    private static Object format(Object cell, String type) {
        // Only numeric cells of a TIMESTAMP or DATE column are read as epoch milliseconds and
        // formatted in the JVM's default time zone; a number in any other column stays a number.
        if (cell instanceof Number && ("TIMESTAMP".equals(type) || "DATE".equals(type))) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(((Number) cell).longValue()));
        }
        // 12.500 becomes "12.5" and 100.00 becomes "100"; toPlainString keeps the stripped 1E+2
        // from showing in exponent form.
        return cell instanceof BigDecimal ? ((BigDecimal) cell).stripTrailingZeros().toPlainString() : cell;
    }
}
