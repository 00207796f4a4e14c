/*
 * Reports the latest calculation status of a released business model given by its number. If that
 * status is "C", it instead starts snapshot creation and returns only the new skey, the key
 * GetDataWebApi expects. Otherwise it returns the whole status map from the runtime service as
 * JSON. The lookup and release check are the same as in the other endpoints. No try/catch
 * surrounds the two remote calls, so their exceptions propagate to the caller.
 */
package kd.mmc.phm.webapi;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 根据传入业务模型编码，查询业务模型最新计算状态（若状态为“C”，则触发创建快照并返回skey）
 */
public class GetModelStatusWebApi implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        Object bizmodel = params.get("bizmodel");
        if(Objects.isNull(bizmodel)){
            return ApiResult.fail(ResManager.loadKDString("bizmodel 参数为空", "GetModelStatusWebApi_0", "mmc-phm-formplugin"));
        }
        QFilter qfilter = new QFilter("number", "=", bizmodel);
        DynamicObject bizmodelObj = QueryServiceHelper.queryOne("phm_bizmodel", "id,releasestatus", new QFilter[] {qfilter});
        if (bizmodelObj == null) {
            return ApiResult.fail(ResManager.loadKDString("不存在编码为[", "GetModelStatusWebApi_1", "mmc-phm-formplugin")
                + bizmodel + ResManager.loadKDString("]的业务模型", "GetModelStatusWebApi_2", "mmc-phm-formplugin"));
        }
        // The id is read as a String because both runtime-service calls below take it in that
        // form.
        String modelId = bizmodelObj.getString("id");

        String releasestatus = bizmodelObj.getString("releasestatus");
        if (!StringUtils.equals("B", releasestatus)) {
            return ApiResult.fail(ResManager.loadKDString("业务模型未发布", "GetModelStatusWebApi_3", "mmc-phm-formplugin"));
        }

        Object o = DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService", "queryLatestStatus",
                new Object[] {modelId});
        Map<String, Object> ret;

        if (o instanceof Map) {
            // The cast requires the service to return a HashMap. The map must also hold a non-null
            // "status" entry, or toString on the next line throws.
            ret = (HashMap<String, Object>) o;
            String status = ret.get("status").toString();
            if (StringUtils.equals(status, "C")) {
                // The second argument is null here, the same as in Start2CreateSnapshotWebApi.
                String returnKey = (String) DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService",
                        "start2CreateSnapshot", new Object[] {modelId, null});
                Map<String, String> dataMap = new HashMap(4);
                dataMap.put("skey", returnKey);
                return ApiResult.success(SerializationUtils.toJsonString(dataMap));
            }
            // For any other status the caller gets every entry of the service map, not only the
            // status.
            return ApiResult.success(SerializationUtils.toJsonString(ret));
        }
        else {
            // A null or non-Map reply from queryLatestStatus ends up here.
            return ApiResult.fail(ResManager.loadKDString("没有查到结果", "GetModelStatusWebApi_4", "mmc-phm-formplugin"));
        }

    }
}
