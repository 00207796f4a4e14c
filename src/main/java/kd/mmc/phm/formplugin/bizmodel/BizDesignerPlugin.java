/*
 * Backs a designer page that edits one business model on a canvas held in the custom control
 * "customcontrolap". The canvas raises named custom events, and customEvent passes each one to a
 * handler. The handlers read, change and write back a JSON map of ComponentInfo keyed by component
 * id, kept in the page cache. The plugin answers the canvas by setting control data whose "Action"
 * key names the request. Save and test do not act at once: they ask the canvas for its XML and
 * detail positions, and the canvas's "updateXmlAndDetailXY" reply then either saves in a new
 * transaction or opens the run form.
 */
package kd.mmc.phm.formplugin.bizmodel;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.bizmodel.ComponentType;
import kd.mmc.phm.common.bizmodel.DetailTable;
import kd.mmc.phm.common.bizmodel.ElementGroup;
import kd.mmc.phm.common.info.ComponentInfo;
import kd.mmc.phm.common.util.ComponentUtil;
import kd.mmc.phm.common.util.DesignerUtils;
import kd.mmc.phm.common.util.JsonUtil;
import kd.mmc.phm.common.util.ShowFormUtils;

/**
 * The page cache holds all state shared between events: the component map, the "isChange" flag,
 * the background colour, copied ids, the detail waiting for delete confirmation, and the id of the
 * property form now shown.
 */
public class BizDesignerPlugin extends AbstractFormPlugin {

    private static final String PROPERTY_PANEL = "property_panel";
    /**
     * Holds the id of the property form now open, built as "formId.componentId". Clearing it
     * forces the next selection to reload the panel form.
     */
    private static final String CACHEKEY_PANEL_ID = "panel_id";
    /**
     * Holds the JSON map from component id to ComponentInfo. Every handler that changes a
     * component must write the map back under this key, or the change is lost.
     */
    private static final String CACHEKEY_COMPONENTINFO = "componentInfo";

    /**
     * Event sent by the canvas when a cell is selected. Its arguments carry "cellId" and
     * "componentType".
     */
    private static final String SELECT_ACTION = "selectCell";

    /**
     * Event sent by the canvas when an arrow's endpoints change.
     */
    private static final String CONNECT_ACTION = "connectCell";

    /**
     * Event on which the plugin clears the control data.
     */
    private static final String CLEAR_ACTION = "ClearControlData";

    /**
     * Custom show parameter holding the model id. Every reader casts it to primitive long, so the
     * value must be a Long or the cast throws.
     */
    private static final String BIZMODEL_ID = "bizModelId";

    public static final String SAVE = "save";
    public static final String TEST = "test";
    public static final String CLOSE = "close";
    private static final String SPLITCONTAINER = "splitcontainerap";
    private static final String LEFT_SPLIT = "left_split";
    private static final String RIGHT_SPLIT = "right_split";

    /**
     * Form id of the modal colour picker. Its close callback "setBackground" returns the chosen
     * colour.
     */
    public static final String PHM_BACKGROUND_COLOR = "phm_background_color";


    /**
     * Loads the components already stored for the model and seeds the page cache, so the first
     * canvas events find their ComponentInfo entries.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        long bizModelId = (long) this.getView().getFormShowParameter().getCustomParam(BIZMODEL_ID);
        Map<String, ComponentInfo> componentInfoMap = DesignerUtils.wrapperComponentInfo(bizModelId);
        this.getPageCache().put(CACHEKEY_COMPONENTINFO, JsonUtil.toJsonString(componentInfoMap));
    }

    /**
     * Save and test are turned into requests to the canvas here. The actual save or run happens
     * later, in customEvent.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case SAVE: {
                // Passing true makes the canvas reply with isSave set, which leads to save(xml).
                // Nothing is stored yet at this point.
                this.updateXmlAndDetailXY(true);
                // The change flag is cleared now, before the canvas reply starts the real save.
                this.getPageCache().put("isChange", "false");

                long bizModelId = (long) this.getView().getFormShowParameter().getCustomParam(BIZMODEL_ID);
                String resId = String.valueOf(bizModelId);
                // Asks the runtime service for the current user's latest snapshot of this model.
                // When one exists, it is cancelled for the user id so the saved design is not
                // shadowed by an older snapshot.
                HashMap<String, Serializable> all = (HashMap<String, Serializable>) DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService", "getLatestSnapshotByUser",
                        new Object[]{resId});
                if (all != null) {
                    DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService", "cancelModelSnapshot",
                            new Object[]{resId, RequestContext.get().getUserId()});
                }
                break;
            }
            case TEST: {
                // Each returned message describes one failed required or duplicate check. An empty
                // list lets the test go on with isSave false, which opens the run form.
                List<String> list = ComponentUtil.mustValidate(this.getView().getPageId());
                if (list.isEmpty()) {
                    this.updateXmlAndDetailXY(false);
                } else {
                    StringBuilder sb = new StringBuilder();
                    // Messages are joined with no separator, so each one must carry its own line
                    // break or punctuation.
                    for (String message : list) {
                        sb.append(message);
                    }
                    this.getView().showMessage(ResManager.loadKDString("必录、重复校验", "BizDesignerPlugin_0", "mmc-phm-formplugin"), sb.toString(),
                            MessageTypes.Default);
                }
                break;
            }
            case CLOSE: {
                // With unsaved changes in an editable page, close is cancelled and a confirm box
                // with callback "designerClose" is shown instead. Otherwise the operation goes on
                // and afterDoOperation closes the view.
                boolean isChange = this.isChange();
                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                if (isChange && status != OperationStatus.VIEW) {
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("designerClose", this);
                    String confirmMessage = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\n若不保存，将丢失这些更改。", "BizDesignerPlugin_1",
                            "mmc-phm-formplugin");
                    this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBackListener);
                    args.cancel = true;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * A missing cache entry counts as unchanged.
     */
    private boolean isChange() {
        String isChange = this.getPageCache().get("isChange") == null ? "false" : this.getPageCache().get("isChange");
        return Boolean.parseBoolean(isChange);
    }

    /**
     * Replaces the stored components of the model as a whole. All phm_component rows for the model
     * are deleted, then one row is saved per cached component. Finally the model's XML, background
     * and modify time are updated. Any failure marks the new transaction for rollback and is
     * rethrown as KDBizException carrying only the original message.
     */
    private void save(String xml) {
        TXHandle handle = TX.requiresNew();
        try {
            long bizModelId = (long) this.getView().getFormShowParameter().getCustomParam(BIZMODEL_ID);
            DeleteServiceHelper.delete("phm_component",
                    new QFilter("bizmodel", "=", bizModelId).toArray());
            Map<String, ComponentInfo> componentInfoMap = this.getComponentInfoMapCache();
            // With an empty map the delete above still runs, so the model is saved with no
            // components.
            if (!componentInfoMap.isEmpty()) {
                List<DynamicObject> components = new ArrayList<>(componentInfoMap.size());
                for (Map.Entry<String, ComponentInfo> entry : componentInfoMap.entrySet()) {
                    ComponentInfo componentInfo = entry.getValue();
                    ComponentType componentType = componentInfo.getComponentType();
                    // Components without a type are not written. Since the old rows were already
                    // deleted, such entries are gone from the database after saving.
                    if (Objects.isNull(componentType)) {
                        continue;
                    }
                    DynamicObject component = BusinessDataServiceHelper.newDynamicObject("phm_component");
                    component.set("component", componentInfo.getComponentId());
                    component.set("bizmodel", componentInfo.getBizModelId());
                    // The parent column takes the element id set by addElementId or
                    // initComponentInfo, or null when none was set.
                    component.set("parent", componentInfo.getElementId());
                    component.set("type", componentInfo.getComponentType().getValue());
                    // The whole property map, including x, y, width, height and pagerow, goes into
                    // one JSON column.
                    component.set("data_tag", SerializationUtils.toJsonString(componentInfo.getProperties()));
                    components.add(component);
                }
                SaveServiceHelper.save(components.toArray(new DynamicObject[0]));
            }

            DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(
                    this.getView().getFormShowParameter().getCustomParam(BIZMODEL_ID),
                    "phm_bizmodel");
            bizModel.set("xml_tag", xml);
            // Lưu cài đặt nền
            String background = this.getPageCache().get("background");
            bizModel.set("background", background);
            // The modify time is stored as epoch milliseconds.
            bizModel.set("modifytime", System.currentTimeMillis());
            SaveServiceHelper.update(bizModel);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "BizDesignerPlugin_2", "mmc-phm-formplugin"));
        } catch (Exception e) {
            handle.markRollback();
            throw new KDBizException(e.getMessage());
        } finally {
            handle.close();
        }
    }

    /**
     * Only sends a request to the canvas. The canvas answers with an event of the same name
     * carrying "xml", "details" and the isSave value sent here.
     */
    private void updateXmlAndDetailXY(boolean isSave) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("Action", "updateXmlAndDetailXY");
        params.put("isSave", isSave);
        this.setCustomControlData(params);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Opens a list of process definitions limited to status "C" and enable "1". The choice
        // comes back through closedCallBack with action id "importProcdef".
        if (StringUtils.equals("importprocdef", operateKey)) {
            ListShowParameter phm_procdef = ShowFormHelper.createShowListForm("phm_procdef", false);
            List<QFilter> qFilters = phm_procdef.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("status", "=", "C"));
            qFilters.add(new QFilter("enable", "=", "1"));
            phm_procdef.setCloseCallBack(new CloseCallBack(this, "importProcdef"));
            this.getView().showForm(phm_procdef);
        } else if (StringUtils.equals("impbizmodel", operateKey)) {
            ListShowParameter phm_procdef = ShowFormHelper.createShowListForm("phm_bizmodel", false);
            List<QFilter> qFilters = phm_procdef.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("status", "=", "C"));
            qFilters.add(new QFilter("enable", "=", "1"));
            phm_procdef.setCloseCallBack(new CloseCallBack(this, "impbizmodel"));
            this.getView().showForm(phm_procdef);
        } else if (StringUtils.equals(CLOSE, operateKey)) {
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A list or picker closed without a choice returns null, and then nothing happens.
        if (Objects.isNull(returnData)) {
            return;
        }
        if (StringUtils.equals("importProcdef", actionId) && returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            // Only the first selected row is used. Its stored XML is sent to the canvas for
            // import, and the page is marked as changed.
            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
            QFilter[] filters = {new QFilter("id", "=", primaryKeyValue)};
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("phm_procdef", "content_tag", filters);
            String content_tag = dynamicObject.getString("content_tag");
            Map<String, Object> paramsMap = new HashMap<>(4);
            paramsMap.put("Action", "importFlowFromXML");
            paramsMap.put("xml", content_tag);
            this.getPageCache().put("isChange", "true");
            this.setCustomControlData(paramsMap);
        } else if (StringUtils.equals("impbizmodel", actionId) && returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
            // Copies the components of the chosen model into this model by passing both ids to
            // wrapperComponentInfo. They are merged into the cache with putAll, so any id that
            // already exists is overwritten.
            long bizModelId = (long) this.getView().getFormShowParameter().getCustomParam(BIZMODEL_ID);
            long queryBizModelId = Long.parseLong(primaryKeyValue.toString());
            Map<String, ComponentInfo> copyComponentInfo = DesignerUtils.wrapperComponentInfo(new HashMap<String, ComponentInfo>(16),
                    bizModelId, queryBizModelId);
            Map<String, ComponentInfo> componentInfoMap = this.getComponentInfoMapCache();
            componentInfoMap.putAll(copyComponentInfo);
            this.getPageCache().put(CACHEKEY_COMPONENTINFO, JsonUtil.toJsonString(componentInfoMap));
            QFilter[] filters = {new QFilter("id", "=", primaryKeyValue)};
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("phm_bizmodel", "xml_tag", filters);
            String xml_tag = dynamicObject.getString("xml_tag");
            Map<String, Object> paramsMap = new HashMap<>(4);
            paramsMap.put("Action", "importFlowFromXML");
            // Strips the outer mxGraphModel tags and the two root cells with ids 0 and 1, leaving
            // only the source model's own cells. The strings are matched literally, so a root cell
            // written with other spacing or attribute order is left in place.
            String newStr = xml_tag.replace("<mxGraphModel>", "").replace("</mxGraphModel>", "").replace("<mxCell id=\"0\"/>", "").replace("<mxCell id=\"1\" parent=\"0\"/>", "");
            paramsMap.put("xml", newStr);
            // Only detail components from the copied set are wrapped as DetailTable and sent with
            // the XML.
            List<ComponentInfo> details = copyComponentInfo.values().stream().filter((componentInfo) -> componentInfo.getComponentType() == ComponentType.DETAIL).collect(Collectors.toList());
            List<DetailTable> detailTables = details.stream().map((detail) -> DesignerUtils.wrapperDetailTable(detail, false)).collect(Collectors.toList());
            paramsMap.put("details", detailTables);
            this.getPageCache().put("isChange", "true");
            this.setCustomControlData(paramsMap);
        } else if (StringUtils.equals("setBackground", actionId)) {
            Map<String, Object> paramsMap = new HashMap<>(4);
            paramsMap.put("Action", "setBackground");
            paramsMap.put("backgroundcolor", returnData);
            this.getPageCache().put("background", returnData.toString());
            this.setCustomControlData(paramsMap);
        }
    }

    /**
     * Starts with the property panel hidden and the right split collapsed. The page is editable
     * only when the "billStatus" parameter is the String "A". Any other value, a missing one or a
     * non-string, gives view status.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{PROPERTY_PANEL});
        SplitContainer splitContainer = this.getControl(SPLITCONTAINER);
        splitContainer.setCollapse(RIGHT_SPLIT, true);
        Object billStatus = this.getView().getFormShowParameter().getCustomParam("billStatus");
        if (billStatus instanceof String) {
            if ("A".equals(billStatus)) {
                this.getView().setStatus(OperationStatus.EDIT);
            } else {
                this.getView().setStatus(OperationStatus.VIEW);
            }
        } else {
            this.getView().setStatus(OperationStatus.VIEW);
        }
        this.getView().cacheFormShowParameter();
    }

    /**
     * Releases the "modify" lock on phm_bizmodel for this model id when the page closes.
     */
    @Override
    public void pageRelease(EventObject e) {
        long bizModelId = (long) this.getView().getFormShowParameter().getCustomParam(BIZMODEL_ID);
        String s = String.valueOf(bizModelId);
        if (StringUtils.isNotEmpty(s)) {
            MutexHelper.release("phm_bizmodel", "modify", s);
        }
    }

    /**
     * Dispatches canvas events by name. Handlers that change components read the cached map,
     * change it and write it back in the same event.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        switch (eventName) {
            case "updateXmlAndDetailXY": {
                // Cập nhật XML và tọa độ x, y của các chi tiết
                Map<String, Object> returnParams = (Map<String, Object>) SerializationUtils.fromJsonString(eventArgs, HashMap.class);
                // The XML goes into the model field "xml_tag" first. Save then takes the same
                // string directly.
                String xml = (String) returnParams.get("xml");
                this.getModel().setValue("xml_tag", xml);
                List<Map<String, Object>> details = (List<Map<String, Object>>) returnParams.get("details");
                if (Objects.nonNull(details) && !details.isEmpty()) {
                    Map<String, ComponentInfo> componentInfoMapCache = this.getComponentInfoMapCache();
                    // Each detail entry carries "id", "x" and "y". The position is copied into the
                    // matching cached component so it is saved in data_tag.
                    for (Map<String, Object> detail : details) {
                        String componentId = (String) detail.get("id");
                        ComponentInfo componentInfo = componentInfoMapCache.get(componentId);
                        Map<String, Object> properties = componentInfo.getProperties();
                        properties.put("x", detail.get("x"));
                        properties.put("y", detail.get("y"));
                    }
                    this.updateComponentInfoCache(componentInfoMapCache);
                }
                // Picks between saving and opening the run form, from the flag beforeDoOperation
                // sent to the canvas.
                boolean isSave = (boolean) returnParams.get("isSave");
                if (isSave) {
                    this.save(xml);
                } else {
                    this.showRunForm(xml);
                }
                break;
            }
            case SELECT_ACTION: {
                // Chọn phần tử, mở bảng thuộc tính
                Map<String, String> selectParams = (Map<String, String>) SerializationUtils.fromJsonString(eventArgs, HashMap.class);
                String key = selectParams.get("cellId");
                String formId = selectParams.get("componentType");
                this.showPropertyPanel(key, formId);
                this.getPageCache().put("isChange", "true");
                break;
            }
            case CLEAR_ACTION: {
                // Xóa dữ liệu của control
                this.setCustomControlData(null);
                break;
            }
            case CONNECT_ACTION: {
                // mũi tên
                this.updateConnectComponent(eventArgs);
                break;
            }
            case "removeCells": {
                // Xóa thành phần
                this.removeComponents(eventArgs);
                break;
            }
            case "hidePropertyPanel": {
                // Đóng bảng thuộc tính
                this.getView().setVisible(Boolean.FALSE, new String[]{PROPERTY_PANEL});
                SplitContainer splitContainer = this.getControl(SPLITCONTAINER);
                splitContainer.setCollapse(RIGHT_SPLIT, true);
                break;
            }
            case "removeElementId": {
                // Gỡ phần tử cha khỏi các thành phần
                this.removeElementId(eventArgs);
                break;
            }
            case "addElementId": {
                // Gán phần tử cha cho các thành phần
                this.addElementId(eventArgs);
                break;
            }
            case "initData": {
                this.init();
                break;
            }
            case "resizeCell": {
                // Kéo phần tử để thay đổi kích thước, làm mới bảng thuộc tính
                this.updateWidthAndheightInfo(eventArgs);
                break;
            }
            case "confirmDelete": {
                // Xác nhận xóa; số bản ghi tính cả các id dạng số
                List<String> ids = (List<String>) SerializationUtils.fromJsonString(eventArgs, ArrayList.class);
                int numberCount = this.getNumberCount(ids);
                List<ComponentInfo> componentInfos = ComponentUtil.getComponentInfoByIds(this.getView().getPageId(), ids);
                String message = ComponentUtil.refValidate(this.getView().getPageId(), componentInfos);
                // Deletion is allowed only when refValidate finds no references. On Yes,
                // confirmCallBack asks the canvas to remove the cells, and the cache is pruned in
                // the "removeCells" handler.
                if (StringUtils.isBlank(message)) {
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("delete", this);
                    String confirmMessage = String.format(ResManager.loadKDString("删除选中的%s条记录后将无法恢复\r\n确定要删除该记录吗？",
                            "BizDesignerPlugin_3", "mmc-phm-formplugin"), componentInfos.size() + numberCount);
                    this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                            confirmCallBackListener);
                } else {
                    this.getView().showMessage(ResManager.loadKDString("存在引用不能删除", "BizDesignerPlugin_4",
                            "mmc-phm-formplugin"), message, MessageTypes.Default);
                }
                break;
            }
            case "initComponentInfo": {
                this.initComponentInfo(eventArgs);
                this.getPageCache().put("isChange", "true");
                break;
            }
            case "syncQueryInfo": {
                this.syncQueryInfo(eventArgs);
                break;
            }
            case "copy": {
                // The raw JSON id list is kept as it is. paste pairs it with the new ids by
                // position.
                this.getPageCache().put("copyIds", eventArgs);
                break;
            }
            case "paste": {
                this.paste(eventArgs);
                break;
            }
            case "getElementGroup": {
                List<ElementGroup> elementGroup = DesignerUtils.getElementGroup();
                Map<String, Object> params = new HashMap<>(3);
                params.put("Action", "initElementGroup");
                params.put("returnData", elementGroup);
                this.setCustomControlData(params);
                break;
            }
            case "pageTurning": {
                // Lưu số dòng mỗi trang của chi tiết
                Map<String, Object> pageParams = (Map<String, Object>) SerializationUtils.fromJsonString(eventArgs, HashMap.class);
                String detailId = (String) pageParams.get("id");
                int pageSize = (int) pageParams.get("pageSize");
                Map<String, ComponentInfo> componentInfoMap = this.getComponentInfoMapCache();
                ComponentInfo componentInfo = componentInfoMap.get(detailId);
                Map<String, Object> properties = componentInfo.getProperties();
                properties.put("pagerow", String.valueOf(pageSize));
                this.updateComponentInfoCache(componentInfoMap);
                break;
            }
            case "deleteDetail": {
                // xóa chi tiết
                this.getPageCache().put("detailId", eventArgs);
                this.getView().showConfirm(ResManager.loadKDString("删除选中的记录后将无法恢复\r\n确定要删除该记录吗？",
                        "BizDesignerPlugin_5", "mmc-phm-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                        new ConfirmCallBackListener("deleteDetail", this));
                break;
            }
            case "setBackground": {
                // Mở form chọn màu nền
                Map<String, Object> customParams = new HashMap<>(2);
                // Màu nền hiện tại
                String background = this.getPageCache().get("background");
                customParams.put("backcolor", background);
                CloseCallBack closeCallBack = new CloseCallBack(this, "setBackground");
                FormShowParameter formShowParameter = ShowFormUtils.assembleShowFormParam(PHM_BACKGROUND_COLOR, customParams, closeCallBack, ShowType.Modal);
                this.getView().showForm(formShowParameter);
                break;
            }
            case "eigen_detail": {
                // Tìm chi tiết liên kết với thành phần đặc trưng
                Map<String, String> selectParams_eigen = (Map<String, String>) SerializationUtils.fromJsonString(eventArgs, HashMap.class);
                String _id = selectParams_eigen.get("id");
                String _formId = selectParams_eigen.get("componentType");
                if (StringUtils.equals("phm_eigen_component", _formId)) {
                    String _detailId = "";
                    Map<String, ComponentInfo> _componentInfoMap = this.getComponentInfoMapCache();
                    Map<String, ComponentInfo> newComponentInfoMap = _componentInfoMap.entrySet().stream().filter((_e) -> _e.getValue().getComponentType() == ComponentType.DETAIL
                            && StringUtils.equals(_e.getValue().getProperties().get("eigencomponent") == null ? "" : _e.getValue().getProperties().get("eigencomponent").toString(), _id)
                    )
                            .collect(Collectors.toMap(k -> k.getKey(), v -> v.getValue()));
                    // When several details match, the last key in the map's iteration order wins.
                    if (!newComponentInfoMap.isEmpty()) {
                        Set<String> detailKeys = newComponentInfoMap.keySet();
                        for (String detailKey : detailKeys) {
                            _detailId = detailKey;
                        }
                    }
                    // Gửi id chi tiết sang canvas
                    if (StringUtils.isNotEmpty(_detailId)) {
                        Map<String, Object> _params = new HashMap<>(2);
                        _params.put("Action", "eigen_detail");
                        _params.put("detailid", _detailId);
                        this.setCustomControlData(_params);
                    }
                }
                break;
            }
        }
    }

    /**
     * Pairs each pasted id with the copied id at the same index, so pasteIds must not be longer
     * than the cached copy list. A copy with no cached info is skipped.
     */
    @SuppressWarnings("unchecked")
    private void paste(String eventArgs) {
        List<String> copyIds = (List<String>) SerializationUtils.fromJsonString(
                this.getPageCache().get("copyIds"), List.class);
        List<String> pasteIds = (List<String>) SerializationUtils.fromJsonString(eventArgs, List.class);
        Map<String, ComponentInfo> componentInfoMap = this.getComponentInfoMapCache();
        for (int i = 0; i < pasteIds.size(); i++) {
            String oldId = copyIds.get(i);
            String newId = pasteIds.get(i);
            ComponentInfo oldComponentInfo = componentInfoMap.get(oldId);
            if (Objects.isNull(oldComponentInfo)) {
                continue;
            }
            // The clone gets the new id. The required fields and properties of the source are then
            // copied in with putAll.
            ComponentInfo newComponentInfo = (ComponentInfo) oldComponentInfo.clone();
            newComponentInfo.setComponentId(newId);
            newComponentInfo.getMustInputFields().putAll(oldComponentInfo.getMustInputFields());
            Map<String, Object> properties = newComponentInfo.getProperties();
            properties.putAll(oldComponentInfo.getProperties());
            ComponentType componentType = newComponentInfo.getComponentType();
            // Every type except TEXT drops "number", and EIGENVALUE also drops "name". The pasted
            // component therefore starts without these values and does not carry over the
            // source's.
            if (componentType != ComponentType.TEXT) {
                properties.remove("number");
                if (componentType == ComponentType.EIGENVALUE) {
                    properties.remove("name");
                }
            }
            componentInfoMap.put(newId, newComponentInfo);
        }
        this.updateComponentInfoCache(componentInfoMap);
    }

    /**
     * Đồng bộ thông tin thành phần truy vấn
     */
    @SuppressWarnings("unchecked")
    private void syncQueryInfo(String eventArgs) {
        // Only a name or height that is present overwrites the cached value. Absent keys leave the
        // old values in place.
        Map<String, Object> returnParams = (Map<String, Object>) SerializationUtils.fromJsonString(eventArgs, HashMap.class);
        String componentId = (String) returnParams.get("componentId");
        Object height = returnParams.get("height");
        Object name = returnParams.get("name");
        Map<String, ComponentInfo> componentInfoMap = this.getComponentInfoMapCache();
        ComponentInfo componentInfo = componentInfoMap.get(componentId);
        Map<String, Object> properties = componentInfo.getProperties();
        if (Objects.nonNull(name)) {
            properties.put("name", name);
        }
        if (Objects.nonNull(height)) {
            properties.put("height", height);
        }
        this.updateComponentInfoCache(componentInfoMap);
    }

    /**
     * Mở form chạy thử mô hình
     */
    private void showRunForm(String xml) {
        // Opens the run form with the XML the canvas just returned, the model id and the cached
        // background. closedCallBack has no branch for "engdesignRunClose", so closing the run
        // form changes nothing here.
        long bizModelId = (long) this.getView().getFormShowParameter().getCustomParam(BIZMODEL_ID);
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("xml", xml);
        customParams.put("bizModelId", bizModelId);
        // Truyền màu nền
        String background = this.getPageCache().get("background");
        customParams.put("background", background);
        CloseCallBack closeCallBack = new CloseCallBack(this, "engdesignRunClose");
        FormShowParameter formShowParameter = ShowFormUtils.assembleShowFormParam("phm_engdesign_run", customParams, closeCallBack, ShowType.Modal);
        formShowParameter.setShowTitle(false);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Khởi tạo thông tin thành phần theo loại và lưu vào cache
     */
    @SuppressWarnings("unchecked")
    private void initComponentInfo(String eventArgs) {
        // Builds a starting ComponentInfo for each new cell according to its type. Only DETAIL
        // receives the raw event entry. Unlisted types get an empty ComponentInfo.
        Map<String, ComponentInfo> componentInfoMap = this.getComponentInfoMapCache();
        List<Map<String, Object>> returnData = (List<Map<String, Object>>) SerializationUtils.fromJsonString(eventArgs, List.class);
        for (Map<String, Object> returnDataMap : returnData) {
            String componentId = (String) returnDataMap.get("componentId");
            ComponentType componentType = ComponentType.fromValue((String) returnDataMap.get("componentType"));
            ComponentInfo componentInfo;
            switch (componentType) {
                case ELEMENT:
                    componentInfo = ComponentInfo.initElementInfo();
                    break;
                case ADJUSTMENT:
                    componentInfo = ComponentInfo.initAdjustmentInfo();
                    break;
                case CONNECTION:
                    componentInfo = ComponentInfo.initConnectionInfo();
                    break;
                case EIGENVALUE:
                    componentInfo = ComponentInfo.initEigenvalueInfo();
                    break;
                case DETAIL:
                    componentInfo = ComponentInfo.initDetailInfo(returnDataMap);
                    break;
                case QUERY:
                    componentInfo = ComponentInfo.initQueryInfo();
                    break;
                case TEXT:
                    componentInfo = ComponentInfo.initTextInfo();
                    break;
                default:
                    componentInfo = new ComponentInfo();
                    break;
            }
            componentInfo.setBizModelId((long) this.getView().getFormShowParameter().getCustomParam(BIZMODEL_ID));
            componentInfo.setComponentId(componentId);
            componentInfo.setComponentType(componentType);
            // A parent is set only when the event supplies a non-blank id. Otherwise the element
            // id keeps the template's value.
            String parentId = (String) returnDataMap.get("parentId");
            if (StringUtils.isNotBlank(parentId)) {
                componentInfo.setElementId(parentId);
            }
            componentInfoMap.put(componentId, componentInfo);
        }
        // The literal key is the same as CACHEKEY_COMPONENTINFO.
        this.getPageCache().put("componentInfo", JsonUtil.toJsonString(componentInfoMap));
    }

    /**
     * Acts only on Yes. Cancel leaves the canvas, the cache and the page untouched.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        if (StringUtils.equals("delete", callBackId) && result == MessageBoxResult.Yes) {
            Map<String, Object> params = new HashMap<>(2);
            params.put("Action", "removeCells");
            this.setCustomControlData(params);
        } else if (StringUtils.equals("designerClose", callBackId) && result == MessageBoxResult.Yes) {
            this.getView().close();
        } else if (StringUtils.equals("deleteDetail", callBackId) && result == MessageBoxResult.Yes) {
            // Removes the parked detail from the component info of this page. It then clears the
            // parked id, tells the canvas to drop the detail table and hides the property panel.
            String detailId = this.getPageCache().get("detailId");
            ComponentUtil.removeComponentInfo(this.getView().getPageId(), new String[]{detailId});
            this.getPageCache().remove("detailId");
            Map<String, Object> params = Maps.newHashMapWithExpectedSize(2);
            params.put("Action", "deleteDetailById");
            params.put("id", detailId);
            this.setCustomControlData(params);
            this.getView().setVisible(Boolean.FALSE, new String[]{PROPERTY_PANEL});
        }
    }

    @SuppressWarnings("unchecked")
    private void updateWidthAndheightInfo(String param) {
        Map<String, Object> params = (Map<String, Object>) SerializationUtils.fromJsonString(param, HashMap.class);
        String componentId = (String) params.get("componentId");
        Map<String, ComponentInfo> componentInfoMap = this.getComponentInfoMapCache();
        ComponentInfo componentInfo = componentInfoMap.get(componentId);
        Map<String, Object> properties = componentInfo.getProperties();
        properties.put("width", params.get("width"));
        properties.put("height", params.get("height"));
        componentInfoMap.put(componentId, componentInfo);
        this.getPageCache().put(CACHEKEY_COMPONENTINFO, JsonUtil.toJsonString(componentInfoMap));
        this.refreshPropertyPanel(componentId, componentInfo.getComponentType().getValue());
    }

    /**
     * Khởi tạo mô hình trên canvas
     */
    @SuppressWarnings("unchecked")
    private void init() {
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(3);
        params.put("Action", "init");
        long bizModelId = (long) this.getView().getFormShowParameter().getCustomParam(BIZMODEL_ID);
        DynamicObject bizModelObj = this.getBackground(bizModelId);
        String background = bizModelObj.getString("background");
        String number = bizModelObj.getString("number");
        String name = bizModelObj.getString("name");
        this.getPageCache().put("background", background);
        params.put("backgroundcolor", background);
        params.put("name", name);
        params.put("number", number);
        QFilter[] filters = new QFilter("id", "=", bizModelId).toArray();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getPluginName(), "phm_bizmodel",
                "xml_tag", filters, null)) {
            // When the model has no row, the XML is skipped but the detail tables are still sent.
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                String xml = row.getString("xml_tag");
                // A blank XML means a new model. Only the basic data is sent and the detail tables
                // are left out.
                if (!StringUtils.isBlank(xml)) {
                    params.put("xml", xml);
                } else {
                    // Mô hình chưa có XML: chỉ gửi thông tin cơ bản
                    this.setCustomControlData(params);
                    return;
                }
            }
        }

        // Gửi kèm các bảng chi tiết
        List<ComponentInfo> details = ComponentUtil.getAllComponentInfoByType(this.getView().getPageId(), ComponentType.DETAIL);
        List<DetailTable> detailTables = details.stream().map((detail) -> DesignerUtils.wrapperDetailTable(detail, false)).collect(Collectors.toList());
        params.put("details", detailTables);
        this.setCustomControlData(params);
    }

    /**
     * Gán phần tử cha cho các thành phần và cập nhật cache
     */
    @SuppressWarnings("unchecked")
    private void addElementId(String eventArgs) {
        // Sets one element as the parent of each listed component. Ids with no cached info are
        // skipped.
        Map<String, Object> params = (Map<String, Object>) SerializationUtils.fromJsonString(eventArgs, HashMap.class);
        String elementId = (String) params.get("elementId");
        List<String> componentIds = (List<String>) params.get("componentIds");
        Map<String, ComponentInfo> componentInfoMap = this.getComponentInfoMapCache();
        for (String componentId : componentIds) {
            ComponentInfo componentInfo = componentInfoMap.get(componentId);
            if (Objects.isNull(componentInfo)) {
                continue;
            }
            componentInfo.setElementId(elementId);
            componentInfoMap.put(componentId, componentInfo);
        }
        this.updateComponentInfoCache(componentInfoMap);
        // Clearing the panel id makes the next selection reload the property form, so it shows the
        // new parent.
        this.getPageCache().put(CACHEKEY_PANEL_ID, null);
    }

    /**
     * Gỡ phần tử cha khỏi các thành phần và cập nhật cache
     */
    @SuppressWarnings("unchecked")
    private void removeElementId(String eventArgs) {
        // Clears the parent of each listed component that exists in the cache, and forces the
        // property panel to reload.
        Map<String, ComponentInfo> componentInfoMap = this.getComponentInfoMapCache();
        List<String> componentIds = (List<String>) SerializationUtils.fromJsonString(eventArgs, List.class);
        for (String componentId : componentIds) {
            ComponentInfo componentInfo = componentInfoMap.get(componentId);
            if (Objects.nonNull(componentInfo)) {
                componentInfo.setElementId(null);
            }
        }
        this.updateComponentInfoCache(componentInfoMap);
        this.getPageCache().put(CACHEKEY_PANEL_ID, null);
    }

    /**
     * Đồng bộ hóa kết nối mũi tên
     */
    @SuppressWarnings("unchecked")
    private void updateConnectComponent(String eventArgs) {
        // Stores the arrow's source and target regions. For any type other than "B", including a
        // blank one, it also stores the source and target names as lower and upper node.
        Map<String, String> params = (Map<String, String>) SerializationUtils.fromJsonString(eventArgs, HashMap.class);
        String componentId = params.get("componentId");
        Map<String, ComponentInfo> componentInfoMap = this.getComponentInfoMapCache();
        ComponentInfo componentInfo = componentInfoMap.get(componentId);
        Map<String, Object> properties = componentInfo.getProperties();
        properties.put("source_region", params.get("source"));
        properties.put("target_region", params.get("target"));
        String type = (String) properties.get("type");
        if (StringUtils.isBlank(type) || !StringUtils.equals("B", type)) {
            properties.put("lower_node", params.get("sourceName"));
            properties.put("upper_node", params.get("targetName"));
        }
        componentInfoMap.put(componentId, componentInfo);
        this.updateComponentInfoCache(componentInfoMap);
    }

    /**
     * Xóa thành phần
     */
    @SuppressWarnings("unchecked")
    private void removeComponents(String eventArgs) {
        // Ids that are not in the map are ignored. The panel is hidden because it may show a
        // removed component.
        Map<String, ComponentInfo> componentInfoMap = this.getComponentInfoMapCache();
        List<String> ids = (List<String>) SerializationUtils.fromJsonString(eventArgs, List.class);
        for (String id : ids) {
            componentInfoMap.remove(id);
        }
        this.updateComponentInfoCache(componentInfoMap);
        this.getView().setVisible(Boolean.FALSE, new String[]{PROPERTY_PANEL});
    }

    /**
     * mở Property Panel
     */
    private void showPropertyPanel(String dataKey, String formId) {
        getView().setVisible(Boolean.TRUE, new String[]{PROPERTY_PANEL});
        SplitContainer splitContainer = this.getControl(SPLITCONTAINER);
        splitContainer.setCollapse(RIGHT_SPLIT, false);
        String panelId = formId + "." + dataKey;
        if (StringUtils.equals(panelId, this.getPageCache().get(CACHEKEY_PANEL_ID))) {
            return;
        }
        // A blank form id means the cell has no property form, so the panel is hidden again.
        if (StringUtils.isBlank(formId)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{PROPERTY_PANEL});
            splitContainer.setCollapse(RIGHT_SPLIT, true);
            return;
        }
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("componentId", dataKey);
        // The property form receives the same "billStatus" as this page.
        Object billStatus = this.getView().getFormShowParameter().getCustomParam("billStatus");
        customParams.put("billStatus", billStatus);
        FormShowParameter formShowParameter = ShowFormUtils.assembleShowFormParam(formId, customParams, null,
                ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(PROPERTY_PANEL);
        this.getView().showForm(formShowParameter);
        this.getPageCache().put(CACHEKEY_PANEL_ID, panelId);
    }

    /**
     * Làm mới Property Panel
     */
    private void refreshPropertyPanel(String dataKey, String formId) {
        // Clearing the cached id defeats the same-panel check in showPropertyPanel, so the form is
        // always reopened.
        this.getPageCache().put(CACHEKEY_PANEL_ID, null);
        this.showPropertyPanel(dataKey, formId);
    }

    /**
     * Truyền dữ liệu sang canvas
     */
    private void setCustomControlData(Map<String, Object> data) {
        // All messages to the canvas go through this one control, told apart by the "Action" key.
        CustomControl customControl = this.getControl("customcontrolap");
        customControl.setData(data);
    }

    @SuppressWarnings("unchecked")
    private Map<String, ComponentInfo> getComponentInfoMapCache() {
        // A blank cache gives a new empty map. Callers may change it freely, but nothing is kept
        // until updateComponentInfoCache or a direct put writes it back.
        String json = this.getPageCache().get(CACHEKEY_COMPONENTINFO);
        return StringUtils.isBlank(json) ? new HashMap<String, ComponentInfo>(16)
                : (Map<String, ComponentInfo>) JsonUtil.fromJsonStringByComponentInfo(json);
    }

    private void updateComponentInfoCache(Map<String, ComponentInfo> componentInfoMap) {
        this.getPageCache().put(CACHEKEY_COMPONENTINFO, JsonUtil.toJsonString(componentInfoMap));
    }


    /**
     * Lấy số, tên và màu nền của mô hình
     */
    private DynamicObject getBackground(Object bizModelId) {
        Objects.requireNonNull(bizModelId);
        DynamicObject bizModelObj = QueryServiceHelper.queryOne("phm_bizmodel",
                "number,name,background",
                new QFilter[]{new QFilter("id", "=", bizModelId)});
        return bizModelObj;
    }

    /**
     * Đếm số id dạng số
     */
    private int getNumberCount(List<String> ids) {
        // Counts ids made of an optional sign followed by zero or more digits. The empty string
        // and a lone "-" also match. For example, ["12", "-3", "", "a1"] gives 3.
        int count = 0;
        for (String id : ids) {
            Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
            if (pattern.matcher(id).matches()) {
                count++;
            }
        }
        return count;
    }
}
