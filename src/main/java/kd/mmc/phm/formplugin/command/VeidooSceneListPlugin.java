/*
 * Drives a list of scene records for one command console, paired with a custom front-end control
 * that shows how many records fall under each dimension. The control sends "initfinish" and
 * "click" events, and a click stores the chosen dimension key in the page cache and filters the
 * list by it. That cached key then gates the business model import, sets the new scene's dimension
 * and re-filters the list after refreshes and sign toggles. Importing works in two steps:
 * afterDoOperation opens a filtered business model picker, and its close callback builds and saves
 * a new scene. After each change, buliderShowCustomData recounts the records and pushes the counts
 * to the control through invoke.
 */
package kd.mmc.phm.formplugin.command;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.command.SeatEnum;
import kd.mmc.phm.common.command.SignStatusEnum;
import kd.mmc.phm.common.command.SourceEnum;
import kd.mmc.phm.common.command.VeidooEnum;
import kd.mmc.phm.common.command.VeidooSceneStatusEnum;
import kd.mmc.phm.common.util.ShowFormUtils;

/**
 * Handles toolbar clicks, list hyperlink clicks, operations, close callbacks and custom control
 * events; its only shared state is the page cache entry under SELETED_VEIDOO.
 */
public class VeidooSceneListPlugin extends AbstractListPlugin implements IListPlugin {

    public static final String SIGNSTATUS = "signstatus";
    public static final String BILLLISTAP = "billlistap";
    public static final String PHM_VEIDOOSCENE = "phm_veidooscene";
    public static final String BIZMODEL = "bizmodel";
    public static final String PHM_BIZMODEL = "phm_bizmodel";
    /**
     * Action id that links the business model picker opened in afterDoOperation to the import
     * branch in closedCallBack.
     */
    public static final String IMPORT_BIZMODEL = "importBizmodel";
    public static final String STATUS = "status";
    public static final String ENABLE = "enable";
    public static final String RELEASESTATUS = "releasestatus";
    /**
     * Used both as a custom parameter key on the show parameter and as the property path for
     * filtering scenes by command.
     */
    public static final String COMMAND_ID = "command.id";
    public static final String COMMAND = "command";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String VERSION = "version";
    public static final String SOURCE = "source";
    public static final String ISSYS = "issys";
    public static final String SIGNDATE = "signdate";
    public static final String SAVE = "save";
    public static final String PHM_COMMAND = "phm_command";
    public static final String QING = "qing";
    public static final String SEAT = "seat";
    public static final String VEIDOO = "veidoo";

    // js
    public static final String CUSTOMCONTROLAP = "customcontrolap";
    public static final String ACTION = "action";
    public static final String DATA = "data";
    /**
     * Page cache key holding the dimension key last clicked in the custom control; it stays empty
     * until a click arrives.
     */
    public static final String SELETED_VEIDOO = "seletedVeidoo";

    /**
     * Custom parameter that hides the editing buttons when its value equals the string form of
     * VIEW.
     */
    public static final String PAGESTATUS = "pagestatus";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 根据页面状态修改界面(默认 查看指挥台关联的维度数据)
        Object customParam = this.getView().getFormShowParameter().getCustomParam(PAGESTATUS);
        // Compares against the enum's string form, so callers must pass the status as a string; a
        // missing parameter leaves every button visible.
        if (OperationStatus.VIEW.toString().equals(customParam)) {
            this.getView().setVisible(Boolean.FALSE, "btn_import", "btn_edit", "btn_delete", "btn_hide", "btn_show", "btn_refresh");// 查看状态下的特殊处理
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, itemClick would not receive clicks from the toolbar buttons.
        this.addClickListeners(new String[] {"toolbarap"});// 关联工具栏点击事件
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equals("btn_show", evt.getItemKey())) {// 查看场景下的维度实例
            BillList billList = (BillList)this.getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Exactly one row must be selected; with zero rows or several rows the user gets a tip
            // and nothing opens.
            if (selectedRows.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中一行数据预览", "VeidooSceneListPlugin_0", "mmc-phm-formplugin", new Object[0]));
                return;
            }
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持多行数据预览", "VeidooSceneListPlugin_1", "mmc-phm-formplugin", new Object[0]));
                return;
            }
            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
            BillShowParameter billShowParameter = ShowFormUtils.assembleShowBillParam(PHM_VEIDOOSCENE, primaryKeyValue, null, null, ShowType.Modal);
            billShowParameter.setCustomParam("running", Boolean.TRUE); // 查看运行时维度
            this.getView().showForm(billShowParameter);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        String fieldName = e.getFieldName();
        switch (fieldName) {
            case SIGNSTATUS:
                // Cancels the default link handling, so clicking the sign status toggles it
                // instead of opening the record.
                e.setCancel(true);
                BillList billlistap = (BillList)this.getControl(BILLLISTAP);
                Object focusRowPkId = billlistap.getFocusRowPkId();
                // Loads the record of the focused row, not of the selected rows, and reads its
                // current sign status.
                DynamicObject veidooScene = BusinessDataServiceHelper.loadSingle(focusRowPkId, PHM_VEIDOOSCENE);
                String signStatus = veidooScene.getString(SIGNSTATUS);
                // A signed record becomes unsigned and its sign date is cleared; any other value,
                // including empty, becomes signed and gets the current epoch milliseconds as its
                // sign date.
                if (SignStatusEnum.SIGN.getValue().equals(signStatus)) {// 已签收-->待签收
                    veidooScene.set(SIGNSTATUS, SignStatusEnum.UNSIGN.getValue());
                    veidooScene.set(SIGNDATE, null);
                } else { // 未签收-->已签收
                    veidooScene.set(SIGNSTATUS, SignStatusEnum.SIGN.getValue());
                    veidooScene.set(SIGNDATE, System.currentTimeMillis());
                }
                // Saved directly with SaveServiceHelper, unlike the import, which goes through the
                // save operation and reports its validation messages.
                SaveServiceHelper.save(new DynamicObject[] {veidooScene});

                // 刷新列表
                String seletedVeidoo = this.getPageCache().get(SELETED_VEIDOO);
                BillList billList = (BillList)this.getView().getControl(BILLLISTAP);
                if (StringUtils.isNotEmpty(seletedVeidoo)) { // 修改数据时，也只显示当前选中维度的数据
                    // Reapplies the cached dimension filter before the refresh so the list keeps
                    // showing only that dimension; VeidooEnum.fromKey maps the cached key to the
                    // stored field value.
                    billList.getQueryFilterParameter().getQFilters().add(new QFilter(VEIDOO, "=", VeidooEnum.fromKey(seletedVeidoo).getValue()));
                }
                billList.refresh();
                break;
            case NUMBER:
                // Reads the status from the parent view, so this list must be embedded in a parent
                // form; the number link is rerouted to a modal runtime view only in VIEW status,
                // and otherwise the default link handling proceeds.
                OperationStatus status = this.getView().getParentView().getFormShowParameter().getStatus();
                if (status == OperationStatus.VIEW) {
                    e.setCancel(true);
                    BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent)e.getHyperLinkClickEvent();
                    Object primaryKeyValue = hyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue();
                    BillShowParameter billShowParameter = ShowFormUtils.assembleShowBillParam(PHM_VEIDOOSCENE, primaryKeyValue, null, null, ShowType.Modal);
                    billShowParameter.setCustomParam("running", Boolean.TRUE); // 查看运行时维度
                    this.getView().showForm(billShowParameter);
                }
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        Object source = e.getSource();
        // Only buttons bound to the no-action operation are checked here; every other operation
        // passes through unchanged.
        if (source instanceof Donothing) { // 按钮为无动作
            Donothing donothing = (Donothing)source;
            String operateKey = donothing.getOperateKey();
            switch (operateKey) {
                case BIZMODEL:
                    // 未选择维度则不允许导入业务模型
                    String seletedVeidoo = this.getPageCache().get(SELETED_VEIDOO);
                    // The import needs a dimension because closedCallBack uses the cached key as
                    // the new scene's dimension; cancelling here stops the operation before the
                    // picker is opened in afterDoOperation.
                    if (StringUtils.isEmpty(seletedVeidoo)) {
                        e.setCancel(true);
                        this.getView().showErrorNotification(ResManager.loadKDString("请选择维度。", "VeidooSceneListPlugin_2", "mmc-phm-formplugin", new Object[0]));
                    }
                    break;
                // Shows the notice and then cancels, so the qing button has no other effect.
                case QING:
                    this.getView().showSuccessNotification(ResManager.loadKDString("该功能暂未开放。", "VeidooSceneListPlugin_3", "mmc-phm-formplugin", new Object[0]));
                    e.setCancel(true);
                    break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case BIZMODEL:
                // 需要先选择维度
                ListShowParameter bizModel = ShowFormHelper.createShowListForm(PHM_BIZMODEL, false);// 打开业务模型
                // The filters are added to the picker's own list parameter before showForm, so
                // they apply as soon as the picker opens.
                List<QFilter> qFilters = bizModel.getListFilterParameter().getQFilters();// 过滤条件
                qFilters.add(new QFilter(STATUS, "=", "C"));// 数据状态
                qFilters.add(new QFilter(ENABLE, "=", "1"));// 使用状态，启用
                qFilters.add(new QFilter(RELEASESTATUS, "=", "B"));// 发布状态，已发布
                List<Object> selectVeidooBizNum = this.getSelectVeidooBizNum();// 当前指挥台已引入的业务模型
                // Excludes business models whose number already appears on a scene of this
                // command, so the same model cannot be picked twice through this list.
                qFilters.add(new QFilter(NUMBER, "not in", selectVeidooBizNum));
                // Returning from the picker triggers closedCallBack with IMPORT_BIZMODEL as the
                // action id.
                bizModel.setCloseCallBack(new CloseCallBack(this, IMPORT_BIZMODEL));// 设置回调
                this.getView().showForm(bizModel);
                break;
            // On refresh, the dimension filter is reapplied only when a dimension is cached, and
            // clearSelection drops any rows selected before the refresh; the counts are rebuilt
            // either way.
            case "refresh":
                // 刷新列表及左侧数据
                String seletedVeidoo = this.getPageCache().get(SELETED_VEIDOO);
                if (StringUtils.isNotEmpty(seletedVeidoo)) { // 只显示当前选中维度的数据
                    BillList billList = (BillList)this.getView().getControl(BILLLISTAP);
                    billList.getQueryFilterParameter().getQFilters().add(new QFilter(VEIDOO, "=", VeidooEnum.fromKey(seletedVeidoo).getValue()));
                    billList.refresh();
                    billList.clearSelection();
                }
                this.buliderShowCustomData();// 刷新左侧树形数据
                break;
            // After a delete, only the dimension counts are rebuilt here.
            case "delete":
                this.buliderShowCustomData();
                break;
            case QING:
                break;
        }
    }

    /**
     * Reads the command id from the custom parameters and collects the number of every scene of
     * that command across all dimensions; it returns an empty list when the command has no scenes.
     */
    private List<Object> getSelectVeidooBizNum() {
        Object commandId = this.getView().getFormShowParameter().getCustomParam(COMMAND_ID);
        QFilter[] filters = {new QFilter(COMMAND_ID, "=", commandId)};
        DynamicObjectCollection query = QueryServiceHelper.query(PHM_VEIDOOSCENE, NUMBER, filters);
        List<Object> bizNums = new ArrayList<>(16);
        query.forEach(dynamicObject -> {
            bizNums.add(dynamicObject.get(NUMBER));
        });
        return bizNums;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Handles only the import callback, and only when the picker returned a row collection;
        // any other return data, such as null, is ignored.
        if (StringUtils.equals(IMPORT_BIZMODEL, actionId) && (returnData instanceof ListSelectedRowCollection)) { // 导入业务模型
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
            // Only the first selected row is imported, and any further selected rows are ignored.
            Object bizModelId = selectedRows.get(0).getPrimaryKeyValue();
            DynamicObject bizModelObject = BusinessDataServiceHelper.loadSingle(bizModelId, PHM_BIZMODEL);
            Object commandId = this.getView().getFormShowParameter().getCustomParam(COMMAND_ID);
            // The seat is cast from a custom parameter and later mapped through SeatEnum.fromKey,
            // so the list must be opened with a seat key.
            String seat = (String)this.getView().getFormShowParameter().getCustomParam(SEAT);// 座位
            DynamicObject commandObject = BusinessDataServiceHelper.loadSingle(commandId, PHM_COMMAND);// 指挥台
            // 维度
            String selectedVeidoo = this.getPageCache().get(SELETED_VEIDOO);
            // 组装种子产品场景
            DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(PHM_VEIDOOSCENE);
            newObj.set(COMMAND, commandObject);// 指挥台
            newObj.set(NUMBER, bizModelObject.get(NUMBER));// 编码
            newObj.set(NAME, bizModelObject.get(NAME));// 名称
            newObj.set(VERSION, bizModelObject.get(VERSION));// 版本号
            // 种子产品场景自定义字段
            newObj.set(SOURCE, SourceEnum.BIZMODEL.getValue());// 来源：业务模型
            newObj.set(STATUS, VeidooSceneStatusEnum.UNHIDE.getValue());// 状态：显示
            newObj.set(ISSYS, Boolean.FALSE);// 是否系统自带
            newObj.set(SIGNSTATUS, SignStatusEnum.UNSIGN.getValue());// 签收状态：待签收
            newObj.set(BIZMODEL, bizModelId);// 业务模型
            newObj.set(SEAT, SeatEnum.fromKey(seat).getValue());// 座位
            newObj.set(VEIDOO, VeidooEnum.fromKey(selectedVeidoo).getValue());// 维度
            // 保存场景
            OperationResult saveResult = OperationServiceHelper.executeOperate(SAVE, PHM_VEIDOOSCENE, new DynamicObject[] {newObj}, null);
            boolean success = saveResult.isSuccess();
            if (success) {
                this.getView().showSuccessNotification(ResManager.loadKDString("引入业务模型成功。", "VeidooSceneListPlugin_4", "mmc-phm-formplugin", new Object[0]));
                // Both the list and the dimension counts are refreshed, since the new scene adds
                // one to the count of its dimension.
                this.getView().updateView(BILLLISTAP);
                this.buliderShowCustomData();// 刷新左侧树形数据
            } else {
                List<IOperateInfo> allErrorOrValidateInfo = saveResult.getAllErrorOrValidateInfo();
                StringBuilder msg = new StringBuilder();
                allErrorOrValidateInfo.forEach(op -> msg.append(op.getMessage()));
                this.getView().showErrorNotification(ResManager.loadKDString("引入业务模型失败。", "VeidooSceneListPlugin_5", "mmc-phm-formplugin", new Object[0]) + msg);
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        // For click events the arguments carry the key of the clicked dimension.
        String returnValue = e.getEventArgs();
        // click 的返回值为选中的维度值
        switch (eventName) {
            case "initfinish":
                // The first push of counts to the custom control happens when it reports
                // initfinish.
                this.buliderShowCustomData();// 显示左侧树形
                break;
            case "click":
                String seletedVeidoo = returnValue;
                if (StringUtils.isNotEmpty(seletedVeidoo)) { // 只显示当前选中维度的数据
                    BillList billList = (BillList)this.getView().getControl(BILLLISTAP);
                    billList.getQueryFilterParameter().getQFilters().add(new QFilter(VEIDOO, "=", VeidooEnum.fromKey(seletedVeidoo).getValue()));
                    billList.refresh();
                    billList.clearSelection();
                }
                // The cache is written even when the value is empty, so a click without a key
                // clears the dimension and blocks the import again.
                this.getPageCache().put(SELETED_VEIDOO, seletedVeidoo); // 存到缓存
                this.getView().updateView(BILLLISTAP);// 更新列表
                break;
        }
    }

    /**
     * Counts the scenes per dimension and sends them to the control, one entry each with the enum
     * key as id, the name and the count as a string. For example, three rows with A and one row
     * with C give A=3, B=0, C=1, D=0, and four entries are sent.
     */
    private void buliderShowCustomData() {
        List<Object> customData = new ArrayList<>(4);
        BillList billList = (BillList)this.getView().getControl(BILLLISTAP);
        FilterParameter filterParameter = billList.getFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        // When the list has no filter list, the query is skipped and an empty payload is still
        // sent.
        if (qFilters != null) {
            QFilter[] filters = qFilters.toArray(new QFilter[0]);
            // Queries with the list's current filters, sorted by veidoo, so the counts follow
            // whatever filters the list is showing.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(PHM_VEIDOOSCENE, "id,veidoo", filters, VEIDOO);
            Map<String, Integer> veidooCount = new HashMap<>(4);// 维度数量
            // Seeding these four values makes them appear with 0 even when no record has them; a
            // value outside them starts at 1 through the null branch below.
            veidooCount.put("A", 0);
            veidooCount.put("B", 0);
            veidooCount.put("C", 0);
            veidooCount.put("D", 0);
            for (DynamicObject dynamicObject : dynamicObjects) {
                String veidoo = dynamicObject.getString(VEIDOO);
                Integer integer = veidooCount.get(veidoo);
                if (integer == null) {
                    veidooCount.put(veidoo, 1);
                    continue;
                }
                veidooCount.put(veidoo, ++integer);
            }
            if (!veidooCount.isEmpty()) {
                for (Map.Entry<String, Integer> entry : veidooCount.entrySet()) {
                    String key = entry.getKey();
                    // Keys are trimmed before they are mapped back to the enum, whose key becomes
                    // the tree node id that the control sends back on click.
                    VeidooEnum veidooEnum = VeidooEnum.fromValue(key.trim());
                    Integer value = entry.getValue();
                    Map<String, String> map = new HashMap<>(4);
                    map.put("id", veidooEnum.getKey());
                    map.put("name", veidooEnum.getName());
                    map.put("value", String.valueOf(value));
                    customData.add(map);
                }
            }
        }
        // The updateView action carries the list of per-dimension maps as its data.
        this.invoke("updateView", customData);
    }

    /**
     * Sends an action name and a payload to the custom control by setting its data to a map with
     * the keys action and data; it does nothing when the view or the control is absent.
     */
    private void invoke(String action, Object obj) {
        final IFormView view = this.getView();
        if (view == null) {
            return;
        }
        final CustomControl custom = (CustomControl)this.getView().getControl(CUSTOMCONTROLAP);
        if (custom == null) {
            return;
        }
        final Map params = new HashMap(2);
        params.put(ACTION, action);
        params.put(DATA, obj);
        custom.setData(params);
    }
}
