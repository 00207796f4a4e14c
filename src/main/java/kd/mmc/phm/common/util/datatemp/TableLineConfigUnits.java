/*
 * Evaluates a column formula that draws its value from another template's filled sheet. The fourth
 * "&"-separated part of the formula names the source condition cell and the target cell.
 * parseFormula uses the target to find the input column and its field type, and execute sums the
 * second part's expression over the source rows whose condition column matches a given value.
 */
package kd.mmc.phm.common.util.datatemp;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.context.RequestContext;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.phm.common.spread.SpreadPraseUtil;
import kd.mmc.phm.common.spread.SpreadUtils;

/**
 * 表列从其他模板取数的公式 "录入公式&amp;解析公式&amp;录入条件&amp;解析条件"，如
 * "sum(B3_qty)&amp;sum(B3)&amp;equal(A3_code,C3_name)&amp;equal(A3,C3)"：目标列 C3 的值等于来源模板 A3 列的各行，合计其 B3 列。
 */
public class TableLineConfigUnits {

    private TableLineConfigUnits() {
    }

    private static String[] conditionCells(String formula) {
        // For "...&equal(A3,C3)" the fourth part gives the inner text "A3,C3" and so {"A3", "C3"};
        // a formula with fewer than four parts, or a condition without two comma-separated cells,
        // throws.
        String condition = formula.split("&")[3].trim();
        String inner = condition.substring(condition.indexOf('(') + 1, condition.lastIndexOf(')'));
        String[] cells = inner.split(",");
        return new String[] {cells[0].trim(), cells[1].trim()};
    }

    /** The input column of the formula (the condition's target cell) and its field type in the template. */
    public static String[] parseFormula(String formula, long templateId) {
        String target = conditionCells(formula)[1];
        DynamicObject field = QueryServiceHelper.queryOne("phm_billtemp_set", "fieldentryentity.fieldtype fieldtype",
                new QFilter[] {new QFilter("id", "=", tempConfId(templateId)), new QFilter("fieldentryentity.fieldcellpo", "=", target)});
        // The first element is the column index that SpreadUtils.pos2X gives for the target cell;
        // the second is null when no field of the setting sits at that cell.
        return new String[] {String.valueOf(SpreadUtils.pos2X(target)), field == null ? null : field.getString("fieldtype")};
    }

    private static long tempConfId(long templateId) {
        DynamicObject template = QueryServiceHelper.queryOne("phm_billtemp", "tempconf", new QFilter[] {new QFilter("id", "=", templateId)});
        // 0 when the template isn't found.
        return template == null ? 0L : template.getLong("tempconf");
    }

    /**
     * The formula over the source template's filled rows (below its condition cell) whose condition
     * column equals the value, summed and rounded to format decimals.
     */
    public static Object execute(Object value, String type, long sourceTempId, String formula, Long processHistoryId, Long nodeEntryId, int format) {
        String sourceCell = conditionCells(formula)[0];
        String calculation = formula.split("&")[1].trim();
        // For the second part "sum(B3)" this keeps "B3", which is evaluated for each row; the
        // per-row results are then summed here.
        String inner = calculation.substring(calculation.indexOf('(') + 1, calculation.lastIndexOf(')'));
        Map<String, Object> dataTable = FixTempConfigParse.filledDataTable(sourceTempId, RequestContext.get().getOrgId());
        BigDecimal total = BigDecimal.ZERO;
        if (dataTable == null) {
            return FixTempConfigParse.round(total, format);
        }
        String[] variables = FormulaEngine.extractVariables(inner);
        int conditionCol = SpreadUtils.pos2X(sourceCell);
        // A row is skipped when it lies at or above the condition cell's row (rows up to 3 for
        // A3), when its condition cell is empty, or when its key differs from the value.
        for (String rowKey : dataTable.keySet()) {
            int row = Integer.parseInt(rowKey);
            Object key = SpreadPraseUtil.getCellValue(dataTable, conditionCol, row, 2);
            if (row <= SpreadUtils.pos2Y(sourceCell) || key == null || !same(key.toString(), value.toString(), type)) {
                continue;
            }
            Map<String, Object> values = new HashMap<>();
            for (String variable : variables) {
                Object cell = SpreadPraseUtil.getCellValue(dataTable, SpreadUtils.pos2X(variable), row, 1);
                // An empty cell counts as zero, so every variable of the expression gets a value.
                values.put(variable, cell == null ? BigDecimal.ZERO : cell);
            }
            // The formula result is read back through its text, so a non-numeric result makes the
            // BigDecimal constructor throw.
            total = total.add(new BigDecimal(FormulaEngine.execExcelFormula(inner, values).toString()));
        }
        return FixTempConfigParse.round(total, format);
    }

    private static boolean same(String a, String b, String type) {
        // Two numbers compare by value unless the field type is NVARCHAR: "1.0" matches "1", and a
        // quoted "5" matches 5. Otherwise the trimmed texts must be equal.
        if (FormulaValiditionUtils.isNumber(a) && FormulaValiditionUtils.isNumber(b) && !"NVARCHAR".equals(type)) {
            return new BigDecimal(FormulaValiditionUtils.unquote(a)).compareTo(new BigDecimal(FormulaValiditionUtils.unquote(b))) == 0;
        }
        return a.trim().equals(b.trim());
    }
}
