// Stand-in for the host platform's operations: whether an operation succeeded, on which records.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The errors of a failed operation: its message. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> infos = new ArrayList<>();
        if (!success && message != null) {
            infos.add(() -> message);
        }
        return infos;
    }

    /** The validation of the operation: it passed unless the operation failed. */
    public ValidateResultCollection getValidateResult() {
        return new ValidateResultCollection(success);
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
