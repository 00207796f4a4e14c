/*
 * List plugin for phm_datapump records. The "execute" operation is cancelled when more than one
 * row is selected. After a successful execute, the focused pump is loaded, its trigger numbers are
 * collected, and a modal phm_process_pump form is opened with the pump number and those numbers.
 * Clicking a record's hyperlink opens it in a new main tab, read-only when the pump is enabled and
 * editable when it is not.
 */
package kd.mmc.phm.formplugin.basemanager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.phm.common.util.DataCopyTaskUtil;
import kd.mmc.phm.common.util.ShowFormUtils;

/**
 * 数据泵列表
 */
public class DataPumpList extends AbstractListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("execute", formOperate.getOperateKey())) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // Only selections of more than one row are rejected here; a selection of zero or one
            // row passes this check.
            if (listSelectedData.size() > 1) {
                args.setCancel(true);
                args.setCancelMessage(ResManager.loadKDString("请选择一行！",
                        "DataPumpList_0",
                        "mmc-phm-formplugin"));
                // The same text is used both as the cancel message and as a visible message box.
                this.getView().showMessage(ResManager.loadKDString("请选择一行！",
                        "DataPumpList_0",
                        "mmc-phm-formplugin"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("execute", formOperate.getOperateKey())
        && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            ListView listView = (ListView) this.getView();
            // The pump is taken from the list's currently focused row, which beforeDoOperation has
            // already limited to a single selection.
            ListSelectedRow currentSelectedRowInfo = listView.getCurrentSelectedRowInfo();
            String number = currentSelectedRowInfo.getNumber();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                    currentSelectedRowInfo.getPrimaryKeyValue(),
                    "phm_datapump");
            // The trigger numbers are derived from the loaded pump and passed along with its
            // number.
            List<String> triggerNumbers = DataCopyTaskUtil.getNumbersByDataPump(new DynamicObject[]{dynamicObject});
            // The map is sized for exactly the two entries put into it.
            Map<String, Object> params = new HashMap<>(2);
            params.put("number", number);
            params.put("triggerNumbers", triggerNumbers);
            FormShowParameter formShowParameter = ShowFormUtils.assembleShowFormParam("phm_process_pump",
                    params, null, ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink handling is cancelled so that the custom bill open below replaces
        // it.
        args.setCancel(true);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Object id = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        BillShowParameter billShowParameter = ShowFormUtils.assembleShowBillParam("phm_datapump",
                id, null, null, ShowType.MainNewTabPage);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "phm_datapump");
        // An enabled pump opens in VIEW status, and a disabled one opens in EDIT status.
        if (dynamicObject.getBoolean("enable")) {
            billShowParameter.setStatus(OperationStatus.VIEW);
        } else {
            billShowParameter.setStatus(OperationStatus.EDIT);
        }
        this.getView().showForm(billShowParameter);
    }
}
