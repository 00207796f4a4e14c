/*
 * Opens a form as a modal dialog for a plugin. The parameters are assembled with a close callback
 * bound to the plugin and actionId, the caption is set, the form is shown, and the parameter is
 * returned.
 */
package kd.mmc.phm.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 以模态对话框打开表单，关闭时回调打开它的插件
 */
public class FormOpener {

    private FormOpener() {
    }

    /**
     * 打开表单，参数作为自定义参数传入；关闭时插件的closedCallBack收到actionId及返回值
     */
    public static FormShowParameter showForm(AbstractFormPlugin plugin, String formId, String caption,
            Map<String, Object> params, String actionId) {
        FormShowParameter parameter = ShowFormUtils.assembleShowFormParam(formId, params, new CloseCallBack(plugin, actionId),
                ShowType.Modal);
        // The caption is set before showForm, so the dialog opens with it.
        parameter.setCaption(caption);
        plugin.getView().showForm(parameter);
        return parameter;
    }
}
