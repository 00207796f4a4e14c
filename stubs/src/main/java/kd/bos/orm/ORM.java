// Stand-in for the host platform's ORM: new objects of an entity, new keys, queries and data sets of queries.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Metadata;
import kd.bos.stub.QueryBuilder;
import kd.bos.stub.Store;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.require(entityName));
    }

    /** The first matching record, whole with its entries, or null. */
    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        DynamicObject[] objects = BusinessDataServiceHelper.load(entityName, "id", filters);
        return objects.length == 0 ? null : objects[0];
    }

    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entityName, selectFields, filters);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters);
    }

    public long genLongId(String entityName) {
        return Store.nextId();
    }

    public long genLongId(IDataEntityType type) {
        return Store.nextId();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top) {
        Store.Result result = new QueryBuilder(entityName).query(selectFields, filters, orderBys, top, false);
        return new DataSet(result.names, result.rows);
    }
}
