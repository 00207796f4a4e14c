// Stand-in for the calculation runtime, another system that runs business models. The plug-ins
// reach it through DispatchServiceHelper ("mmc", "phm", "ICalcRuntimeService", method, args).
package kd.mmc.phm.mservice;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICalcRuntimeService {

    /** Starts a run of the model; answers the run's key. */
    Object startCalc(DynamicObject model);

    /** Starts a run of the model with changed variable values; answers the run's key. */
    Object startCalcByChange(DynamicObject model, HashMap<String, Serializable> changes);

    /** The status (A started, B calculating, C finished, D crashed, E not started, F not registered) and
     * progress of the model's latest run. */
    HashMap<String, Object> queryLatestStatus(Object modelId);

    /** Runs the queries of a feature definition ({valuetype, componentid, storevalue_tag, value_tag}); null when
     * they run, else the database's message. */
    String testFeatureQueryDefine(Map<String, String> params);

    /** A new key for a snapshot of the model's latest finished run. */
    String start2CreateSnapshot(Object modelId, Object userId);

    /** The latest snapshot the current user holds of the model ({skey, sscp}), or null. */
    HashMap<String, Serializable> getLatestSnapshotByUser(String modelId);

    /** Drops the user's snapshots of the model. */
    void cancelModelSnapshot(String modelId, Object userId);
}
