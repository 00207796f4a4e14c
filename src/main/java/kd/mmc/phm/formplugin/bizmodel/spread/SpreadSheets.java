/*
 * Reads and trims the sheet JSON map for AbstractTemplatePlugin. dataExtent measures how far cells
 * holding values reach. resize sets the active sheet's counts and drops every cell beyond them.
 * The data table maps row-index strings to maps of column-index strings to cell maps.
 */
package kd.mmc.phm.formplugin.bizmodel.spread;

import java.util.Iterator;
import java.util.Map;

import kd.mmc.phm.common.spread.SpreadPraseUtil;

/**
 * 表格 JSON 的行列：数据占用的范围与按行列数裁剪。
 */
@SuppressWarnings("unchecked")
final class SpreadSheets {

    private SpreadSheets() {
    }

    /**
     * A null value counts as zero; text that is not an integer throws NumberFormatException.
     */
    static int toInt(Object value) {
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    /** Rows and columns up to the last cell holding a value, of the active sheet. */
    static int[] dataExtent(Map<String, Object> spreadMap) {
        int[] extent = {0, 0};
        Map<String, Object> dataTable = SpreadPraseUtil.getSpreadDataTableObject(spreadMap);
        if (dataTable == null) {
            return extent;
        }
        for (Map.Entry<String, Object> row : dataTable.entrySet()) {
            for (Map.Entry<String, Object> cell : ((Map<String, Object>) row.getValue()).entrySet()) {
                // A cell counts only if it is a map whose "value" is not null or empty text. For
                // example, a single value at row "4", column "2" gives {5, 3}.
                Object value = cell.getValue() instanceof Map ? ((Map<String, Object>) cell.getValue()).get("value") : null;
                if (value != null && !value.toString().isEmpty()) {
                    extent[0] = Math.max(extent[0], Integer.parseInt(row.getKey()) + 1);
                    extent[1] = Math.max(extent[1], Integer.parseInt(cell.getKey()) + 1);
                }
            }
        }
        return extent;
    }

    /** Sets the active sheet's row and column count, dropping the cells beyond them. */
    static void resize(Map<String, Object> spreadMap, int rows, int cols) {
        Map<String, Object> sheet = SpreadPraseUtil.getActiveSheet(spreadMap);
        if (sheet == null) {
            return;
        }
        // The counts are set even when the data table is absent.
        sheet.put("rowCount", rows);
        sheet.put("columnCount", cols);
        Map<String, Object> dataTable = SpreadPraseUtil.getSpreadDataTableObject(spreadMap);
        if (dataTable == null) {
            return;
        }
        // The iterator's remove is used so rows can be dropped during the walk. With rows 5, row
        // "5" and later go; earlier rows lose their columns at or beyond cols.
        for (Iterator<Map.Entry<String, Object>> it = dataTable.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Object> row = it.next();
            if (Integer.parseInt(row.getKey()) >= rows) {
                it.remove();
            } else {
                ((Map<String, Object>) row.getValue()).keySet().removeIf(col -> Integer.parseInt(col) >= cols);
            }
        }
    }
}
