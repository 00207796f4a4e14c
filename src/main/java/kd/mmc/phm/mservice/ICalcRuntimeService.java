package kd.mmc.phm.mservice;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务模型计算运行时（应用 phm 的服务，经 DispatchServiceHelper 调用）：运行模型、查询状态，对运行结果创建快照并取数
 */
public interface ICalcRuntimeService {

    /** Starts a run of the model (or of the query rows of an eigenvalue bill, phm_eigenvalue) in the background; answers
     * the key of the model's log. */
    Object startCalc(DynamicObject model);

    /** Starts a run of the model with changed eigenvalue values (component id -> value); answers the key of its log. */
    Object startCalcByChange(DynamicObject model, HashMap<String, Serializable> changes);

    /** Stops the model's unfinished run: it ends stopped before its next component. */
    void stopCalc(String modelId, Map<String, Serializable> params);

    /** The status (A started, B calculating, C finished, D crashed, E not started, F not registered) and
     * progress of the model's latest run. */
    HashMap<String, Object> queryLatestStatus(Object modelId);

    /** Runs the queries of a feature definition ({valuetype, componentid, storevalue_tag, value_tag}); null when
     * they run, else the database's message. */
    String testFeatureQueryDefine(Map<String, String> params);

    /** A new key for a snapshot of the results of the model's latest finished run, filtered when filters are given. */
    String start2CreateSnapshot(Object modelId, Map<String, Serializable> filters);

    /** The snapshot's status ({sscp}: A started, B creating, C done, D error, E not started, F not registered). */
    HashMap<String, Serializable> querySnapshotStatus(String modelId, String key);

    /** The snapshot's results: detail id -> rows, "drilling-" detail id -> drilled rows, eigenvalue id -> value. */
    HashMap<String, Serializable> queryResRuntimeDatas(String modelId, String key);

    /** The results of the latest snapshot the current user saved of the model, or null. */
    HashMap<String, Serializable> getLatestSnapshotByUser(String modelId);

    /** Saves the snapshot (the user's latest one of the model when the key is null) for the user. */
    void saveModelSnapshot(String modelId, Object userId, String key);

    /** Drops the user's saved snapshots of the model. */
    void cancelModelSnapshot(String modelId, Object userId);
}
