// Stand-in for the host platform's operations: whether an operation's data passed its validation.
package kd.bos.entity.operate.result;

public class ValidateResultCollection {

    private final boolean success;

    public ValidateResultCollection(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
