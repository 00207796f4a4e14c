// Stand-in for the host platform's operation service: runs an operation of an entity on records without
// a form: "delete" removes them; otherwise the status moves as on a bill form and the records are
// stored; then the operation plug-ins the entity's metadata binds to the operation ("opPlugins") run on
// them, in one transaction: a failing plug-in (a KDBizException or another) fails it with its message and
// leaves the records as they were.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mvc.base.BaseView;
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
        inTransaction(type, records, result, () -> {
            for (DynamicObject data : records) {
                if ("delete".equals(operateKey)) {
                    Store.delete(type, data.getPkValue());
                } else {
                    BillView.moveStatus(data, operateKey);
                    Store.save(data);
                }
            }
            runOpPlugins(type, operateKey, option == null ? OperateOption.create() : option, records);
        });
        return result;
    }

    /**
     * Runs an operation's work on the records (storing them, then its plug-ins) as one transaction; when it succeeds,
     * the records' keys are the result's successful ones. When it fails,
     * what it wrote is rolled back, the records are stored as they were before it (written back, as H2 commits a
     * plug-in's DDL at once) and keep their status, and the result fails with the failure's message. Whether it
     * succeeded is then the result's {@code isSuccess()}, for a result that came in successful.
     */
    public static void inTransaction(MainEntityType type, DynamicObject[] records, OperationResult result, Runnable work) {
        String status = BaseView.statusField(type);
        DynamicObject[] stored = new DynamicObject[records.length];
        Object[] statuses = new Object[records.length];
        for (int i = 0; i < records.length; i++) {
            stored[i] = records[i].getPkValue() == null ? null : Store.load(type, records[i].getPkValue());
            statuses[i] = status == null ? null : records[i].get(status);
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                work.run();
                for (DynamicObject record : records) {
                    result.getSuccessPkIds().add(record.getPkValue());
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        } catch (RuntimeException e) {
            for (int i = 0; i < records.length; i++) {
                if (stored[i] != null) {
                    Store.save(stored[i]);
                } else if (records[i].getPkValue() != null) {
                    Store.delete(type, records[i].getPkValue());
                }
                if (status != null) {
                    records[i].set(status, statuses[i]);
                }
            }
            result.setSuccess(false);
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
        }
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
