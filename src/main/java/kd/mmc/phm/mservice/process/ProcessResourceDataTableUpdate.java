/*
 * Compares the values filled into a process version's bill-template spreadsheets with the rows of
 * physical data tables, and writes them in when asked. filledResources groups each filled
 * resource's parsed table data by template. columns loads a template's data-table columns, and a
 * per-call map caches them so that refreshUpdateDiffs and write share one load. sync finds each
 * row by its index-column values and then either only compares or inserts or updates.
 * refreshUpdateDiffs rebuilds the diff records from scratch; updateResourceTableData writes either
 * every stale diff or just the fields named in the params, then marks each written diff as latest.
 */
package kd.mmc.phm.mservice.process;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.consts.CommonConsts;
import kd.mmc.phm.common.domian.process.MainDataUpateParam;
import kd.mmc.phm.common.enums.FieldType;
import kd.mmc.phm.common.enums.ResourceTypeEnum;
import kd.mmc.phm.common.serviece.workbench.ProcessCalcLogService;
import kd.mmc.phm.common.spread.SpreadPraseUtil;
import kd.mmc.phm.common.spread.SpreadUtils;
import kd.mmc.phm.common.util.datatemp.MultiTempConfigParse;

/**
 * 流程执行资源的数据表更新：流程版本中已填报数据的单据模板资源，按单据模板表列设置（phm_billtemp_set 的 fieldentryentity）
 * 中来源为数据表的列，以索引列（fieldlogic 1）的填报值定位数据表的行，把取值列（fieldlogic 2）的填报值写入该行，没有该行时新增。
 * 差异记录（phm_process_updatediff）为每个取值列一条，latest 表示数据表是否已与填报数据一致。
 */
public class ProcessResourceDataTableUpdate {

    private ProcessResourceDataTableUpdate() {
    }

    /** 重新生成流程版本的差异记录并返回 */
    public static List<DynamicObject> refreshUpdateDiffs(Long historyId) {
        // The public entry loads the filled data itself and starts with an empty column cache.
        return refreshUpdateDiffs(historyId, filledResources(historyId), new HashMap<>());
    }

    /** columns 为各单据模板已取的表列，按需补充 */
    private static List<DynamicObject> refreshUpdateDiffs(Long historyId, Map<Object, List<Map<String, Object>>> filled,
            Map<Object, List<DynamicObject>> columnsByTemplate) {
        // The old diffs are deleted first, so repeated refreshes replace the records instead of
        // piling up duplicates.
        DeleteServiceHelper.delete("phm_process_updatediff", new QFilter("processhistory", "=", historyId).toArray());
        List<DynamicObject> diffs = new ArrayList<>();
        for (Object templateId : filled.keySet()) {
            List<DynamicObject> columns = columnsByTemplate.computeIfAbsent(templateId, ProcessResourceDataTableUpdate::columns);
            for (DynamicObject column : columns) {
                // Only value columns (fieldlogic 2) get a diff, and only when the same data table
                // has at least one index column; without keys there would be no where clause to
                // locate a row.
                List<DynamicObject> keys = "2".equals(column.getString("fieldlogic")) ? indexColumns(columns, column) : new ArrayList<>();
                if (keys.isEmpty()) {
                    continue;
                }
                DynamicObject diff = BusinessDataServiceHelper.newDynamicObject("phm_process_updatediff");
                diff.set("processhistory", historyId);
                diff.set("datatable", column.getDynamicObject("datatable"));
                diff.set("resourcetype", ResourceTypeEnum.DATETEMP.getValue());
                diff.set("resource", templateId);
                diff.set("tablefield", column.getString("fieldnumber"));
                diff.set("fieldtype", column.getString("fieldtype"));
                // A false write flag makes sync only compare. The result is "1" when every
                // eligible row already matches, and also when no row qualifies, because sync
                // starts from true.
                diff.set("latest", sync(filled.get(templateId), keys, column, false) ? "1" : "0");
                diffs.add(diff);
            }
        }
        // All new diffs are saved in one call after the loop.
        SaveServiceHelper.save(diffs.toArray(new DynamicObject[0]));
        return diffs;
    }

    /**
     * 把各差异记录的资源填报值写入数据表，写完的差异记录为最新；params 为 null 时重新比较，写入全部不一致的字段。
     * auto 为流程自行发起（手工更新操作）的更新：失败不抛给用户，而记入流程版本的异常说明（exceptiondesc）
     */
    public static void updateResourceTableData(Long historyId, List<MainDataUpateParam> params, boolean auto) {
        try {
            Map<Object, List<Map<String, Object>>> filled = filledResources(historyId);
            Map<Object, List<DynamicObject>> columns = new HashMap<>();
            if (params == null) {
                // The refresh reuses this call's filled data and fills the shared column cache, so
                // write loads neither again.
                for (DynamicObject diff : refreshUpdateDiffs(historyId, filled, columns)) {
                    if (!"1".equals(diff.getString("latest"))) {
                        // resource_id holds the template id that refreshUpdateDiffs stored in the
                        // resource field.
                        write(filled, columns, diff, diff.getLong("resource_id"), diff.getString("datatable.number"),
                                diff.getString("tablefield"));
                    }
                }
            } else {
                for (MainDataUpateParam param : params) {
                    // The diff is loaded by the id in the param, while template, table and field
                    // come from the param itself; write skips the save if no diff is returned.
                    write(filled, columns, BusinessDataServiceHelper.loadSingle(param.getId(), "phm_process_updatediff"),
                            param.getResourceId(), param.getDataTable(), param.getField());
                }
            }
        } catch (RuntimeException e) {
            if (!auto) {
                throw e;
            }
            ProcessCalcLogService.setProcessError(historyId, e.getMessage());
        }
    }

    /** 把单据模板取值列（数据表 table 的字段 field）的填报值写入数据表，差异记录 diff 为最新 */
    private static void write(Map<Object, List<Map<String, Object>>> filled, Map<Object, List<DynamicObject>> columnsByTemplate,
            DynamicObject diff, Long templateId, String table, String field) {
        List<DynamicObject> columns = columnsByTemplate.computeIfAbsent(templateId, ProcessResourceDataTableUpdate::columns);
        for (DynamicObject column : columns) {
            // Every value column that matches field number and data-table number is synced, so two
            // matching columns in one template are both written.
            if ("2".equals(column.getString("fieldlogic")) && field.equals(column.getString("fieldnumber"))
                    && table.equals(column.getString("datatable.number"))) {
                // A template with no filled resources gets an empty list, so nothing is written.
                sync(filled.getOrDefault(templateId, new ArrayList<>()), indexColumns(columns, column), column, true);
            }
        }
        if (diff != null) {
            // The diff is marked latest after the write, even when no column matched.
            diff.set("latest", "1");
            SaveServiceHelper.save(new DynamicObject[]{diff});
        }
    }

    /** 流程版本中已填报数据的资源：单据模板 -> 各资源填报的表格数据（dataTable） */
    private static Map<Object, List<Map<String, Object>>> filledResources(Long historyId) {
        // Only bill-template resources of this version that have a data record (id above 0) count
        // as filled.
        QFilter filter = new QFilter("resource_processhistory", "=", historyId).and("resource_type", "=", ResourceTypeEnum.DATETEMP.getValue())
                .and("resource_data", ">", 0L);
        // LinkedHashMap keeps templates in load order; each template maps to one parsed data-table
        // map per resource.
        return Arrays.stream(BusinessDataServiceHelper.load("phm_process_resources", "resource_number,resource_data", filter.toArray()))
                .collect(Collectors.groupingBy(resource -> resource.get("resource_number_id"),
                LinkedHashMap::new, Collectors.mapping(resource -> SpreadPraseUtil.getSpreadDataTableObject(
                        SpreadPraseUtil.getSpreadObject(resource.getString("resource_data.spreadjson_tag"))), Collectors.toList())));
    }

    /** 单据模板中来源为数据表的表列 */
    private static List<DynamicObject> columns(Object templateId) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "phm_billtemp");
        DynamicObject conf = template == null ? null : template.getDynamicObject("tempconf");
        // A missing template or configuration yields no columns, and therefore no diffs and no
        // writes.
        return conf == null ? new ArrayList<>() : MultiTempConfigParse.dataTableColumns(conf);
    }

    /** 单据模板表列中与取值列同一数据表的索引列 */
    private static List<DynamicObject> indexColumns(List<DynamicObject> columns, DynamicObject valueColumn) {
        // Matching is on datatable_id, so index columns of other tables in the same template are
        // ignored.
        return columns.stream().filter(column -> "1".equals(column.getString("fieldlogic"))
                && Objects.equals(column.get("datatable_id"), valueColumn.get("datatable_id"))).collect(Collectors.toList());
    }

    /**
     * 比较（write 为 false）或写入取值列的各填报行（keys 为其索引列）：表列单元格下方、不早于起始行（startrow，从1起）、索引列都有值的行。
     * 返回数据表是否原已与填报值一致
     */
    private static boolean sync(List<Map<String, Object>> sheets, List<DynamicObject> keys, DynamicObject column, boolean write) {
        String table = column.getString("datatable.number");
        String field = column.getString("fieldnumber");
        // With keys code and batch this gives "code = ? and batch = ?", and the key values are
        // bound in the same order.
        String where = keys.stream().map(key -> key.getString("fieldnumber") + " = ?").collect(Collectors.joining(" and "));
        // Data starts at the later of the row below the column's header cell and startrow
        // converted to zero-based: a header at y 2 with startrow 6 gives max(3, 5) = 5.
        int firstRow = Math.max(SpreadUtils.pos2Y(column.getString("fieldcellpo")) + 1, column.getInt("startrow") - 1);
        boolean latest = true;
        for (Map<String, Object> sheet : sheets) {
            // A null sheet is skipped, and row keys are sheet row indexes stored as strings.
            for (String rowKey : sheet == null ? new ArrayList<String>() : sheet.keySet()) {
                int row = Integer.parseInt(rowKey);
                List<Object> keyValues = keys.stream().map(key -> cellValue(sheet, key, row)).collect(Collectors.toList());
                // A row is skipped if any index cell is blank, since a null key cannot locate a
                // table row.
                if (row < firstRow || keyValues.contains(null)) {
                    continue;
                }
                Object value = cellValue(sheet, column, row);
                boolean found = false;
                boolean same = false;
                // Only the first returned row is compared; try-with-resources closes the data set
                // before any write.
                try (DataSet current = DB.queryDataSet("ProcessResourceDataTableUpdate.sync", CommonConsts.ROUTE_PHM,
                        "select " + field + " from " + table + " where " + where, keyValues.toArray())) {
                    if (current.hasNext()) {
                        found = true;
                        same = same(current.next(), value);
                    }
                }
                // A row that is missing from the table also clears latest, because same stays
                // false.
                latest &= same;
                // The insert sets only the index columns and this value column; other table
                // columns get their defaults.
                if (write && !found) {
                    List<String> names = keys.stream().map(key -> key.getString("fieldnumber")).collect(Collectors.toList());
                    names.add(field);
                    keyValues.add(value);
                    DB.execute(CommonConsts.ROUTE_PHM, "insert into " + table + " (" + String.join(", ", names) + ") values ("
                            + names.stream().map(name -> "?").collect(Collectors.joining(", ")) + ")", keyValues.toArray());
                } else if (write && !same) {
                    // The new value is put first so that it binds to the set placeholder, followed
                    // by the key values for the where clause.
                    keyValues.add(0, value);
                    DB.execute(CommonConsts.ROUTE_PHM, "update " + table + " set " + field + " = ? where " + where, keyValues.toArray());
                }
            }
        }
        return latest;
    }

    /**
     * Numbers are compared by value, so a stored 10 matches BigDecimal 10.00. Other values are
     * compared as strings, and null matches only null.
     */
    private static boolean same(Row current, Object value) {
        Object stored = current.get(0);
        if (stored instanceof Number && value instanceof BigDecimal) {
            return new BigDecimal(stored.toString()).compareTo((BigDecimal) value) == 0;
        }
        return stored == null ? value == null : value != null && stored.toString().equals(value.toString());
    }

    /** 单元格的填报值，按列的字段类型：数值列为 BigDecimal，文本列为文本；空单元格为 null */
    private static Object cellValue(Map<String, Object> sheet, DynamicObject column, int row) {
        Object value = SpreadPraseUtil.getCellValue(sheet, column.getInt("cellcol"), row, 1);
        String type = column.getString("fieldtype");
        if (value == null || StringUtils.isBlank(value.toString())) {
            return null;
        }
        if (FieldType.BIGINT.getValue().equals(type) || FieldType.DECIMAL.getValue().equals(type)) {
            // Numeric cells are trimmed and parsed; text that is not a number throws
            // NumberFormatException, a runtime exception.
            return new BigDecimal(value.toString().trim());
        }
        // Date-time cells keep their parsed object, and every other type becomes text.
        return FieldType.DATETIME.getValue().equals(type) ? value : value.toString();
    }
}
