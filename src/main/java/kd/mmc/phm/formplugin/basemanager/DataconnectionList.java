/*
 * Reacts to the list's "deploy" and "test" operations once they have run, acting only when exactly
 * one row succeeded. Both paths load that row's phm_dataconnection record and stop if its linkid
 * is 0, which is treated as having no connector. Deploy then opens the phm_datacon_deploy form as
 * a modal dialog, passing the record id and linkid and registering a close callback keyed
 * "deploy". Test loads the linked isc_database_link record and calls the ISC testConnection
 * service with its number, then reports failure with the service's message or shows a success
 * notification.
 */
package kd.mmc.phm.formplugin.basemanager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 *@description 数据连接列表插件
 */
public class DataconnectionList extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

        // Any operate key other than "deploy" or "test" falls through with no action.
        String key = e.getOperateKey();
        if ("deploy".equals(key)) {
            // Only rows whose operation succeeded are counted, so rows that were selected but
            // failed the operation do not satisfy the one-row rule.
            List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
            if (successPkIds.isEmpty()) {
                this.getView().showMessage(ResManager.loadKDString("必须选择一行！", "DataconnectionList_0", "mmc-phm-formplugin"));
                return;
            }

            if (successPkIds.size() > 1) {
                this.getView().showMessage(ResManager.loadKDString("只能选择一行！", "DataconnectionList_1", "mmc-phm-formplugin"));
                return;
            }
            Object pkValue = successPkIds.get(0);
            DynamicObject datacon = BusinessDataServiceHelper.loadSingle(pkValue, "phm_dataconnection");
            long linkid = datacon.getLong("linkid");
            // A linkid of 0 means the connection points to no connector, so nothing more is loaded
            // or opened.
            if (linkid == 0) {
                this.getView().showMessage(ResManager.loadKDString("找不到对应连接器", "DataconnectionList_2", "mmc-phm-formplugin"));
                return;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("id", pkValue);
            params.put("linkid", linkid);
            // 创建 表单对象
            FormShowParameter showParam = new FormShowParameter();
            // 设置表单标识
            showParam.setFormId("phm_datacon_deploy");
            // The deploy form reads "id" and "linkid" from these custom parameters; the close
            // callback returns control to this plugin under the key "deploy".
            showParam.setCustomParams(params);
            // 表单关闭 回调方法
            showParam.setCloseCallBack(new CloseCallBack(this, "deploy"));
            // 设置打开方式 也可使用默认方式
            showParam.getOpenStyle().setShowType(ShowType.Modal);
            // 打开表单
            this.getView().showForm(showParam);

        } else if ("test".equals(key)) {
            // Uses the same one-row and linkid checks as the deploy branch, with the same message
            // keys.
            List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
            if (successPkIds.isEmpty()) {
                this.getView().showMessage(ResManager.loadKDString("必须选择一行！", "DataconnectionList_0", "mmc-phm-formplugin"));
                return;
            }

            if (successPkIds.size() > 1) {
                this.getView().showMessage(ResManager.loadKDString("只能选择一行！", "DataconnectionList_1", "mmc-phm-formplugin"));
                return;
            }
            Object pkValue = successPkIds.get(0);
            DynamicObject datacon = BusinessDataServiceHelper.loadSingle(pkValue, "phm_dataconnection");
            long linkid = datacon.getLong("linkid");
            if (linkid == 0) {
                this.getView().showMessage(ResManager.loadKDString("找不到对应连接器", "DataconnectionList_2", "mmc-phm-formplugin"));
                return;
            }
            // A nonzero linkid can still name no loadable connector record, which the null check
            // below reports with the same message.
            DynamicObject linkObj = BusinessDataServiceHelper.loadSingle(linkid, "isc_database_link");

            if(linkObj == null){
                this.getView().showMessage(ResManager.loadKDString("找不到对应连接器", "DataconnectionList_2", "mmc-phm-formplugin"));
                return;
            }
            // The service result is expected to be a map holding a Boolean under "success" and, on
            // failure, text under "message".
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper
                    .invokeBizService("isc", "iscb", "ISCDataCopyService",
                            "testConnection", new Object[] {linkObj.get("number")});
            boolean isSuccess = ((Boolean)result.get("success")).booleanValue();
            if(!isSuccess){
                // The service's message is appended directly after the localized failure text,
                // with no separator.
                this.getView().showMessage(ResManager.loadKDString("测试失败", "DataconnectionList_4", "mmc-phm-formplugin")+result.get("message"));
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("测试成功！", "DataconnectionList_3", "mmc-phm-formplugin"));
        }
    }
}
