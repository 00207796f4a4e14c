// Stand-in for the host platform's operation plug-in base: the plug-ins an entity's metadata binds to
// an operation ("operations") run inside the operation on the records it acts on.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    private OperateOption option = OperateOption.create();

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** The operation's work on its records; a KDBizException fails the operation with its message. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
