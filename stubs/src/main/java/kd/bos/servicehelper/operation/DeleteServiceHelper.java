// Stand-in for the host platform's delete service: removes stored objects with their entries.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;

/**
 * Finds the matching keys, deletes each stored object and returns how many there were.
 */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1);
        delete(Metadata.require(entityName), ids.toArray());
        return ids.size();
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            Store.delete((MainEntityType) type, pk);
        }
    }
}
