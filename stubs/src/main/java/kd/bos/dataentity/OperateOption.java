// Stand-in for the host platform's operation API: the options an operation runs with.
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
