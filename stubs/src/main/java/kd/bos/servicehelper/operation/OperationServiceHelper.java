// Stand-in for the host platform's operation service: runs an operation of an entity on stored records
// (by key) or on given objects: "save" stores and "delete" removes them, then the operation plug-ins
// the entity's metadata binds to the operation ("opPlugins") run on them. A KDBizException fails it
// with its message.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operateKey, String entityName, Object[] pks, OperateOption option) {
        DynamicObject[] dataEntities = new DynamicObject[pks.length];
        for (int i = 0; i < pks.length; i++) {
            dataEntities[i] = BusinessDataServiceHelper.loadSingle(pks[i], entityName);
            if (dataEntities[i] == null) {
                OperationResult result = new OperationResult();
                result.setSuccess(false);
                result.setMessage(entityName + " has no record " + pks[i]);
                return result;
            }
        }
        return executeOperate(operateKey, entityName, dataEntities, option);
    }

    public static OperationResult executeOperate(String operateKey, String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        MainEntityType type = Metadata.require(entityName);
        try {
            for (DynamicObject dataEntity : dataEntities) {
                if ("save".equals(operateKey)) {
                    Store.save(dataEntity);
                } else if ("delete".equals(operateKey)) {
                    Store.delete(type, dataEntity.getPkValue());
                }
            }
            runOpPlugins(type, operateKey, option == null ? OperateOption.create() : option, dataEntities);
            for (DynamicObject dataEntity : dataEntities) {
                result.getSuccessPkIds().add(dataEntity.getPkValue());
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
