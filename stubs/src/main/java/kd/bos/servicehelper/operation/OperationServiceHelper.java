// Stand-in for the host platform's operation service: runs an operation of an entity on records without
// a form: "delete" removes them; otherwise the status moves as on a bill form and the records are
// stored; then the operation plug-ins the entity's metadata binds to the operation ("opPlugins") run on
// them. A KDBizException fails it with its message.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;

public class OperationServiceHelper {

    /** The records are objects, or the keys of stored ones. */
    public static OperationResult executeOperate(String operateKey, String entityName, Object[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        MainEntityType type = Metadata.require(entityName);
        DynamicObject[] records = new DynamicObject[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            Object item = dataEntities[i];
            records[i] = item instanceof DynamicObject ? (DynamicObject) item : BusinessDataServiceHelper.loadSingle(item, entityName);
            if (records[i] == null) {
                result.setSuccess(false);
                result.setMessage(entityName + " has no record " + item);
                return result;
            }
        }
        try {
            for (DynamicObject data : records) {
                if ("delete".equals(operateKey)) {
                    Store.delete(type, data.getPkValue());
                } else {
                    BillView.moveStatus(data, operateKey);
                    Store.save(data);
                }
            }
            runOpPlugins(type, operateKey, option == null ? OperateOption.create() : option, records);
            for (DynamicObject data : records) {
                result.getSuccessPkIds().add(data.getPkValue());
            }
        } catch (KDBizException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /** Runs the operation plug-ins that the entity's metadata binds to the operation, on the records. */
    public static void runOpPlugins(MainEntityType type, String operateKey, OperateOption option, DynamicObject... dataEntities) {
        for (String className : type.getOpPlugins().getOrDefault(operateKey, new ArrayList<>())) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(className)
                        .getDeclaredConstructor().newInstance();
                plugin.setOption(option);
                plugin.endOperationTransaction(new EndOperationTransactionArgs(operateKey, dataEntities));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation plug-in " + className + " can't be created", e);
            }
        }
    }
}
