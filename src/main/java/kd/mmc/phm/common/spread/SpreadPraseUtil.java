package kd.mmc.phm.common.spread;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.phm.common.spread.model.Cell;

/**
 * 解析表格 JSON：{"activeSheet": 名称, "sheets": {名称: {"rowCount", "columnCount", "selections": {"0": {row, col,
 * rowCount, colCount}}, "spans": [{row, col, rowCount, colCount}], "data": {"dataTable": {行: {列: {"value"}}}}}}}
 */
@SuppressWarnings("unchecked")
public class SpreadPraseUtil {

    private SpreadPraseUtil() {
    }

    public static Map<String, Object> getSpreadObject(String spreadJson) {
        // Blank text gives null; the getters below accept that null and return null.
        return SpreadUtils.parseSpreadJson(spreadJson);
    }

    /** The sheet named by "activeSheet", else the first one; null when there is none. */
    public static Map<String, Object> getActiveSheet(Map<String, Object> spreadObject) {
        Map<String, Object> sheets = spreadObject == null ? null : (Map<String, Object>) spreadObject.get("sheets");
        if (sheets == null || sheets.isEmpty()) {
            return null;
        }
        Object active = spreadObject.get("activeSheet");
        Object sheet = active == null ? null : sheets.get(active.toString());
        // Falls back to the first entry in the map's iteration order when activeSheet is missing
        // or names no sheet.
        return (Map<String, Object>) (sheet == null ? sheets.values().iterator().next() : sheet);
    }

    public static Set<Cell> getSelectCells(String spreadJson) {
        return getSelectCells(getSpreadObject(spreadJson));
    }

    /**
     * The selected cells of the active sheet, or null when nothing is selected. A cell covered by a
     * span, other than the span's first cell, is marked as merged.
     */
    public static Set<Cell> getSelectCells(Map<String, Object> spreadObject) {
        Map<String, Object> sheet = getActiveSheet(spreadObject);
        Map<String, Object> selections = sheet == null ? null : (Map<String, Object>) sheet.get("selections");
        if (selections == null) {
            return null;
        }
        List<Map<String, Object>> spans = (List<Map<String, Object>>) sheet.get("spans");
        // Keeps selection order. Cell equality is row and column only, so cells shared by
        // overlapping selections are kept once.
        Set<Cell> cells = new LinkedHashSet<>();
        for (Object item : selections.values()) {
            if (!(item instanceof Map)) {
                continue;
            }
            Map<String, Object> range = (Map<String, Object>) item;
            int row = toInt(range.get("row"), 0);
            int col = toInt(range.get("col"), 0);
            // A missing start defaults to 0 and a missing count to 1, so a bare {} selects A1
            // alone. A count of 0 selects nothing.
            for (int r = row; r < row + toInt(range.get("rowCount"), 1); r++) {
                for (int c = col; c < col + toInt(range.get("colCount"), 1); c++) {
                    Cell cell = new Cell(r, c);
                    cell.setMerge(isMerged(spans, r, c));
                    cells.add(cell);
                }
            }
        }
        // Returns null, never an empty set.
        return cells.isEmpty() ? null : cells;
    }

    private static boolean isMerged(List<Map<String, Object>> spans, int r, int c) {
        if (spans == null) {
            return false;
        }
        for (Map<String, Object> span : spans) {
            int row = toInt(span.get("row"), 0);
            int col = toInt(span.get("col"), 0);
            // Example: a 2 by 2 span at row 1, col 1 covers B2:C3. Only B2 is not merged; the
            // other three are.
            boolean inside = r >= row && r < row + toInt(span.get("rowCount"), 1) && c >= col && c < col + toInt(span.get("colCount"), 1);
            if (inside && (r != row || c != col)) {
                return true;
            }
        }
        return false;
    }

    /** The active sheet's cells by row and column: data.dataTable. */
    public static Map<String, Object> getSpreadDataTableObject(Map<String, Object> spreadObject) {
        Map<String, Object> sheet = getActiveSheet(spreadObject);
        Map<String, Object> data = sheet == null ? null : (Map<String, Object>) sheet.get("data");
        return data == null ? null : (Map<String, Object>) data.get("dataTable");
    }

    /** The text a cell shows: its value, a whole number without decimals; null for an empty cell. */
    public static String getCellFormatValue(Map<String, Object> cellData) {
        Object value = cellData == null ? null : cellData.get("value");
        if (value == null) {
            return null;
        }
        if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            // Goes through toString so a double keeps its short form: 3.0 gives "3", 2.50 gives
            // "2.5", and 1.0E10 gives "10000000000".
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }

    /** A cell of the data table: with type 2 the text it shows, else its value. */
    public static Object getCellValue(Map<String, Object> dataTable, int col, int row, int type) {
        // Takes the column before the row, but the table is keyed by row first, both as decimal
        // strings.
        Map<String, Object> rowData = dataTable == null ? null : (Map<String, Object>) dataTable.get(String.valueOf(row));
        Map<String, Object> cellData = rowData == null ? null : (Map<String, Object>) rowData.get(String.valueOf(col));
        if (type == 2) {
            return getCellFormatValue(cellData);
        }
        return cellData == null ? null : cellData.get("value");
    }

    static int toInt(Object value, int defaultValue) {
        // Numbers and numeric strings both work, and decimals are cut toward zero ("2.7" gives 2).
        // A non-numeric string throws NumberFormatException.
        return value == null || StringUtils.isBlank(value.toString()) ? defaultValue : new BigDecimal(value.toString()).intValue();
    }
}
