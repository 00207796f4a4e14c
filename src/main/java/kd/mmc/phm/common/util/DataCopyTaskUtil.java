/*
 * Runs data extraction for data pumps through the integration service. Each data mapping number
 * serves as a trigger number. For each number, a trigger description is rebuilt from the mapping
 * and its metadata and passed to ISCDataCopyService.execute. getNumbersByDataPump yields the
 * numbers that executeBatch and getTargetTables accept. Both of those methods rebuild the
 * descriptions and query the mappings again on every call. Task definitions in sch_taskdefine are
 * created or renamed by number on their own.
 */
package kd.mmc.phm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据泵的抽取任务：数据泵的每个数据映射是集成系统的一个数据复制触发器（编号同数据映射编号），
 * 触发器按映射的源表、字段映射和关键字段把源表数据复制到入模数据表
 */
public class DataCopyTaskUtil {

    private static final Log LOG = LogFactory.getLog(DataCopyTaskUtil.class);

    private static final String ENTITY_DATAMAPPING = "phm_datamapping";

    private DataCopyTaskUtil() {
    }

    /**
     * 数据泵各分录的数据映射所对应的触发器编号
     */
    public static List<String> getNumbersByDataPump(DynamicObject[] dataPumps) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject dataPump : dataPumps) {
            // Rows without a data mapping are skipped. A mapping used by several rows or pumps is
            // added once per use, so numbers can repeat.
            for (DynamicObject row : dataPump.getDynamicObjectCollection("entryentity")) {
                DynamicObject mapping = row.getDynamicObject("data_mapping");
                if (mapping != null) {
                    numbers.add(mapping.getString("number"));
                }
            }
        }
        return numbers;
    }

    /**
     * 逐个启动触发器的数据复制
     *
     * @return 每个触发器一项：success、execution_number（启动成功时）、trigger_number、msg
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> executeBatch(List<String> triggerNumbers) {
        List<Map<String, Object>> results = new ArrayList<>(triggerNumbers.size());
        for (String triggerNumber : triggerNumbers) {
            Map<String, Object> result;
            try {
                // getTrigger runs inside the try, so an unknown number becomes a failed result and
                // the remaining triggers still run.
                result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService",
                        "execute", new Object[]{getTrigger(triggerNumber)});
            } catch (RuntimeException e) {
                LOG.error("execute trigger " + triggerNumber, e);
                // A failure result holds success false and the exception message, with no
                // execution_number.
                result = new HashMap<>(4);
                result.put("success", false);
                result.put("msg", e.getMessage());
            }
            // Added to both success and failure results, so each result can be matched to its
            // trigger. Results follow the input order.
            result.put("trigger_number", triggerNumber);
            results.add(result);
        }
        return results;
    }

    /**
     * 触发器的目标数据表
     */
    public static List<String> getTargetTables(List<String> triggerNumbers) {
        List<String> tables = new ArrayList<>(triggerNumbers.size());
        for (String triggerNumber : triggerNumbers) {
            // Unlike executeBatch, an unknown mapping number here throws IllegalArgumentException
            // to the caller.
            String table = (String) getTrigger(triggerNumber).get("target");
            // Drops repeated tables and keeps the first-seen order.
            if (!tables.contains(table)) {
                tables.add(table);
            }
        }
        return tables;
    }

    /**
     * 抽取之后，更新数据泵的调度任务定义
     */
    public static void updateDataPumpInfoByNumber(String number) {
        // Only makes sure a definition exists whose name equals the number. Nothing else about the
        // pump is written.
        innerCreateUpdateTaskDefine(number);
    }

    /**
     * 新建或更新编号为number的调度任务定义
     *
     * @return 任务定义的主键
     */
    public static Object innerCreateUpdateTaskDefine(String number) {
        DynamicObject[] defines = BusinessDataServiceHelper.load("sch_taskdefine", "id,number,name",
                new QFilter("number", "=", number).toArray());
        // Loads only id, number and name. The first match is reused when several definitions share
        // the number; otherwise a new one is created.
        DynamicObject define = defines.length > 0 ? defines[0] : BusinessDataServiceHelper.newDynamicObject("sch_taskdefine");
        define.set("number", number);
        define.set("name", number);
        return SaveServiceHelper.save(new DynamicObject[]{define})[0];
    }

    /**
     * 由数据映射组装触发器：源表（名称为"连接编号-表名"）及其集成系统连接、主表、目标表、字段映射和关联关键字段
     */
    private static Map<String, Object> getTrigger(String triggerNumber) {
        // Looks up only the id first, then loads the full mapping by that id so its entry
        // collections are available.
        DynamicObject[] mappings = BusinessDataServiceHelper.load(ENTITY_DATAMAPPING, "id",
                new QFilter("number", "=", triggerNumber).toArray());
        if (mappings.length == 0) {
            throw new IllegalArgumentException("no data mapping " + triggerNumber);
        }
        DynamicObject mapping = BusinessDataServiceHelper.loadSingle(mappings[0].getPkValue(), ENTITY_DATAMAPPING);
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(mapping.getDynamicObject("meta").getPkValue(), "phm_metadatamanager");
        Map<String, Object> trigger = new LinkedHashMap<>();
        trigger.put("number", triggerNumber);
        List<Map<String, Object>> tables = new ArrayList<>();
        for (DynamicObject row : meta.getDynamicObjectCollection("sourcetable")) {
            DynamicObject link = row.getDynamicObject("link");
            // Source tables are named as connection number, dash, table name. For example, link
            // L01 and table t_order give L01-t_order, and main refers to that same name.
            String name = link.getString("number") + "-" + row.getString("srctable");
            Map<String, Object> table = new HashMap<>(4);
            table.put("name", name);
            table.put("link", link.getLong("linkid"));
            table.put("table", row.getString("srctable"));
            tables.add(table);
            // If several rows are flagged as the main table, the last one wins. If none is
            // flagged, main is not set.
            if (row.getBoolean("ismaintable")) {
                trigger.put("main", name);
            }
        }
        trigger.put("tables", tables);
        // The target data table's number is the table name that getTargetTables returns and
        // DataTableCompareUtils backs up.
        trigger.put("target", meta.getDynamicObject("targetdatatable").getString("number"));
        List<Map<String, Object>> fields = new ArrayList<>();
        for (DynamicObject row : mapping.getDynamicObjectCollection("entryentity1")) {
            Map<String, Object> field = new HashMap<>(4);
            field.put("table", row.getString("src_table"));
            field.put("field", row.getString("src_field"));
            field.put("dest", row.getString("destfield"));
            // Carries the mapping's ispk flag for each copied field.
            field.put("key", row.getBoolean("ispk"));
            fields.add(field);
        }
        trigger.put("fields", fields);
        List<Map<String, Object>> joins = new ArrayList<>();
        // Join keys come from the mapping's other entry collection: a source table and field
        // paired with a destination field.
        for (DynamicObject row : mapping.getDynamicObjectCollection("entryentity")) {
            Map<String, Object> join = new HashMap<>(4);
            join.put("table", row.getString("key_srctable"));
            join.put("field", row.getString("key_srctablefield"));
            join.put("dest", row.getString("key_desttablefield"));
            joins.add(join);
        }
        trigger.put("joins", joins);
        return trigger;
    }
}
