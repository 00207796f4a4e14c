package kd.mmc.phm.common.util;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 打开表单的参数组装
 */
public class ShowFormUtils {

    private ShowFormUtils() {
    }

    /**
     * 动态表单：表单标识、自定义参数（可为 null）、关闭回调（可为 null）与打开方式
     */
    public static FormShowParameter assembleShowFormParam(String formId, Map<String, Object> customParams,
                                                          CloseCallBack closeCallBack, ShowType showType) {
        return fill(new FormShowParameter(), formId, customParams, closeCallBack, showType);
    }

    /**
     * 单据：表单标识、单据主键、自定义参数（可为 null）、关闭回调（可为 null）与打开方式
     */
    public static BillShowParameter assembleShowBillParam(String formId, Object pkId, Map<String, Object> customParams,
                                                          CloseCallBack closeCallBack, ShowType showType) {
        BillShowParameter parameter = fill(new BillShowParameter(), formId, customParams, closeCallBack, showType);
        parameter.setPkId(pkId);
        return parameter;
    }

    private static <T extends FormShowParameter> T fill(T parameter, String formId, Map<String, Object> customParams,
                                                        CloseCallBack closeCallBack, ShowType showType) {
        parameter.setFormId(formId);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        parameter.setCloseCallBack(closeCallBack);
        parameter.getOpenStyle().setShowType(showType);
        return parameter;
    }
}
