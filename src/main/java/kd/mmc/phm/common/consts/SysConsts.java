/*
 * Builds the control message id and queue name for one resource on one compute node, both from the
 * same "phm_ctrl" prefix.
 */
package kd.mmc.phm.common.consts;

/**
 * 系统常量：计算节点控制消息的标识与队列名
 */
public class SysConsts {

    private static final String CTRL = "phm_ctrl";

    private SysConsts() {
    }

    /** 节点上资源（模型）的控制消息 id */
    public static String createCtrlMQId(String nodeId, String resId) {
        // Node "n1" with resource "42" gives "phm_ctrl_n1_42", while the queue name below gives
        // "phm_ctrl.n1.42".
        return CTRL + "_" + nodeId + "_" + resId;
    }

    /** 节点上资源（模型）的控制消息队列名 */
    public static String createCtrlQueueName(String nodeId, String resId) {
        return CTRL + "." + nodeId + "." + resId;
    }
}
