package kd.mmc.phm.formplugin.bizmodel.spread;

import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.mmc.phm.common.spread.SpreadUtils;
import kd.mmc.phm.common.spread.model.RealRowAndCol;

/**
 * 模板设计插件基类：表格 JSON 按模板的实际行列重置后保存。
 */
public abstract class AbstractTemplatePlugin extends AbstractSpreadPlugin {

    /**
     * Stays 0 rows by 0 columns until a reset or rebuild.
     */
    private RealRowAndCol realRowAndCol = new RealRowAndCol(0, 0);

    /** The rows and columns the template really has, after the last reset or rebuild. */
    public RealRowAndCol getRealRowAndCol() {
        return realRowAndCol;
    }

    /** Takes the template's rows and columns from a sheet shown again. */
    public void rebuildSpread(String spreadJson) {
        Map<String, Object> sheet = SpreadUtils.getSheetData(spreadJson);
        // A missing count reads as 0; non-numeric text throws NumberFormatException.
        realRowAndCol = new RealRowAndCol(SpreadSheets.toInt(sheet.get("rowCount")), SpreadSheets.toInt(sheet.get("columnCount")));
    }

    /**
     * Cuts the sheet to the template's extent: rows up to the last configured row (realRowCol holds
     * the last row and column index; without it, the last row with a value), columns up to the last
     * configured or filled column. The sheet map is changed in place; its JSON is returned.
     */
    protected String resetSpreadJson(Map<String, Object> spreadMap, Tuple<Integer, Integer> realRowCol) {
        int[] extent = SpreadSheets.dataExtent(spreadMap);
        // Rows come from the configured last index even when values lie below it, and those values
        // are dropped. For example, with realRowCol (4, 2) and values up to row 9 and column 5,
        // the sheet keeps 5 rows and max(3, 5) = 5 columns.
        int rows = realRowCol == null ? extent[0] : realRowCol.item1 + 1;
        int cols = Math.max(realRowCol == null ? 0 : realRowCol.item2 + 1, extent[1]);
        SpreadSheets.resize(spreadMap, rows, cols);
        realRowAndCol = new RealRowAndCol(rows, cols);
        return SerializationUtils.toJsonString(spreadMap);
    }
}
