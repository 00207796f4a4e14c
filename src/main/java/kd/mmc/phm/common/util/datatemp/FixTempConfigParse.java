/*
 * Converts cell formulas of fixed-form templates between the typed form and the stored form, and
 * evaluates stored formulas. validitionFormat checks the syntax with FormulaEngine, resolves each
 * template number to its id and rewrites the references. getDataByCellConfId loads a cell
 * configuration and, through filledDataTable, fetches each referenced template's newest audited
 * filled data for the organization. It then reads the referenced cells, computes each formula and
 * rounds decimal results with round.
 */
package kd.mmc.phm.common.util.datatemp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.phm.common.StatusEnum;
import kd.mmc.phm.common.spread.SpreadPraseUtil;
import kd.mmc.phm.common.spread.SpreadUtils;
import kd.mmc.phm.common.spread.model.Cell;

/**
 * 固定形态模板的单元格公式：录入的公式引用“模板编码.单元格”（如 sum(T001.B3)），保存为“$模板id.单元格”；
 * 取数时从各模板最新的已审核填报数据中取单元格的值计算。
 */
public class FixTempConfigParse {

    /**
     * The greedy first group takes everything before the last dot, so "A.B.C3" gives template
     * "A.B" and cell "C3"; the cell must be letters followed by digits.
     */
    private static final Pattern REFERENCE = Pattern.compile("^(.+)\\.([A-Za-z]+[0-9]+)$");

    private FixTempConfigParse() {
    }

    /**
     * Checks a typed formula and gives the stored one: every "number.cell" reference becomes
     * "$id.cell" of the template of that number among the given templates (id to number).
     */
    public static String validitionFormat(String formula, Map<String, String> idToNumber) {
        if (StringUtils.isBlank(formula)) {
            // A null or blank formula is returned unchanged, without checking.
            return formula;
        }
        String[] variables;
        try {
            variables = FormulaEngine.extractVariables(formula);
        } catch (FormulaException e) {
            throw new KDBizException(ResManager.loadKDString("公式有语法错误：", "FixTempConfigParse_0", "mmc-phm-common") + e.getMessage());
        }
        String hidden = formula;
        for (String variable : variables) {
            Matcher matcher = REFERENCE.matcher(variable);
            // A variable not in "number.cell" form, or whose number is not among the given
            // templates, is rejected, and the message names it.
            String id = matcher.matches() ? idOf(idToNumber, matcher.group(1)) : null;
            if (id == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("公式中的单元格“%s”无法识别，请引用关联数据模板的单元格。", "FixTempConfigParse_1", "mmc-phm-common"), variable));
            }
            // The guards stop a match inside a longer name, so replacing "T001.B3" leaves
            // "T001.B30" and "XT001.B3" untouched. With {"123": "T001"}, "sum(T001.b3)" becomes
            // "sum($123.B3)"; quoteReplacement keeps "$" literal instead of reading it as a group
            // reference.
            hidden = hidden.replaceAll("(?<![\\w$.])" + Pattern.quote(variable) + "(?![\\w$.])",
                    Matcher.quoteReplacement("$" + id + "." + matcher.group(2).toUpperCase()));
        }
        return hidden;
    }

    private static String idOf(Map<String, String> idToNumber, String number) {
        for (Map.Entry<String, String> entry : idToNumber.entrySet()) {
            // The number must match exactly, case included; if two ids share a number, the first
            // in the map's iteration order is used.
            if (number.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** The cells of a fixed template's cell configuration, each the value of its stored formula. */
    public static List<Cell> getDataByCellConfId(long cellConfId, Long processHistoryId, Long nodeEntryId, long orgId) {
        DynamicObject cellConf = BusinessDataServiceHelper.loadSingle(cellConfId, "phm_fixtpl_cellset");
        if (cellConf == null) {
            // A missing configuration yields null rather than an empty list, so callers must check
            // for it.
            return null;
        }
        List<Cell> cells = new ArrayList<>();
        // Caches data tables by template id for this call, so a template with filled data is
        // loaded once however often it is referenced.
        Map<Long, Map<String, Object>> sheets = new HashMap<>();
        for (DynamicObject row : cellConf.getDynamicObjectCollection("cellentryentity")) {
            String formula = row.getString("formula");
            if (StringUtils.isBlank(formula)) {
                continue;
            }
            Map<String, Object> values = new HashMap<>();
            for (String variable : FormulaEngine.extractVariables(formula)) {
                // Stored references start with "$"; a variable that still does not fit the pattern
                // is skipped and gets no value.
                Matcher matcher = REFERENCE.matcher(variable.startsWith("$") ? variable.substring(1) : variable);
                if (!matcher.matches()) {
                    continue;
                }
                // The template part is parsed as the numeric id that validitionFormat wrote.
                long templateId = Long.parseLong(matcher.group(1));
                Map<String, Object> dataTable = sheets.computeIfAbsent(templateId, id -> filledDataTable(id, orgId));
                String pos = matcher.group(2);
                Object value = SpreadPraseUtil.getCellValue(dataTable, SpreadUtils.pos2X(pos), SpreadUtils.pos2Y(pos), 1);
                // An empty cell counts as zero, so sums over partly filled ranges still compute.
                values.put(variable, value == null ? BigDecimal.ZERO : value);
            }
            cells.add(new Cell(row.getInt("cellrow"), row.getInt("cellcol"), round(FormulaEngine.execExcelFormula(formula, values), row.getInt("format"))));
        }
        return cells;
    }

    static Object round(Object value, int format) {
        // format is the number of decimals: 2.345 with format 2 gives 2.35; non-decimal results
        // such as text pass through.
        return value instanceof BigDecimal ? ((BigDecimal) value).setScale(format, RoundingMode.HALF_UP) : value;
    }

    /** The cells of a template's newest audited filled data of the org (null when there is none). */
    static Map<String, Object> filledDataTable(long templateId, long orgId) {
        // Newest by modification time, then by creation time, among the template's audited records
        // created by the organization.
        DynamicObjectCollection filled = QueryServiceHelper.query("phm_filldata_history", "spreadjson_tag",
                new QFilter[] {new QFilter("template", "=", templateId), new QFilter("status", "=", StatusEnum.AUDIT.getValue()),
                    new QFilter("createorg", "=", orgId)}, "modifytime desc, createtime desc");
        if (filled.isEmpty()) {
            return null;
        }
        // Only the top record's spreadsheet JSON is parsed.
        return SpreadPraseUtil.getSpreadDataTableObject(SpreadPraseUtil.getSpreadObject(filled.get(0).getString("spreadjson_tag")));
    }
}
