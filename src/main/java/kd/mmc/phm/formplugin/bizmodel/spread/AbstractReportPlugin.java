package kd.mmc.phm.formplugin.bizmodel.spread;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.phm.common.spread.SpreadPraseUtil;

/**
 * 模板填报表单插件基类：工具栏 toolbarap 的按钮交给 itemClick，表格按模板重建，保存前按实际行重置表格 JSON。
 */
public abstract class AbstractReportPlugin extends AbstractSpreadPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    /** Adds rows at the end of the sheet. */
    public void appendRows(int count) {
        getSpreadContainer().appendRows(count);
    }

    /**
     * Cuts the rows left empty at the end of a filled sheet: the sheet keeps the template's rows
     * (page cache "realrow") and the rows up to the last value.
     */
    protected String resetSpreadJson(Map<String, Object> spreadMap) {
        int[] extent = SpreadSheets.dataExtent(spreadMap);
        String realRow = getView().getPageCache().get("realrow");
        // Rows never drop below the template's realrow. Realrow 10 with values ending at row 7
        // keeps 10 rows; values running to row 14 keep 14. A missing cache entry counts as 0.
        int rows = Math.max(StringUtils.isEmpty(realRow) ? 0 : Integer.parseInt(realRow), extent[0]);
        String realCol = getView().getPageCache().get("realcol");
        // Columns follow the same rule with realcol.
        int cols = Math.max(StringUtils.isEmpty(realCol) ? 0 : Integer.parseInt(realCol), extent[1]);
        SpreadSheets.resize(spreadMap, rows, cols);
        return SerializationUtils.toJsonString(spreadMap);
    }

    /**
     * Lays the template's own cells (its header part, up to its realrow) over a sheet filled
     * earlier (page cache "isHistory"), so that filled rows stay under the template's current header;
     * the values the sheet holds there (such as a header formula's result) stay.
     */
    @SuppressWarnings("unchecked")
    protected void buildSpreadByTemplate(DynamicObject billTemp) {
        long id = billTemp.getLong("id");
        // Only sheets filled earlier get the overlay.
        if (!"true".equals(getView().getPageCache().get("isHistory"))) {
            return;
        }
        String current = billTemp.getString("spreadjson_tag");
        // With id 0 there is no stored template to compare with.
        DynamicObject stored = id == 0 ? null : QueryServiceHelper.queryOne("phm_billtemp", "spreadjson_tag,realrow",
                new QFilter[] {new QFilter("id", "=", id)});
        String template = stored == null ? null : stored.getString("spreadjson_tag");
        // Nothing is done when either JSON is empty or the sheet already equals the template.
        if (StringUtils.isEmpty(current) || StringUtils.isEmpty(template) || template.equals(current)) {
            return;
        }
        int realRow = stored.getInt("realrow");
        Map<String, Object> filled = SerializationUtils.fromJsonString(current, LinkedHashMap.class);
        Map<String, Object> templateMap = SerializationUtils.fromJsonString(template, LinkedHashMap.class);
        Map<String, Object> filledTable = SpreadPraseUtil.getSpreadDataTableObject(filled);
        Map<String, Object> templateTable = SpreadPraseUtil.getSpreadDataTableObject(templateMap);
        if (filledTable == null || templateTable == null) {
            return;
        }
        templateTable.forEach((row, cells) -> {
            // Row keys are strings. Only rows above realrow, the header, are overlaid, so filled
            // data rows stay as they are.
            if (Integer.parseInt(row) < realRow) {
                Map<String, Object> filledRow = (Map<String, Object>) filledTable.computeIfAbsent(row, key -> new LinkedHashMap<>());
                ((Map<String, Object>) cells).forEach((col, cell) -> {
                    Map<String, Object> filledCell = (Map<String, Object>) filledRow.get(col);
                    Map<String, Object> laid = filledCell == null ? new LinkedHashMap<>() : new LinkedHashMap<>(filledCell);
                    // Template attributes replace the filled cell's, except a non-null value
                    // already in the sheet, which is kept.
                    laid.putAll((Map<String, Object>) cell);
                    if (filledCell != null && filledCell.get("value") != null) {
                        laid.put("value", filledCell.get("value"));
                    }
                    filledRow.put(col, laid);
                });
            }
        });
        // The sheet is rebuilt once, after the whole overlay.
        getSpreadContainer().rebuildSpread(SerializationUtils.toJsonString(filled));
    }
}
