/*
 * Builds the string ids and keys used for model resources: the calculation id on a node, a user's
 * key for a resource, and keys for snapshot status and failure.
 */
package kd.mmc.phm.common.consts;

/**
 * 模型运行资源在云端的标识：计算 id、用户 key 与快照状态的 key
 */
public class KDCloudMetaConsts {

    private static final String SEPARATOR = "_";

    private KDCloudMetaConsts() {
    }

    /** 资源（模型）在计算节点上的计算 id */
    public static String createResCalcId(String nodeId, String resId) {
        // Node first, then resource: node "n1" with resource "42" gives "n1_42".
        return nodeId + SEPARATOR + resId;
    }

    /** 用户对资源（模型）的 key */
    public static String createResUserKey(String userId, String resId) {
        // Resource first, then user, the reverse of the argument order: user "7" with resource
        // "42" gives "42_7".
        return resId + SEPARATOR + userId;
    }

    /** 快照失败信息的 key */
    public static String createSnapshotFailedKey(String key) {
        // Key "k" gives "k_failed"; createSnapshotStatusKey gives "k_status" for the same key.
        return key + SEPARATOR + "failed";
    }

    /** 快照状态的 key */
    public static String createSnapshotStatusKey(String key) {
        return key + SEPARATOR + "status";
    }
}
