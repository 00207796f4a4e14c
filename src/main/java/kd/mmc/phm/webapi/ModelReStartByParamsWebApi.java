/*
 * Starts a recalculation of a released business model, given by its number, with a caller-supplied
 * map of changed values. After the same lookup and release check as the other endpoints, it loads
 * the full model object. It then passes that object and the change map to the runtime service's
 * startCalcByChange. Success only means the call returned; no calculation result is read back, and
 * exceptions from the call are not caught here.
 */
package kd.mmc.phm.webapi;

import java.io.Serializable;
import java.util.HashMap;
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
 * 根据业务模型编码和变量变化值触发重新计算
 */
public class ModelReStartByParamsWebApi implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // 获取参数
        Object bizmodel = params.get("bizmodel");
        Object change_map = params.get("change_map");
        // 校验
        if(Objects.isNull(bizmodel) || Objects.isNull(change_map)){
            return ApiResult.fail(ResManager.loadKDString("bizmodel 或 change_map 参数为空", "ModelReStartByParamsWebApi_0", "mmc-phm-formplugin"));
        }
        // 查询业务模型
        QFilter qfilter = new QFilter("number", "=", bizmodel);
        DynamicObject bizmodelObj = QueryServiceHelper.queryOne("phm_bizmodel", "id,releasestatus", new QFilter[] {qfilter});
        if (bizmodelObj==null){
            return ApiResult.fail(ResManager.loadKDString("不存在编码为[", "ModelReStartByParamsWebApi_1", "mmc-phm-formplugin") + bizmodel + ResManager.loadKDString("]的业务模型", "ModelReStartByParamsWebApi_2", "mmc-phm-formplugin"));
        }
        String releasestatus = bizmodelObj.getString("releasestatus");
        if(!StringUtils.equals("B", releasestatus)){
            return ApiResult.fail(ResManager.loadKDString("业务模型未发布", "ModelReStartByParamsWebApi_3", "mmc-phm-formplugin"));
        }
        Object modelId = bizmodelObj.get("id");

        // The query above fetched only id and releasestatus, and the runtime service receives the
        // whole model object.
        DynamicObject bizmodelAllObj = BusinessDataServiceHelper.loadSingle(modelId, "phm_bizmodel");
        // change_map must arrive as a HashMap; any other shape, such as a list, throws
        // ClassCastException here.
        HashMap<String, Serializable> changeMap = (HashMap<String, Serializable>)change_map;
        DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService", "startCalcByChange",
            new Object[] {bizmodelAllObj, changeMap});
        return ApiResult.success(ResManager.loadKDString("触发计算成功", "ModelReStartByParamsWebApi_4", "mmc-phm-formplugin"));

    }
}
