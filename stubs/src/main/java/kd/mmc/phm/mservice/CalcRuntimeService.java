// Stand-in for the calculation runtime, another system: each run of a model is recorded as a
// phm_bizmodel_calclog row, carried straight through to finished as it starts;
// status and snapshots are answered from those rows.
package kd.mmc.phm.mservice;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.bizmodel.ValueTypeEnums;
import kd.mmc.phm.common.util.EigenValueUtils;
import kd.mmc.phm.common.util.PHMUtils;

public class CalcRuntimeService implements ICalcRuntimeService {

    private static final String CALCLOG = "phm_bizmodel_calclog";

    @Override
    public Object startCalc(DynamicObject model) {
        return run(model, null);
    }

    @Override
    public Object startCalcByChange(DynamicObject model, HashMap<String, Serializable> changes) {
        return run(model, SerializationUtils.toJsonString(changes));
    }

    private Object run(DynamicObject model, String changes) {
        if (model == null) {
            throw new KDBizException("业务模型不存在");
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(CALCLOG);
        log.set("bizmodel", model);
        log.set("start_time", new Date());
        log.set("change_map", changes);
        log.set("status", "C");
        log.set("progress", 100);
        log.set("end_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
        return log.getPkValue();
    }

    @Override
    public HashMap<String, Object> queryLatestStatus(Object modelId) {
        HashMap<String, Object> status = new HashMap<>(4);
        DynamicObject log = latest(modelId, null);
        if (log != null) {
            status.put("status", log.getString("status"));
            status.put("progress", log.getInt("progress"));
        } else {
            boolean registered = QueryServiceHelper.exists("phm_bizmodel", new QFilter("id", "=", id(modelId)).toArray());
            status.put("status", registered ? "E" : "F");
            status.put("progress", 0);
        }
        return status;
    }

    /**
     * Runs the queries a feature (eigenvalue) definition holds: a query definition's node, or each
     * parameter node of a formula (valuetype cal) that is set by a query. Answers null when they all run,
     * else the database's message.
     */
    @Override
    public String testFeatureQueryDefine(Map<String, String> params) {
        boolean isCal = ValueTypeEnums.CAL.getValue().equals(params.get("valuetype"));
        String cells = params.get(isCal ? "value_tag" : "storevalue_tag");
        if (cells == null || cells.isEmpty()) {
            return "没有查询设置";
        }
        for (Map.Entry<String, Object> node : JSONObject.parseObject(cells).entrySet()) {
            JSONObject cell = (JSONObject) node.getValue();
            if (isCal && (!"B".equals(cell.getString("type")) || "eigen".equals(cell.getString("setway")))) {
                continue;
            }
            String name = cell.getString("modelname") == null ? node.getKey() : cell.getString("modelname");
            String sql = EigenValueUtils.getParamSQLSentence(cells, node.getKey());
            if (sql == null || sql.trim().isEmpty()) {
                return name + "：查询语句为空";
            }
            try {
                DB.query(PHMUtils.phmDBRoute, sql, rs -> rs.next());
            } catch (RuntimeException e) {
                return name + "：" + e.getMessage();
            }
        }
        return null;
    }

    @Override
    public String start2CreateSnapshot(Object modelId, Object userId) {
        DynamicObject log = latest(modelId, "C");
        if (log == null) {
            throw new KDBizException("业务模型[" + modelId + "]没有已完成的计算");
        }
        DynamicObject run = BusinessDataServiceHelper.loadSingle(log.get("id"), CALCLOG);
        String key = UUID.randomUUID().toString();
        run.set("skey", key);
        run.set("snapshot_user", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {run});
        return key;
    }

    @Override
    public HashMap<String, Serializable> getLatestSnapshotByUser(String modelId) {
        QFilter filter = new QFilter("bizmodel", "=", id(modelId)).and("snapshot_user", "=", RequestContext.get().getCurrUserId())
                .and(new QFilter("skey", "is not null", null));
        DynamicObjectCollection logs = QueryServiceHelper.query(CALCLOG, "skey,status", new QFilter[] {filter}, "start_time desc,id desc", 1);
        if (logs.isEmpty()) {
            return null;
        }
        HashMap<String, Serializable> snapshot = new HashMap<>(4);
        snapshot.put("skey", logs.get(0).getString("skey"));
        snapshot.put("sscp", logs.get(0).getString("status"));
        return snapshot;
    }

    @Override
    public void cancelModelSnapshot(String modelId, Object userId) {
        QFilter filter = new QFilter("bizmodel", "=", id(modelId)).and("snapshot_user", "=", id(userId));
        for (DynamicObject log : BusinessDataServiceHelper.load(CALCLOG, "skey,snapshot_user", new QFilter[] {filter})) {
            log.set("skey", null);
            SaveServiceHelper.save(new DynamicObject[] {log});
        }
    }

    private static DynamicObject latest(Object modelId, String status) {
        QFilter filter = new QFilter("bizmodel", "=", id(modelId));
        if (status != null) {
            filter.and("status", "=", status);
        }
        DynamicObjectCollection logs = QueryServiceHelper.query(CALCLOG, "id,status,progress", new QFilter[] {filter},
                "start_time desc,id desc", 1);
        return logs.isEmpty() ? null : logs.get(0);
    }

    private static long id(Object modelId) {
        try {
            return Long.parseLong(String.valueOf(modelId).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
