package kd.mmc.phm.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 打开界面参数的组装
 */
public final class ShowFormUtils {

    private ShowFormUtils() {
    }

    /**
     * 动态表单：参数与关闭回调可为空
     */
    public static FormShowParameter assembleShowFormParam(String formId, Map<String, Object> params,
        CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        parameter.setCloseCallBack(closeCallBack);
        parameter.getOpenStyle().setShowType(showType);
        return parameter;
    }
}
