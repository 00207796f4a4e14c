/*
 * Starts snapshot creation for a model given directly by its id and returns the new key as
 * {"skey": ...} JSON. Unlike the other endpoints, it does no lookup or release check on the model.
 */
package kd.mmc.phm.webapi;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 根据业务模型ID触发创建快照，返回skey供调用者获取结果
 */
public class Start2CreateSnapshotWebApi implements IBillWebApiPlugin {

    public ApiResult doCustomService(Map<String, Object> params) {
        Object bizmodeid = params.get("bizmodeid");
        if (Objects.isNull(bizmodeid)) {
            return ApiResult.fail(ResManager.loadKDString("bizmodeid 参数为空", "Start2CreateSnapshotWebApi_0", "mmc-phm-formplugin"));
        }
        try {
            // The id is passed exactly as received, without the string conversion used in
            // GetModelStatusWebApi.
            String returnKey = (String) DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService",
                    "start2CreateSnapshot", new Object[] {bizmodeid, null});
            Map<String, String> dataMap = new HashMap(4);
            dataMap.put("skey", returnKey);
            return ApiResult.success(SerializationUtils.toJsonString(dataMap));
        } catch (Exception exception) {
            // Any exception from the call, including a non-String return that fails the cast, is
            // returned as an exception result.
            return ApiResult.ex(exception, true);
        }

    }
}
