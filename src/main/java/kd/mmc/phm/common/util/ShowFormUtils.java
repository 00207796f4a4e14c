/*
 * Builds show parameters for opening a dynamic form or a bill. Each public method creates its own
 * parameter type and then passes it through one generic assemble step. That step sets the form id,
 * the optional custom parameters and close callback, and the show type.
 */
package kd.mmc.phm.common.util;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 组装打开表单、单据的参数
 */
public class ShowFormUtils {

    private ShowFormUtils() {
    }

    /**
     * 动态表单的打开参数
     *
     * @param formId        表单标识
     * @param customParams  自定义参数，可为空
     * @param closeCallBack 关闭回调，可为空
     * @param showType      打开方式
     */
    public static FormShowParameter assembleShowFormParam(String formId, Map<String, Object> customParams, CloseCallBack closeCallBack,
            ShowType showType) {
        FormShowParameter formShowParameter = new FormShowParameter();
        return assemble(formShowParameter, formId, customParams, closeCallBack, showType);
    }

    /**
     * 单据的打开参数：有主键时修改该单据，否则新增
     */
    public static BillShowParameter assembleShowBillParam(String formId, Object pkId, Map<String, Object> customParams,
            CloseCallBack closeCallBack, ShowType showType) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(pkId);
        // A null pkId opens an empty bill for entry; any other value opens that record for
        // editing.
        billShowParameter.setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return assemble(billShowParameter, formId, customParams, closeCallBack, showType);
    }

    /**
     * The type parameter lets assemble return the caller's own subtype, so a BillShowParameter
     * comes back without a cast.
     */
    private static <T extends FormShowParameter> T assemble(T parameter, String formId, Map<String, Object> customParams,
            CloseCallBack closeCallBack, ShowType showType) {
        parameter.setFormId(formId);
        // Null custom parameters or a null callback leave the parameter's defaults in place rather
        // than setting null.
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        // Only the show type of the open style is set; its other settings keep their defaults.
        parameter.getOpenStyle().setShowType(showType);
        return parameter;
    }
}
