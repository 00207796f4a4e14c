/*
 * Starts a calculation for a released business model given by its number. After validating the
 * parameter, finding the model and checking that its release status is "B", it loads the full
 * model object and passes it to the runtime service's startCalc. A failure in that call becomes a
 * fail result carrying the exception message.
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 根据业务模型编码触发计算（仅限已发布的业务模型）
 */
public class ModelStartWebApi implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        Object bizmodel = params.get("bizmodel");
        if (Objects.isNull(bizmodel)) {
            return ApiResult.fail(ResManager.loadKDString("bizmodel 参数为空", "ModelStartWebApi_0", "mmc-phm-formplugin"));
        }
        QFilter qfilter = new QFilter("number", "=", bizmodel);
        DynamicObject bizmodelObj = QueryServiceHelper.queryOne("phm_bizmodel", "id,releasestatus", new QFilter[] {qfilter});
        if (bizmodelObj == null) {
            return ApiResult.fail(ResManager.loadKDString("不存在编码为[", "ModelStartWebApi_1", "mmc-phm-formplugin")
                + bizmodel + ResManager.loadKDString("]的业务模型", "ModelStartWebApi_2", "mmc-phm-formplugin"));
        }
        String releasestatus = bizmodelObj.getString("releasestatus");
        if (!StringUtils.equals("B", releasestatus)) {
            return ApiResult.fail(ResManager.loadKDString("业务模型未发布", "ModelStartWebApi_3", "mmc-phm-formplugin"));
        }
        Object modelId = bizmodelObj.get("id");
        // A full load is needed because the query above returned only id and releasestatus.
        DynamicObject bizmodelAllObj = BusinessDataServiceHelper.loadSingle(modelId, "phm_bizmodel");
        try {
            DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService", "startCalc",
                new Object[] {bizmodelAllObj});
        } catch (Exception e) {
            // Only the message is returned, which may be null, unlike the ApiResult.ex used by the
            // data endpoints.
            return ApiResult.fail(e.getMessage());
        }

        // This returns as soon as startCalc returns; it does not report whether the calculation
        // finished.
        return ApiResult.success(ResManager.loadKDString("触发计算成功", "ModelStartWebApi_4", "mmc-phm-formplugin"));

    }
}
