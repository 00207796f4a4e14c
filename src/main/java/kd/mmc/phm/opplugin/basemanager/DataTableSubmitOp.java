/*
 * Runs after the submit operation's transaction. For each submitted data table whose number has no
 * table in the phm route yet, it creates the table and then, from the JSON operation variable
 * "params", loads any initial rows and records the eigenvalue entry relation. If the table already
 * exists, submission is refused when another data-table record uses the same number; otherwise the
 * existing table is left unchanged. The column list, the insert's column order, the row values and
 * the DATETIME conversion all follow the entry rows in the same order.
 */
package kd.mmc.phm.opplugin.basemanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.util.DBUtils;

/**
 * 数据表提交：在 phm 库按数据表编码建物理表，列为分录的字段名、字段类型（主键列为主键）；
 * 物理表已属于其他数据表时拒绝提交；建表时，操作参数 params（维护数据表表单的自定义参数）带 datas.rows 则按列顺序写入这些行，带 entryId 时记下特征值分录行与数据表的关系
 */
public class DataTableSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * Only NVARCHAR and DECIMAL get a size here; any other field type is written into the DDL as
     * it stands.
     */
    private static final Map<String, String> SQL_TYPES = new HashMap<>(4);

    static {
        SQL_TYPES.put("NVARCHAR", "NVARCHAR(255)");
        SQL_TYPES.put("DECIMAL", "DECIMAL(23,10)");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DBRoute route = DBRoute.of("phm");
        String text = getOption().getVariableValue("params");
        // The variable is parsed once and shared by every data table in the operation.
        JSONObject params = text == null ? null : JSON.parseObject(text);
        for (DynamicObject dataTable : e.getDataEntities()) {
            String table = dataTable.getString("number");
            DynamicObjectCollection columns = dataTable.getDynamicObjectCollection("entryentity");
            List<String> names = new ArrayList<>(columns.size());
            List<String> keys = new ArrayList<>(1);
            StringBuilder sql = new StringBuilder("create table ").append(table).append(" (");
            for (DynamicObject column : columns) {
                String name = column.getString("fieldname");
                String type = column.getString("fieldtype");
                names.add(name);
                if (column.getBoolean("primarykey")) {
                    keys.add(name);
                }
                // Each column ends with ", ", so the text after the loop always needs trimming or
                // a closing clause.
                sql.append(name).append(' ').append(SQL_TYPES.getOrDefault(type, type)).append(", ");
            }
            // For a key column a of type NVARCHAR and a column b of type DECIMAL the result is
            // "create table T (a NVARCHAR(255), b DECIMAL(23,10), primary key (a))"; without a
            // key, the trailing ", " is cut off instead.
            if (keys.isEmpty()) {
                sql.setLength(sql.length() - 2);
            } else {
                sql.append("primary key (").append(String.join(",", keys)).append(')');
            }
            // Rows and the relation are written only when the table is created, so resubmitting an
            // existing table adds neither.
            if (AlterTableUtil.getTableSchema("PHM", table) == null) {
                DB.execute(route, sql.append(')').toString());
                insertRows(params, table, names, columns);
                saveRelation(params, dataTable);
            } else if (QueryServiceHelper.exists("phm_datatable", new QFilter("number", "=", table)
                    .and("id", "!=", dataTable.getPkValue()).toArray())) {
                throw new KDBizException(String.format(ResManager.loadKDString("数据表%s已被其他数据表使用，不能提交。",
                        "DataTableSubmitOp_0", "mmc-phm-opplugin", new Object[0]), table));
            }
        }
    }

    /** 从特征值分录行（参数 entryId）建的数据表，记下分录行与数据表的关系 */
    private void saveRelation(JSONObject params, DynamicObject dataTable) {
        String entryId = params == null ? null : params.getString("entryId");
        if (entryId == null) {
            return;
        }
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("phm_eigenvalue_releation");
        // The entry id arrives as text and must parse as a long, or NumberFormatException is
        // thrown.
        relation.set("eigenvalueentryid", Long.parseLong(entryId));
        relation.set("datatable", dataTable);
        SaveServiceHelper.save(new DynamicObject[] {relation});
    }

    private void insertRows(JSONObject params, String table, List<String> names, DynamicObjectCollection columns) {
        JSONObject datas = params == null ? null : params.getJSONObject("datas");
        JSONArray rows = datas == null ? null : datas.getJSONArray("rows");
        // With no params, datas or rows, the new table stays empty.
        if (rows == null) {
            return;
        }
        String insert = "insert into " + table + " (" + String.join(",", names) + ") values ("
                + String.join(",", Collections.nCopies(names.size(), "?")) + ")";
        List<Object[]> lines = new ArrayList<>(rows.size());
        for (Object row : rows) {
            // Each row is a JSON array whose values bind positionally to the columns, so index i
            // also selects entry i for the type check.
            Object[] values = ((JSONArray) row).toArray();
            for (int i = 0; i < values.length; i++) {
                // 时间列的值为毫秒时间戳
                if (values[i] instanceof Long && "DATETIME".equals(columns.get(i).getString("fieldtype"))) {
                    values[i] = new Date((Long) values[i]);
                }
            }
            lines.add(values);
        }
        // All rows go to DBUtils in one batch that uses a single parameterised insert.
        DBUtils.executeBatch(insert, lines);
    }
}
