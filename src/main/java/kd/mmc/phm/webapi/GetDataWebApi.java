/*
 * Returns the calculated results stored under a snapshot key for a business model. It looks up the
 * model by its number and requires it to be released. It then asks the runtime service's
 * queryResRuntimeDatas for that model id and skey, and converts the raw result into display JSON
 * through ModelApiUtils.dealData. Every failed check returns a localized fail result instead of
 * throwing.
 */
package kd.mmc.phm.webapi;

import java.util.Map;
import java.util.Objects;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 根据传入参数（业务模型编码和skey）获取计算数据
 */
public class GetDataWebApi implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> maps) {
        // 获取参数
        Object bizmodel = maps.get("bizmodel");
        Object skey = maps.get("skey");
        // 校验
        if (Objects.isNull(bizmodel) || Objects.isNull(skey)) {
            // Only null is rejected, so an empty string for bizmodel or skey passes this check and
            // reaches the query.
            return ApiResult.fail(ResManager.loadKDString("参数错误，bizmodelid 和 skey 不能为空", "GetDataWebApi_0",
                "mmc-phm-formplugin"));
        }
        // 查询业务模型
        QFilter qfilter = new QFilter("number", "=", bizmodel);
        DynamicObject bizmodelObj = QueryServiceHelper.queryOne("phm_bizmodel", "id,releasestatus", new QFilter[] {qfilter});
        if (bizmodelObj == null) {
            return ApiResult.fail(ResManager.loadKDString("不存在编码为[", "GetDataWebApi_1", "mmc-phm-formplugin")
                + bizmodel + ResManager.loadKDString("]的业务模型", "GetDataWebApi_2", "mmc-phm-formplugin"));
        }
        String releasestatus = bizmodelObj.getString("releasestatus");
        // Only a releasestatus equal to "B" goes on; any other value gets the not-published
        // message.
        if (!StringUtils.equals("B", releasestatus)) {
            return ApiResult.fail(ResManager.loadKDString("业务模型未发布", "GetDataWebApi_3", "mmc-phm-formplugin"));
        }
        Object modelId = bizmodelObj.get("id");
        try {
            // Both arguments are passed as strings. If the service result is not a Map, dealData
            // returns null and success is sent with a null payload. Any exception from the remote
            // call or the conversion is returned as an exception result rather than propagated.
            Object result = DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService", "queryResRuntimeDatas",
                new Object[] {modelId.toString(), skey.toString()});
            String dataJson = ModelApiUtils.dealData(modelId, result);
            return ApiResult.success(dataJson);
        } catch (Exception exception) {
            return ApiResult.ex(exception, true);
        }
    }
}
