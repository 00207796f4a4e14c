// Stand-in for the host platform's query service: plain rows of an entity from the H2 store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.QueryBuilder;
import kd.bos.stub.Store;

/**
 * Runs each query through QueryBuilder on the store, then copies the result's rows into open rows
 * whose fields are named after the result's columns, or hands them as they are to a DataSet.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top) {
        Store.Result result = new QueryBuilder(entityName).query(selectFields, filters, orderBys, top, false);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        rowType.setOpen(true);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] values : result.rows) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < values.length; i++) {
                row.set(result.names.get(i), values[i]);
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        Store.Result result = new QueryBuilder(entityName).query(selectFields, filters, orderBys, top, false);
        return new DataSet(result.names, result.rows);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !new QueryBuilder(entityName).query("id", filters, null, 1, false).rows.isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> ids = new ArrayList<>();
        for (Object[] row : new QueryBuilder(entityName).query("id", filters, orderBys, top, orderBys == null).rows) {
            ids.add(row[0]);
        }
        return ids;
    }
}
