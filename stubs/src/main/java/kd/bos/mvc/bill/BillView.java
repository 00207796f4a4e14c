// Stand-in for the host platform's bill view: a bill or base-data form, new or with a stored record,
// whose operations store it and move its status (save, submit A->B, audit ->C, unsubmit and
// unaudit ->A, delete, refresh), then run the operation plug-ins bound to them, in one transaction: a
// failing plug-in fails the operation and leaves the record as it was.
package kd.bos.mvc.bill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Client;
import kd.bos.stub.Store;

public class BillView extends BaseView {

    private static final Map<String, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put("save", "保存成功");
        MESSAGES.put("submit", "提交成功");
        MESSAGES.put("audit", "审核成功");
        MESSAGES.put("unsubmit", "撤销成功");
        MESSAGES.put("unaudit", "反审核成功");
    }

    public BillView(FormShowParameter parameter, MainEntityType type, BaseView parent) {
        super(parameter, type, parent);
    }

    @Override
    protected kd.bos.mvc.base.BaseModel newModel(MainEntityType type) {
        return new BillModel(type);
    }

    private Object pkId() {
        return parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
    }

    @Override
    protected void loadData() {
        Object pk = pkId();
        if (pk == null) {
            super.loadData();
            return;
        }
        model.beginInit();
        model.load(pk);
        model.endInit();
        parameter.setStatus(OperationStatus.EDIT);
        plugins.forEach(p -> p.afterLoadData(new EventObject(model)));
    }

    /** The browser shows the bill's status again (its buttons follow it). */
    public void updateViewStatus() {
        Client.send("status of " + parameter.getFormId(), parameter.getStatus());
    }

    /** Shows the stored record of that key in this view. */
    public void load(Object pk) {
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(pk);
        }
        model.beginInit();
        model.load(pk);
        model.endInit();
        plugins.forEach(p -> p.afterLoadData(new EventObject(model)));
        bindData();
    }

    @Override
    protected OperationResult execute(String operateKey) {
        OperationResult result = new OperationResult();
        DynamicObject data = model.getDataEntity();
        switch (operateKey) {
            case "save":
            case "submit":
            case "audit":
            case "unsubmit":
            case "unaudit":
                String missing = missingRequired();
                if (missing != null) {
                    result.setSuccess(false);
                    result.setMessage(missing);
                    return result;
                }
                OperationServiceHelper.inTransaction(type, new DynamicObject[] {data}, result, () -> {
                    moveStatus(data, operateKey);
                    Store.save(data);
                    runOpPlugins(operateKey, data);
                });
                if (!result.isSuccess()) {
                    return result;
                }
                model.setDataChanged(false);
                parameter.setStatus(OperationStatus.EDIT);
                result.setMessage(MESSAGES.get(operateKey));
                return result;
            case "delete":
                Store.delete(type, data.getPkValue());
                result.getSuccessPkIds().add(data.getPkValue());
                result.setMessage("删除成功");
                return result;
            case "refresh":
                if (pkId() != null) {
                    load(pkId());
                }
                return result;
            default:
                return super.execute(operateKey);
        }
    }

    /** Sets the status a stored record gets from the operation: its next one, or A for a first save. */
    public static void moveStatus(DynamicObject data, String operateKey) {
        String status = statusField(data.getDynamicObjectType());
        String next = nextStatus(operateKey);
        if (status != null && (next != null || data.getString(status) == null || data.getString(status).isEmpty())) {
            data.set(status, next == null ? "A" : next);
        }
    }
}
