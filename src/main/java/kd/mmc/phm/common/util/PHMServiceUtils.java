/*
 * Calls the calculation runtime service of the mmc cloud's phm app by method name and casts the
 * untyped result. Following the method comments, a caller starts a calculation and polls the
 * latest status. It then creates a snapshot of the latest finished run and uses the returned
 * snapshot key to read the snapshot's status and results.
 */
package kd.mmc.phm.common.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 调用计算运行时服务（应用 phm 的 ICalcRuntimeService）
 */
public class PHMServiceUtils {

    private static final String SERVICE = "ICalcRuntimeService";

    private PHMServiceUtils() {
    }

    private static Object invoke(String method, Object... params) {
        // Every call goes through the dispatcher with the service name fixed; a result of a
        // different type than a wrapper expects fails with ClassCastException at its cast.
        return DispatchServiceHelper.invokeBizService("mmc", "phm", SERVICE, method, params);
    }

    /** 启动计算 */
    public static Object startCalc(DynamicObject model) {
        return invoke("startCalc", model);
    }

    /** 最近一次计算的状态（status）和进度（progress） */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Serializable> queryLatestStatus(String modelId) {
        return (HashMap<String, Serializable>) invoke("queryLatestStatus", modelId);
    }

    /** 为最近一次完成的计算创建快照，返回快照的 key */
    public static String start2CreateSnapshot(String modelId, Map<String, Serializable> filters) {
        return (String) invoke("start2CreateSnapshot", modelId, filters);
    }

    /** 快照的状态（sscp） */
    @SuppressWarnings("unchecked")
    public static Map<String, Serializable> querySnapshotStatus(String modelId, String key) {
        return (Map<String, Serializable>) invoke("querySnapshotStatus", modelId, key);
    }

    /** 快照中的计算结果 */
    @SuppressWarnings("unchecked")
    public static Map<String, Serializable> queryResRuntimeDatas(String modelId, String key) {
        return (Map<String, Serializable>) invoke("queryResRuntimeDatas", modelId, key);
    }
}
