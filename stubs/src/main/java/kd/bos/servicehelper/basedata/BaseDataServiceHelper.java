// Stand-in for the host platform's base-data service: the control view (an organisation view,
// bos_org_viewschema) that a base-data entity's control strategy (bos_ctrlstrategy) names.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;

public class BaseDataServiceHelper {

    /** The control view of the entity, or null when no strategy names one. */
    public static DynamicObject getCtrlview(String entityNumber) {
        DynamicObject strategy = QueryServiceHelper.queryOne("bos_ctrlstrategy", "ctrlview",
                new QFilter("entity", "=", entityNumber).toArray());
        return strategy == null || strategy.get("ctrlview") == null ? null
                : Store.loadReference("bos_org_viewschema", strategy.get("ctrlview"));
    }
}
