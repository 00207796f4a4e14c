package kd.mmc.phm.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntConsumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.phm.common.bizmodel.ValueTypeEnums;
import kd.mmc.phm.common.util.EigenValueUtils;
import kd.mmc.phm.common.util.PHMUtils;

/**
 * 业务模型计算运行时：每个模型一条计算记录（phm_bizmodel_calclog），每次运行重写它；运行记为已启动（A）后即返回，
 * 在后台计算：计算中（B）及其进度，结束为已完成（C，结果随记录保存）或已崩溃（D）；停止的运行在下一个组件之前结束。
 * 快照（phm_calc_snapshot）保存取自一次已完成运行的结果及其过滤条件，取数时按过滤条件给出结果。
 */
public class CalcRuntimeService implements ICalcRuntimeService {

    private static final String CALCLOG = "phm_bizmodel_calclog";

    private static final String SNAPSHOT = "phm_calc_snapshot";

    private static final String STOPPED = "计算已停止";

    /** The runs going in the background, by model id; the logs are written under its lock. */
    private static final Map<Long, Run> RUNS = new HashMap<>();

    @Override
    public Object startCalc(DynamicObject model) {
        return run(model, null);
    }

    @Override
    public Object startCalcByChange(DynamicObject model, HashMap<String, Serializable> changes) {
        return run(model, changes);
    }

    /** Records the run in the model's log (A, its earlier results gone) and computes it in the background. */
    private Object run(DynamicObject model, HashMap<String, Serializable> changes) {
        if (model == null) {
            throw new KDBizException("业务模型不存在");
        }
        long modelId = id(model.getPkValue());
        Object key;
        Run run;
        synchronized (RUNS) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(CALCLOG,
                    "id,bizmodel,start_time,end_time,status,progress,change_map,result_tag,log,skey,snapshot_user",
                    new QFilter("bizmodel", "=", modelId).toArray());
            log = log == null ? BusinessDataServiceHelper.newDynamicObject(CALCLOG) : log;
            log.set("bizmodel", model);
            log.set("start_time", new Date());
            log.set("end_time", null);
            log.set("status", "A");
            log.set("progress", 0);
            log.set("change_map", changes == null ? null : SerializationUtils.toJsonString(changes));
            log.set("result_tag", null);
            log.set("log", null);
            log.set("skey", null);
            log.set("snapshot_user", null);
            save(log);
            key = log.getPkValue();
            run = new Run(log);
            RUNS.put(modelId, run);
        }
        ThreadPools.executeOnceIncludeRequestContext("PHM-CalcRuntime", () -> calculate(model, changes, modelId, run));
        return key;
    }

    /** The run in the background: B with its progress before each component, then C, or D with the error or as stopped. */
    private static void calculate(DynamicObject model, HashMap<String, Serializable> changes, long modelId, Run run) {
        IntConsumer progress = percent -> {
            synchronized (RUNS) {
                if (run.stopped || RUNS.get(modelId) != run) {
                    throw new KDBizException(STOPPED);
                }
                run.log.set("status", "B");
                run.log.set("progress", percent);
                save(run.log);
            }
        };
        JSONObject results = null;
        String error = null;
        try {
            results = ModelCalculator.EIGENVALUE.equals(model.getDataEntityType().getName()) ? ModelCalculator.queryRows(model, progress)
                    : new ModelCalculator(modelId, changes).calculate(progress);
        } catch (RuntimeException e) {
            error = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        synchronized (RUNS) {
            if (RUNS.get(modelId) != run) {
                return;
            }
            RUNS.remove(modelId);
            boolean done = error == null && !run.stopped;
            run.log.set("status", done ? "C" : "D");
            if (done) {
                run.log.set("progress", 100);
            }
            run.log.set("result_tag", done ? JSON.toJSONString(results) : null);
            run.log.set("log", run.stopped ? STOPPED : error);
            run.log.set("end_time", new Date());
            save(run.log);
        }
    }

    /** The log is written in one transaction, so that a status read meanwhile finds it. */
    private static void save(DynamicObject log) {
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[] {log});
        }
    }

    /** Stops the model's run going in the background before its next component; a log left unfinished otherwise ends stopped. */
    @Override
    public void stopCalc(String modelId, Map<String, Serializable> params) {
        synchronized (RUNS) {
            Run run = RUNS.get(id(modelId));
            if (run != null) {
                run.stopped = true;
                return;
            }
            QFilter filter = new QFilter("bizmodel", "=", id(modelId)).and("status", "in", new String[] {"A", "B"});
            DynamicObject[] logs = BusinessDataServiceHelper.load(CALCLOG, "status,log,end_time", new QFilter[] {filter});
            for (DynamicObject log : logs) {
                log.set("status", "D");
                log.set("log", STOPPED);
                log.set("end_time", new Date());
            }
            SaveServiceHelper.save(logs);
        }
    }

    /** A run in the background: its log, and whether it was stopped. */
    private static final class Run {
        private final DynamicObject log;
        private volatile boolean stopped;

        private Run(DynamicObject log) {
            this.log = log;
        }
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
    public String start2CreateSnapshot(Object modelId, Map<String, Serializable> filters) {
        DynamicObject log = latest(modelId, "C");
        if (log == null) {
            throw new KDBizException("业务模型[" + modelId + "]没有已完成的计算");
        }
        String key = UUID.randomUUID().toString();
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject run = BusinessDataServiceHelper.loadSingle(log.get("id"), CALCLOG);
        DynamicObject snapshot = BusinessDataServiceHelper.newDynamicObject(SNAPSHOT);
        snapshot.set("skey", key);
        snapshot.set("bizmodel", model(modelId));
        snapshot.set("result_tag", run.getString("result_tag"));
        snapshot.set("snapshot_user", userId);
        snapshot.set("filter_tag", filters == null ? null : JSON.toJSONString(filters));
        snapshot.set("status", "C");
        snapshot.set("create_time", new Date());
        run.set("skey", key);
        run.set("snapshot_user", userId);
        SaveServiceHelper.save(new DynamicObject[] {snapshot, run});
        return key;
    }

    @Override
    public HashMap<String, Serializable> querySnapshotStatus(String modelId, String key) {
        DynamicObject snapshot = snapshot(modelId, key);
        HashMap<String, Serializable> status = new HashMap<>(2);
        status.put("sscp", snapshot == null ? "F" : snapshot.getString("status"));
        return status;
    }

    @Override
    public HashMap<String, Serializable> queryResRuntimeDatas(String modelId, String key) {
        DynamicObject snapshot = snapshot(modelId, key);
        if (snapshot == null) {
            throw new KDBizException("快照[" + key + "]不存在");
        }
        return datas(snapshot);
    }

    /**
     * The results of the run the snapshot was taken from: a drilling filter ("drilling-" detail id, NUL, field -> value) gives the
     * detail's drilled rows whose fields related to that field hold the value; other drilled rows are left out.
     */
    private static HashMap<String, Serializable> datas(DynamicObject snapshot) {
        JSONObject results = JSONObject.parseObject(snapshot.getString("result_tag"));
        HashMap<String, Serializable> datas = new HashMap<>(16);
        results.forEach((key, value) -> {
            if (!key.startsWith(ModelCalculator.DRILLING)) {
                datas.put(key, (Serializable) value);
            }
        });
        String filterJson = snapshot.getString("filter_tag");
        Map<String, Object> filters = filterJson == null ? new HashMap<>(0) : JSONObject.parseObject(filterJson);
        for (Map.Entry<String, Object> filter : filters.entrySet()) {
            String[] drilling = filter.getKey().split("\u0000", 2);
            JSONObject all = results.getJSONObject(drilling[0]);
            if (drilling.length < 2 || all == null) {
                continue;
            }
            JSONObject drilled = datas.containsKey(drilling[0]) ? (JSONObject) datas.get(drilling[0]) : all;
            datas.put(drilling[0], drill(drilled, drilling[1], filter.getValue()));
        }
        return datas;
    }

    private static JSONObject drill(JSONObject table, String field, Object value) {
        JSONArray labels = table.getJSONArray("sortedColLabels");
        JSONObject relations = table.getJSONObject("relations");
        List<Integer> related = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            String relation = relations == null ? null : relations.getString(labels.getString(i));
            if (field.equalsIgnoreCase(relation == null ? labels.getString(i) : relation)) {
                related.add(i);
            }
        }
        JSONArray rows = new JSONArray();
        for (Object row : table.getJSONObject("datas").getJSONArray("rows")) {
            if (!related.isEmpty() && related.stream().allMatch(i -> ModelCalculator.sameValue(((JSONArray) row).get(i), value))) {
                rows.add(row);
            }
        }
        JSONObject drilled = (JSONObject) table.clone();
        JSONObject datas = new JSONObject();
        datas.put("rows", rows);
        drilled.put("datas", datas);
        return drilled;
    }

    @Override
    public HashMap<String, Serializable> getLatestSnapshotByUser(String modelId) {
        QFilter filter = new QFilter("bizmodel", "=", id(modelId)).and("snapshot_user", "=", RequestContext.get().getCurrUserId())
                .and("saved", "=", true);
        DynamicObjectCollection snapshots = QueryServiceHelper.query(SNAPSHOT, "result_tag,filter_tag", new QFilter[] {filter},
                "create_time desc,id desc", 1);
        return snapshots.isEmpty() ? null : datas(snapshots.get(0));
    }

    @Override
    public void saveModelSnapshot(String modelId, Object userId, String key) {
        QFilter filter = new QFilter("bizmodel", "=", id(modelId)).and("snapshot_user", "=", id(userId));
        if (key != null) {
            filter.and("skey", "=", key);
        }
        DynamicObject[] snapshots = BusinessDataServiceHelper.load(SNAPSHOT, "saved", new QFilter[] {filter}, "create_time desc,id desc");
        if (snapshots.length > 0) {
            snapshots[0].set("saved", true);
            SaveServiceHelper.save(new DynamicObject[] {snapshots[0]});
        }
    }

    @Override
    public void cancelModelSnapshot(String modelId, Object userId) {
        QFilter filter = new QFilter("bizmodel", "=", id(modelId)).and("snapshot_user", "=", id(userId)).and("saved", "=", true);
        DynamicObject[] snapshots = BusinessDataServiceHelper.load(SNAPSHOT, "saved", new QFilter[] {filter});
        for (DynamicObject snapshot : snapshots) {
            snapshot.set("saved", false);
        }
        SaveServiceHelper.save(snapshots);
    }

    private static DynamicObject snapshot(String modelId, String key) {
        QFilter filter = new QFilter("bizmodel", "=", id(modelId)).and("skey", "=", key);
        return QueryServiceHelper.queryOne(SNAPSHOT, "result_tag,filter_tag,status", new QFilter[] {filter});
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

    /** The model a snapshot belongs to, by its id: a business model, or an eigenvalue bill as its runs keep it. */
    private static DynamicObject model(Object modelId) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("phm_bizmodel");
        model.set("id", id(modelId));
        return model;
    }

    private static long id(Object modelId) {
        try {
            return Long.parseLong(String.valueOf(modelId).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
