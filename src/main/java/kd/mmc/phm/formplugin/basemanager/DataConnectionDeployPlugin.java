/*
 * Saves connection settings onto a phm_dataconnection record when the confirm button is clicked.
 * It reads the record id from the opener's custom params and takes the URL, password and
 * permission mode from the form. It writes them to the record, saves it and closes the dialog, but
 * only if all three are filled in; otherwise it shows an error and keeps the dialog open.
 */
package kd.mmc.phm.formplugin.basemanager;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 配置数据交互对接接口插件
 */
public class DataConnectionDeployPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        // Only "btnok" is registered, so every click that reaches click() comes from that button
        // and goes straight to the save logic.
        addClickListeners(new String[] { "btnok" });
    }

    @Override
    public void click(EventObject evt) {

        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // The opener must pass the record id under "id"; it is the key used to load the record
        // below.
        Object id = params.get("id");
        //获取页面值
        String ierpurl = (String) this.getModel().getValue("ierp_url");
        String password = (String) this.getModel().getValue("password");
        String permissionmode = (String) this.getModel().getValue("permission_mode");

        // Nothing is written unless all three values are non-empty, so a partly filled form never
        // changes the stored record.
        if(!StringUtils.isEmpty(ierpurl)&&!StringUtils.isEmpty(password)&&!StringUtils.isEmpty(permissionmode)){
            DynamicObject dataObj = BusinessDataServiceHelper.loadSingle(id, "phm_dataconnection");
            dataObj.set("ierp_url",ierpurl);
            dataObj.set("password",password);
            dataObj.set("permission_mode",permissionmode);
            SaveServiceHelper.save(new DynamicObject[] { dataObj });
            // The dialog closes only after the save call returns, so a failing save leaves it
            // open.
            this.getView().close();
        }else {
            this.getView().showErrorNotification(ResManager.loadKDString("请将信息填写完整!","DataConnectionDeployPlugin_0","mmc-phm-formplugin"));
        }
    }
}
