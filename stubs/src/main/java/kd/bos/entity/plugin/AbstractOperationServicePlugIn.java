// Stand-in for the host platform's operation plug-in base: a plug-in bound to an operation of an
// entity (metadata "opPlugins"), run by the operation after it has stored the records.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    private OperateOption option;

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
