/*
 * Before an extraction overwrites target tables, copies each table that an eigenvalue relation
 * references into a table with the _bak suffix. getExistedValue reads current rows by primary key
 * for comparison. saveDifferenceInfo marks the latest update differences on changed fields as no
 * longer latest.
 */
package kd.mmc.phm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.kscript.runtime.CaseInSensitiveMap;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据表的数据比对：被引用的数据表在数据变动前留存备份（表名加_bak），以便比对差异；数据变动时记下差异
 */
public class DataTableCompareUtils {

    private static final String BACKUP_SUFFIX = "_bak";

    private DataTableCompareUtils() {
    }

    /**
     * 抽取前，备份触发器的目标数据表中被引用的那些
     *
     * @return 是否有数据表做了备份
     */
    public static boolean beforeCompareTable(List<String> triggerNumbers) {
        boolean compared = false;
        // Tables that no eigenvalue references are not copied and do not affect the result.
        for (String table : DataCopyTaskUtil.getTargetTables(triggerNumbers)) {
            if (validateRef(table)) {
                // Dropping first makes each copy a fresh snapshot of the rows and columns at this
                // moment.
                DB.execute(PHMUtils.phmDBRoute, "DROP TABLE IF EXISTS " + table + BACKUP_SUFFIX);
                DB.execute(PHMUtils.phmDBRoute, "CREATE TABLE " + table + BACKUP_SUFFIX + " AS SELECT * FROM " + table);
                compared = true;
            }
        }
        return compared;
    }

    /**
     * 数据表是否被特征值引用
     */
    public static boolean validateRef(String table) {
        return QueryServiceHelper.exists("phm_eigenvalue_releation", new QFilter("datatable.number", "=", table).toArray());
    }

    /**
     * 数据表中主键为这些值的行：主键值（文本） -> 行（字段名不分大小写 -> 值）
     */
    public static Map<String, CaseInSensitiveMap> getExistedValue(String table, String primaryKey, List<Object> primaryValues) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select * from " + table + " where ");
        sql.appendIn(primaryKey, primaryValues);
        return DB.query(PHMUtils.phmDBRoute, sql, rs -> {
            Map<String, CaseInSensitiveMap> rows = new HashMap<>(primaryValues.size());
            int count = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                CaseInSensitiveMap row = new CaseInSensitiveMap();
                for (int i = 1; i <= count; i++) {
                    row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                }
                // Rows are keyed by String.valueOf of the key column, so a numeric 5 becomes "5".
                // Rows with equal key text overwrite earlier ones.
                rows.put(String.valueOf(row.get(primaryKey)), row);
            }
            return rows;
        });
    }

    /**
     * 数据表的这些字段有了新值：流程中该数据表这些字段的更新差异不再是最新
     */
    public static void saveDifferenceInfo(String table, Set<String> fields) {
        if (fields.isEmpty()) {
            return;
        }
        // Loads only the differences still flagged latest = 1. Matching ones are set to 0 and
        // saved together.
        QFilter filter = new QFilter("datatable.number", "=", table).and("latest", "=", "1");
        DynamicObject[] diffs = BusinessDataServiceHelper.load("phm_process_updatediff", "tablefield,latest", filter.toArray());
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject diff : diffs) {
            // Compares field names while ignoring case.
            if (fields.stream().anyMatch(field -> field.equalsIgnoreCase(diff.getString("tablefield")))) {
                diff.set("latest", "0");
                changed.add(diff);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }
}
