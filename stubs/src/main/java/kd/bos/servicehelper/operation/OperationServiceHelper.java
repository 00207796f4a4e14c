// Stand-in for the host platform's operation service: runs a bill operation on records without a
// form: the status moves as on a bill form and the records are stored.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

public class OperationServiceHelper {

    /** The records are objects, or the keys of stored ones. */
    public static OperationResult executeOperate(String operateKey, String entityName, Object[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object item : dataEntities) {
            DynamicObject data = item instanceof DynamicObject ? (DynamicObject) item : BusinessDataServiceHelper.loadSingle(item, entityName);
            BillView.moveStatus(data, operateKey);
            result.getSuccessPkIds().add(Store.save(data));
        }
        return result;
    }
}
