/*
 * Completes running process nodes by hand: for each selected node it requires the running state,
 * sets that node entry to completed through ProcessUpdateUtil, then passes the node's process
 * version to processFinish.
 */
package kd.mmc.phm.opplugin.process;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.mmc.phm.common.enums.RunningState;
import kd.mmc.phm.common.util.process.ProcessUpdateUtil;

/**
 * 节点手工完成：节点已完成，前置节点均已完成的后续节点开始进行；流程版本的节点全部完成时流程版本完成
 */
public class NodeCompleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject node : e.getDataEntities()) {
            // A node that is not running stops the loop with a business exception, so nodes after
            // it in the selection are not reached.
            if (!RunningState.RUNNING.getValue().equals(node.getString("node_status"))) {
                throw new KDBizException(ResManager.loadKDString("只有进行中的节点可以手工完成。", "NodeCompleteOp_0",
                        "mmc-phm-opplugin", new Object[0]));
            }
            ProcessUpdateUtil.updateNodeStatusByNodeEntryId((Long) node.getPkValue(), RunningState.COMPLETED.getValue());
            // The version key is read from the node's historyid reference and handled once per
            // node, so selecting two nodes of one version calls processFinish twice.
            ProcessUpdateUtil.processFinish((Long) node.getDynamicObject("historyid").getPkValue());
        }
    }
}
