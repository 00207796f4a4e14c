/*
 * Runs a scene-design form that pairs a graph designer and a seat designer (both custom controls)
 * with a business model, a list of seat rows and a calculation service. When the form loads, it
 * caches the model's component info, filtered to single-parameter eigenvalues. The "init" event
 * renders the seats and sends the graph XML; "afterImportGraphXml" then either reruns the model or
 * shows its latest snapshot. During a rerun the compute progress bar polls the calculation status
 * and, on completion, shows the snapshot data, evaluates seat conditions and re-renders the seats.
 * The page cache holds the state these steps share: "data", "seatId", the timed-refresh counter
 * and its flag.
 */
package kd.mmc.phm.formplugin.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.util.HttpClientUtils;
import kd.mmc.phm.common.bizmodel.ComponentType;
import kd.mmc.phm.common.command.SeatConfiguration;
import kd.mmc.phm.common.command.SeatEnum;
import kd.mmc.phm.common.info.ComponentInfo;
import kd.mmc.phm.common.info.DetailParamInfo;
import kd.mmc.phm.common.util.ComponentUtil;
import kd.mmc.phm.common.util.DesignerUtils;
import kd.mmc.phm.common.util.EigenValueUtils;
import kd.mmc.phm.common.util.JsonUtil;
import kd.mmc.phm.common.util.SeatUtils;
import kd.mmc.phm.common.util.ShowFormUtils;

/**
 *
 * 场景设计界面核心插件
 *
 */
public class VeidooSceneEditPlugin extends AbstractBillPlugIn implements ProgresssListener {

    private static final Log log = LogFactory.getLog(VeidooSceneEditPlugin.class);
    /**
     * Field key of the business model reference; the code always reads it as BIZMODEL + "_id" to
     * get the referenced model's primary key.
     */
    private static final String BIZMODEL = "bizmodel";
    private static final String ADVCONAP = "advconap";
    private static final String FLEX_COMPUTE = "flex_compute";
    private static final String PROGRESS = "progress";
    /**
     * Keys of the two custom controls that notifyDesigner and clearDesigner address: the model
     * graph and the seat layout.
     */
    private static final String DESIGNER_GRAPH = "customcontrolap";
    private static final String DESIGNER_SEAT = "seat_customcontrol";
    /**
     * Form opened inside DETAIL_PANEL by showDetail to list an eigenvalue's detail rows.
     */
    private static final String ENTRYFORM = "phm_seat_entrygrid";
    private static final String DETAIL_PANEL = "detail_panel";
    /**
     * onProgress tells the two progress bars apart by key: the compute bar polls calculation
     * status, and every other bar (the refresh bar) counts ticks toward a timed rerun.
     */
    private static final String PROGRESS_COMPUTE = "progress_compute";
    private static final String PROGRESS_REFRESH = "progress_refresh";
    /*缓存选中的席位ID*/
    private static final String CACHE_SEATID = "seatId";
    /*缓存定时刷新计数次数*/
    private static final String CACHE_TIMED_COUNT = "timedCount";
    /*标识是否为定时刷新*/
    private static final String CACHE_ISTIMEDREFRESH = "isTimedRefresh";
    /*缓存进度*/
    private static final String CACHE_PROGRESS = "progress";
    private static final String ADD = "add";
    private static final String EDIT = "edit";
    private static final String DELETE = "delete";
    private static final String BTN_CLOSE = "btn_close";
    private static final String TOOLBARAP = "toolbarap";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Column type name in a detail result's colTypes that makes formatValue turn epoch
     * milliseconds into formatted date text.
     */
    private static final String DATE_TYPE = "TIMESTAMP";

    /**
     * Custom parameter read from the parent view's show parameter; the value OperationStatus.VIEW
     * hides the editing toolbars.
     */
    public static final String PAGESTATUS = "pagestatus";

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance for formatValue.
     */
    private static final ThreadLocal<SimpleDateFormat> THREAD_LOCAL;

    static {
        THREAD_LOCAL = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    }

    @Override
    public void afterLoadData(EventObject e) {
        /*
          加载界面时仅格式化单参属性
         */
        long bizModelId = (Long) this.getModel().getValue(BIZMODEL + "_id");
        Map<String,ComponentInfo> componentInfoMap = DesignerUtils.wrapperComponentInfo(bizModelId);
        // Eigenvalue components are kept only if their expression uses at most one parameter
        // column; every other component type passes unchanged, and the result is cached as JSON
        // under "componentInfo".
        Map<String,ComponentInfo> newComponentInfoMap = componentInfoMap.entrySet().stream().filter(entry -> {
            ComponentInfo componentInfo = entry.getValue();
            if(componentInfo.getComponentType() == ComponentType.EIGENVALUE){
                Map<String,Object> properties = componentInfo.getProperties();
                String value = "";
                String valueType = (String)properties.get("valuetype");
                // The expression comes from value_tag for calculated eigenvalues and from
                // storevalue_tag for queried ones.
                if(StringUtils.equals("cal",valueType)){
                    value = (String)properties.get("value_tag");
                }else if(StringUtils.equals("query",valueType)){
                    value = (String)properties.get("storevalue_tag");
                }
                List<String> paramsColList = EigenValueUtils.getParamsColList(value);
                // For example, an expression that references two columns gives a list of size 2,
                // so that component is dropped.
                return paramsColList.size() <= 1;
            }
            return true;
        }).collect(Collectors.toMap(Map.Entry::getKey,Map.Entry::getValue));

        this.getPageCache().put("componentInfo", JsonUtil.toJsonString(newComponentInfoMap));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both progress bars report to onProgress; the add, edit and delete buttons route to
        // click, and toolbar items route to itemClick.
        ProgressBar computeProgress = this.getControl(PROGRESS_COMPUTE);
        computeProgress.addProgressListener(this);
        ProgressBar refreshProgress = this.getControl(PROGRESS_REFRESH);
        refreshProgress.addProgressListener(this);
        this.addClickListeners(ADD, EDIT, DELETE);
        this.addItemClickListeners(TOOLBARAP);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the close item is handled; with unsaved changes, the confirm's Yes button is
        // answered in confirmCallBack under "continue_close", and Cancel leaves the form open.
        if(StringUtils.equals(BTN_CLOSE,evt.getItemKey())){
            boolean dataChanged = this.getModel().getDataChanged();
            if(dataChanged){
                ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("continue_close", this);
                // Relabels the Cancel and Yes buttons of the confirm dialog so they read as going
                // back to editing or leaving without saving.
                Map<Integer,String> btnNameMaps = Maps.newHashMapWithExpectedSize(2);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑","VeidooSceneEditPlugin_0",
                        "mmc-phm-formplugin", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("直接退出","VeidooSceneEditPlugin_1",
                        "mmc-phm-formplugin", new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = ResManager.loadKDString("检测到席位发生更改，是否不保存直接退出？\r\n若不保存，将丢失这些更改。","VeidooSceneEditPlugin_2",
                        "mmc-phm-formplugin", new Object[0]);
                this.getView().showConfirm(msg,"", options,ConfirmTypes.Save,confirmCallBack,btnNameMaps);
            }else{
                this.getView().close();
            }
        }
    }

    /**
     * 窗口关闭时可强制设为不检查是否更改
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The unsaved-change question is already asked in itemClick, so the close itself skips the
        // data-change check.
        e.setCheckDataChange(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Reads from the parent view, so this form expects to be opened from another form.
        Object customParam = this.getView().getParentView().getFormShowParameter().getCustomParam(PAGESTATUS);
        // Running mode or a parent opened in VIEW status hides the save button and the seat
        // toolbar.
        if(this.isRun() || OperationStatus.VIEW.toString().equals(customParam)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_save", "seat_toolbarap"});
        }
        AdvContainer advContainer = this.getControl(ADVCONAP);
        // The detail container starts collapsed and hidden, and the compute flex starts hidden;
        // showDetail and run make them visible again.
        advContainer.setCollapse(true);
        this.getView().setVisible(Boolean.FALSE, new String[]{ADVCONAP});
        this.getView().setVisible(Boolean.FALSE, new String[]{FLEX_COMPUTE});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        // Dispatches on the control key registered in registerListener; other keys do nothing.
        switch (control.getKey()){
            case ADD:{
                this.addSeat();
                break;
            }
            case EDIT:{
                this.editSeat();
                break;
            }
            case DELETE:{
                this.deleteSeat();
                break;
            }
            default:{
                break;
            }
        }
    }

    private void addSeat(){
        // Passes the scene id, the model id and the set of seat values already used by rows that
        // have a seat config; the returned object comes back through closedCallBack with action
        // ADD.
        Map<String,Object> params = Maps.newHashMapWithExpectedSize(3);
        Object veidooSceneId = this.getModel().getDataEntity().getPkValue();
        params.put("veidooSceneId",veidooSceneId);
        Object bizModelId = this.getModel().getValue(BIZMODEL + "_id");
        params.put("bizModelId",bizModelId);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // Rows without a seat config are skipped, and the Set folds repeated seat values into one.
        Set<String> seatSet = entryEntity.stream().filter(dynamicObject -> Objects.nonNull(dynamicObject.getDynamicObject("seatconfig")))
                .map(dynamicObject -> {
                    DynamicObject seatConfig = dynamicObject.getDynamicObject("seatconfig");
                    return seatConfig.getString("seat");
                }).collect(Collectors.toSet());
        params.put("seatValue",seatSet);
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD);
        FormShowParameter formShowParameter = ShowFormUtils.assembleShowFormParam("phm_seat_config",params,closeCallBack, ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    private void editSeat(){
        // The selected seat id is cached by the designer's "click" custom event; a blank value
        // means nothing is selected.
        String seatId = this.getPageCache().get(CACHE_SEATID);
        if(StringUtils.isBlank(seatId)){
            this.getView().showTipNotification(ResManager.loadKDString("请选中席位进行编辑","VeidooSceneEditPlugin_3",
                    "mmc-phm-formplugin", new Object[0]));
            return;
        }
        Map<String,Object> params = Maps.newHashMapWithExpectedSize(2);
        Object bizModelId = this.getModel().getValue(BIZMODEL + "_id");
        params.put("bizModelId",bizModelId);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // Excludes the edited seat's own value; for example, rows with seats A, B and C, editing
        // B, pass {A, C}.
        Set<String> seatSet = entryEntity.stream().filter(dynamicObject -> {
            DynamicObject seatConfig = dynamicObject.getDynamicObject("seatconfig");
            return Objects.nonNull(seatConfig) && !StringUtils.equals(seatId,seatConfig.getPkValue().toString());
        }).map(dynamicObject -> dynamicObject.getDynamicObject("seatconfig").getString("seat"))
                .collect(Collectors.toSet());
        params.put("seatValue",seatSet);
        CloseCallBack closeCallBack = new CloseCallBack(this, EDIT);
        // Opens the existing seat-config bill by its id, which is parsed as a long from the cached
        // click argument.
        FormShowParameter formShowParameter = ShowFormUtils.assembleShowBillParam("phm_seat_config",
                Long.parseLong(seatId),params,closeCallBack, ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 删除席位
     */
    private void deleteSeat(){
        String seatId = this.getPageCache().get(CACHE_SEATID);
        if(StringUtils.isBlank(seatId)){
            this.getView().showTipNotification(ResManager.loadKDString("请选中席位进行删除","VeidooSceneEditPlugin_4",
                    "mmc-phm-formplugin", new Object[0]));
            return;
        }
        // Only asks for confirmation; the row and the record are removed in confirmCallBack under
        // "deleteSeatConfirm".
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("deleteSeatConfirm",this);
        String confirmMessage = ResManager.loadKDString("删除选中的席位后将无法恢复\r\n确定要删除该席位吗？","VeidooSceneEditPlugin_5",
                "mmc-phm-formplugin", new Object[0]);
        this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel,confirmCallBackListener);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        if(StringUtils.equals("deleteSeatConfirm",callBackId) && result == MessageBoxResult.Yes){
            String seatId = this.getPageCache().get(CACHE_SEATID);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            // seq is 1-based while deleteEntryRow takes a 0-based index, so a match at seq 3
            // deletes index 2.
            Optional<Integer> seqOptional = entryEntity.stream()
                    .filter(dynamicObject -> StringUtils.equals(seatId,dynamicObject.getString("seatconfig_id")))
                    .map(dynamicObject -> dynamicObject.getInt("seq"))
                    .findFirst();
            // The selection is cleared even when no row matches, so the next edit or delete needs
            // a new click.
            this.getPageCache().remove(CACHE_SEATID);
            if(seqOptional.isPresent()){
                // Removes the model row, tells the seat designer, and then deletes the stored
                // seat-config record right away, without waiting for the form to be saved.
                this.getModel().deleteEntryRow(ENTRYENTITY,seqOptional.get() - 1);
                this.notifyDesigner(DESIGNER_SEAT,"deleteSeat",seatId);
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("phm_seat_config"),new Object[]{Long.parseLong(seatId)});
            }
        }else if(StringUtils.equals("continue_close",callBackId) && result == MessageBoxResult.Yes){
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // A modal closed without return data leaves the rows untouched.
        if(Objects.isNull(returnData)){
            return;
        }
        if(StringUtils.equals(ADD,actionId)){
            this.dealSeatAddition(returnData);
        }else if(StringUtils.equals(EDIT,actionId)){
            this.dealSeatEdition(returnData);
        }
    }

    /**
     * 处理添加席位返回的数据
     */
    private void dealSeatAddition(Object returnData){
        // Only a returned DynamicObject is handled; a new row is appended and then filled through
        // dealSeatReturnData.
        if(returnData instanceof DynamicObject){
            DynamicObject seatConfig = (DynamicObject)returnData;
            int newEntryRow = this.getModel().createNewEntryRow(ENTRYENTITY);
            this.dealSeatReturnData("addSeat",seatConfig,newEntryRow);
        }
    }

    /**
     * 处理编辑席位返回的数据
     */
    private void dealSeatEdition(Object returnData){
        if(returnData instanceof DynamicObject){
            DynamicObject seatConfig = (DynamicObject)returnData;
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            // Finds the row whose seatconfig_id equals the returned object's primary key; with no
            // match nothing is updated.
            Optional<Integer> optional = entryEntity.stream()
                    .filter(dynamicObject -> StringUtils.equals(seatConfig.getPkValue().toString(), dynamicObject.getString("seatconfig_id")))
                    .map(dynamicObject -> dynamicObject.getInt("seq"))
                    .findFirst();
            // Converts the 1-based seq to the 0-based row index that setValue expects.
            optional.ifPresent(seq -> this.dealSeatReturnData("editSeat",seatConfig,seq - 1));
        }
    }

    private void dealSeatReturnData(String action,DynamicObject seatConfig,int entryRow) {
        // Writes the config into the row first, then sends the wrapped config to the seat designer
        // under "addSeat" or "editSeat".
        this.getModel().setValue("seatconfig",seatConfig,entryRow);
        SeatConfiguration seatConfiguration = this.wrapperSeatConfiguration(seatConfig,this.isRun());
        this.notifyDesigner(DESIGNER_SEAT,action,seatConfiguration);
    }

    /**
     * 将席位配置包装为席位设计器所需的数据
     */
    private SeatConfiguration wrapperSeatConfiguration(DynamicObject seatConfig,boolean running){
        // Empty unless the form is running; formatted values are keyed by eigenvalue id.
        Map<String,Object> formatEigenvalue = this.getFormatEigenvalue();
        // Looked up once, outside the lambda, and reused for every message row.
        MainEntityType msgBodyDt = EntityMetadataCache.getDataEntityType("phm_message_body");
        Function<DynamicObject,String> textFunction = dynamicObject -> {
            // In running mode, the text is the message-body template from messagebody_tag, filled
            // with formatted eigenvalues; in design mode, it is the plain messagebody field.
            if(running){
                String json = dynamicObject.getString("messagebody_tag");
                if(StringUtils.isBlank(json)){
                    return "";
                }
                Object[] deserialize = DynamicObjectSerializeUtil.deserialize(json, msgBodyDt);
                DynamicObject messageBody = (DynamicObject)deserialize[0];
                DynamicObjectCollection entryentity1 = messageBody.getDynamicObjectCollection(ENTRYENTITY);
                String text = SeatUtils.getText(entryentity1,true);
                Object[] values1 = entryentity1
                        .stream().filter(msgDynamicObject -> StringUtils.equals("eigenvalue",msgDynamicObject.getString("type")))
                        .map(msgDynamicObject -> {
                            String eigenvalueId = msgDynamicObject.getString("eigenvalue");
                            return formatEigenvalue.get(eigenvalueId);
                        }).toArray();
                // The arguments are positional, in the order of the eigenvalue-type rows; for
                // example, "T=%s P=%s" with values 20 and 3 gives "T=20 P=3", and an id with no
                // formatted value prints "null".
                return String.format(text,values1);
            }
            return dynamicObject.getString("messagebody");
        };
        DynamicObjectCollection msgEntry = seatConfig.getDynamicObjectCollection("message_entry");
        List<String> msg = msgEntry.stream().filter(dynamicObject -> {
            if(running){
                // In running mode, only enabled rows whose success flag refreshSeat set to true
                // are shown, and none at all while there are no formatted eigenvalues.
                return dynamicObject.getBoolean("enable") && dynamicObject.getBoolean("success") && !formatEigenvalue.isEmpty();
            }else {
                return true;
            }
        }).map(textFunction).collect(Collectors.toList());
        DynamicObjectCollection entryentity = seatConfig.getDynamicObjectCollection("optext_entry");
        String opText = SeatUtils.getText(entryentity,running);
        if(running){
            // Without calculated values the operation text is blanked; otherwise only the first
            // eigenvalue's formatted value is passed to the template.
            if(formatEigenvalue.isEmpty()){
                opText = "";
            }else {
                List<Object> values = entryentity.stream().filter(msgDynamicObject -> StringUtils.equals("eigenvalue", msgDynamicObject.getString("type")))
                        .map(msgDynamicObject -> {
                            String eigenvalueId = msgDynamicObject.getString("eigenvalue");
                            return formatEigenvalue.get(eigenvalueId);
                        }).collect(Collectors.toList());
                if (!values.isEmpty()) {
                    opText = String.format(opText, values.get(0));
                }
            }
        }
        SeatConfiguration seatConfiguration = new SeatConfiguration();
        seatConfiguration.setId(seatConfig.getPkValue().toString());
        String seatValue = seatConfig.getString("seat");
        // The title is the display name of the seat's enum value.
        String seatName = SeatEnum.fromValue(seatValue).getName();
        seatConfiguration.setTitle(seatName);
        seatConfiguration.setMsg(msg);
        seatConfiguration.setOperation(opText);
        return seatConfiguration;
    }

    /**
     * 获取格式化后的特征值
     */
    private Map<String,Object> getFormatEigenvalue(){
        // In running mode, parses the snapshot data cached under "data" by show and lets
        // DesignerUtils format it per eigenvalue; in design mode, it returns an empty map.
        if(this.isRun()){
            String dataJson = this.getPageCache().get("data");
            Map<String, Serializable> result = JSON.parseObject(dataJson,HashMap.class);
            Object bizModelId = this.getModel().getValue(BIZMODEL + "_id");
            return DesignerUtils.getFormatEigenvalue(result,bizModelId);
        }else{
            return new HashMap<>(16);
        }
    }

    /**
     * 展示特征值值或重新计算
     */
    private void showOrRun(){
        // Loads the model by the id in the bill; a missing model only shows an error.
        Object bizModelId = this.getModel().getValue(BIZMODEL + "_id");
        DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId,"phm_bizmodel");
        if(Objects.isNull(bizModel)){
            this.getView().showErrorNotification(ResManager.loadKDString("业务模型为空, 无法进行计算","VeidooSceneEditPlugin_6",
                    "mmc-phm-formplugin", new Object[0]));
            return;
        }
        String resId = bizModelId.toString();
        Date modifyTime = bizModel.getDate("modifytime");
        QFilter[] filters = new QFilter[]{new QFilter("bizmodel", "=", bizModelId)};
        // Reads only the newest calculation-log start time for this model (sorted descending,
        // limit 1).
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getPluginName(), "phm_bizmodel_calclog", "start_time",
                filters, "start_time desc", 1)) {
            boolean rerun = false;
            Date startTime = null;
            if(dataSet.hasNext()){
                startTime = dataSet.next().getDate(0);
                // Reruns when the model was modified after the last calculation started; for
                // example, modified at 10:05 with a last start at 10:00 means rerun. No log row at
                // all also means rerun.
                if(modifyTime.after(startTime)){
                    rerun = true;
                }
            }else{
                rerun = true;
            }
            if(log.isInfoEnabled()){
                log.info("业务模型是否需要重新计算:rerun: {}, bizModelId: {}, existed: {}, modifyTime: {}, startTime: {}", rerun, bizModelId,
                        dataSet.hasNext(),modifyTime,startTime);
            }
            if(rerun){
                this.run(bizModel);
                return;
            }
        }
        // Without a rerun, the user's latest snapshot decides: none means calculate now, and one
        // exists means show it.
        HashMap<String, Serializable> snapshot = (HashMap<String, Serializable>)DispatchServiceHelper.
                invokeBizService("mmc", "phm", "ICalcRuntimeService", "getLatestSnapshotByUser", new Object[]{resId});
        if(log.isInfoEnabled()){
            log.info("业务模型用户快照信息: {}, resId: {}", snapshot, resId);
        }
        if (Objects.isNull(snapshot)) {
            // The status is only fetched for the log; run is called either way.
            Map<String, Object> statusInfo =
                    (Map)DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService", "queryLatestStatus", new Object[]{resId});
            if(log.isInfoEnabled()){
                log.info("业务模型计算状态： {}, resId: {}", statusInfo, resId);
                log.info("无快照信息, 重新计算, resId: {}", resId);
            }
            this.run(bizModel);
        } else {
            this.show();
        }

    }

    /**
     * 展示最新快照数据
     */
    private void show() {
        // A null key makes show fetch the user's latest snapshot instead of waiting on a new one.
        this.show(null);
    }

    /**
     * 展示快照数据
     * 若 snapshotKey 为 null 则获取用户最新快照数据
     */
    private void show(String snapshotKey) {
        // With a key, this waits for the snapshot, saves it and reads its runtime data; without a
        // key, the latest user snapshot is the result.
        String resId = this.getModel().getValue(BIZMODEL + "_id").toString();
        Object result;
        if(Objects.isNull(snapshotKey)) {
            result = DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService", "getLatestSnapshotByUser", new Object[]{resId});
        }else{
            // The loop polls the snapshot status once per second for as long as "sscp" is "B", at
            // most a minute; a snapshot still in "B" then ends the wait with the same error.
            int maxLoop = 60;
            for(HashMap<String, Serializable> status = (HashMap<String, Serializable>)DispatchServiceHelper.
                    invokeBizService("mmc", "phm", "ICalcRuntimeService", "querySnapshotStatus", new Object[]{resId, snapshotKey});
                "B".equals(status.get("sscp"));status =
                    (HashMap<String, Serializable>)DispatchServiceHelper.
                            invokeBizService("mmc", "phm", "ICalcRuntimeService", "querySnapshotStatus", new Object[]{resId, snapshotKey})) {
                if(maxLoop-- == 0){
                    throw new KDBizException(new ErrorCode("VeidooSceneEditPlugin.show(java.lang.String)",
                            ResManager.loadKDString("查询快照等待异常","VeidooSceneEditPlugin_7",
                            "mmc-phm-formplugin", new Object[0])));
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    throw new KDBizException(new ErrorCode("VeidooSceneEditPlugin.show(java.lang.String)",
                            ResManager.loadKDString("查询快照等待异常","VeidooSceneEditPlugin_7",
                            "mmc-phm-formplugin", new Object[0])), new Object[]{e});
                }
            }
            // Runs only after the status loop exits, so the snapshot is saved once it has left
            // status "B".
            DispatchServiceHelper.
                    invokeBizService("mmc", "phm", "ICalcRuntimeService", "saveModelSnapshot",
                            new Object[]{resId, RequestContext.get().getUserId(), null});
            result = DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService", "queryResRuntimeDatas", new Object[]{resId, snapshotKey});
        }

        // Anything other than a Map (for example, a null from the service) leaves the designers
        // and the cache unchanged.
        if (result instanceof Map){
            Map<String,Serializable> datas = (Map<String,Serializable>)result;
            this.showEigenvalue(datas);
            // Cached as JSON so that showDetail, getFormatEigenvalue and executeOperate can read
            // it in later requests.
            this.getPageCache().put("data", JSON.toJSONString(datas));
            // 定时刷新不允许重复启动定时刷新进度条
            String isTimedRefresh = this.getPageCache().get(CACHE_ISTIMEDREFRESH);
            // The flag is written only by the timed rerun in onProgress and is not removed in this
            // code, so after the first timed rerun, show no longer starts the refresh bar.
            if(StringUtils.isBlank(isTimedRefresh)){
                ProgressBar progressBar = this.getControl(PROGRESS_REFRESH);
                progressBar.start();
            }
            // Runs after "data" is cached, so the running-mode texts built during the refresh can
            // read the new values.
            this.refreshSeat(datas);
        }
    }

    private void refreshSeat(Map<String,Serializable> data){
        // Seat configs are reloaded from storage rather than taken from the model rows, and the
        // success flags below are set only on these loaded objects.
        Map<Long,DynamicObject> dynamicObjectMap = this.loadSeatConfig();
        MainEntityType conditionDt = EntityMetadataCache.getDataEntityType("phm_condition");
        StringBuilder errorMsg = new StringBuilder();
        dynamicObjectMap.forEach((k, seatConfig) -> {
            String seatValue = seatConfig.getString("seat");
            String seatName = SeatEnum.fromValue(seatValue).getName();
            DynamicObjectCollection msgEntry = seatConfig.getDynamicObjectCollection("message_entry");
            // For each message row with a condition, the deserialized condition runs against the
            // snapshot data; "1" marks success, "-1" adds an error line, and any other result
            // marks failure without a message.
            for(int i = 0;i < msgEntry.size();i++){
                DynamicObject msgDynamicObject = msgEntry.get(i);
                String conditionJson = msgDynamicObject.getString("condition_tag");
                if(StringUtils.isBlank(conditionJson)){
                    continue;
                }
                Object[] conditionObjs = DynamicObjectSerializeUtil.deserialize(conditionJson, conditionDt);
                DynamicObject conditionObj = (DynamicObject)conditionObjs[0];
                DynamicObjectCollection conditionEntry = conditionObj.getDynamicObjectCollection(ENTRYENTITY);
                String returnData = SeatUtils.executeCondition(conditionEntry, data);
                boolean success = StringUtils.equals("1", returnData);
                if(StringUtils.equals("-1", returnData)){
                    // The row number is 1-based; a failing condition on the second message row of
                    // seat X adds a line naming X and row 2.
                    errorMsg.append(String.format(ResManager.loadKDString("%s -> 消息分录第%d行条件 -> 执行失败%n","VeidooSceneEditPlugin_8",
                            "mmc-phm-formplugin", new Object[0]),seatName,i+1));
                }
                msgDynamicObject.set("success", success);
            }
        });
        // All failures across seats are collected into one message dialog instead of one per row.
        if(errorMsg.length() != 0){
            this.getView().showMessage(ResManager.loadKDString("条件执行失败","VeidooSceneEditPlugin_9",
                    "mmc-phm-formplugin", new Object[0]), errorMsg.toString(), MessageTypes.Default);
        }
        // Renders from this map; toMap builds a HashMap, so the seat order follows hash order, not
        // row order.
        this.initSeatDesigner(dynamicObjectMap);
    }

    private Map<Long,DynamicObject> loadSeatConfig(){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        Map<Long,DynamicObject> result;
        if(entryEntity.isEmpty()){
            // No rows gives an empty map, so the render sends an empty seat list.
            result = Collections.emptyMap();
        }else{
            Object[] seatConfigIds = entryEntity.stream().map(dynamicObject -> dynamicObject.get("seatconfig_id")).toArray();
            DynamicObject[] objects = BusinessDataServiceHelper.load(seatConfigIds,EntityMetadataCache.getDataEntityType("phm_seat_config"));
            // Keys are the primary keys cast to Long, one entry per loaded config.
            result = Arrays.stream(objects).collect(Collectors.toMap(dynamicObject -> (Long)dynamicObject.getPkValue(), dynamicObject -> dynamicObject));
        }
        return result;
    }

    private void showEigenvalue(Map<String,Serializable> datas){
        Object bizModelId = this.getModel().getValue(BIZMODEL + "_id");
        // The formatted values are sent as a JSON string under the graph designer's
        // "showEigenvalue" action.
        Map<String,Object> formatEigenvalue = DesignerUtils.getFormatEigenvalue(datas
                ,bizModelId);
        String singleJson = JSONObject.toJSONString(formatEigenvalue);
        this.notifyDesigner(DESIGNER_GRAPH,"showEigenvalue",singleJson);
    }

    /**
     * 重新计算业务模型
     */
    private void run(DynamicObject bizModel){
        // Shows the compute area and drops the cached "data"; until the new snapshot arrives,
        // showDetail reports that the calculation is not finished.
        this.getView().setVisible(Boolean.TRUE, new String[]{FLEX_COMPUTE});
        this.getPageCache().remove("data");
        String resId = bizModel.getPkValue().toString();
        HashMap<String, Serializable> result = (HashMap<String, Serializable>)DispatchServiceHelper.
                invokeBizService("mmc", "phm", "ICalcRuntimeService", "getLatestSnapshotByUser", new Object[]{resId});
        // Cancels the user's existing snapshot, if there is one, before the new calculation
        // starts.
        if (result != null) {
            DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService", "cancelModelSnapshot", new Object[]{resId, RequestContext.get().getUserId()});
        }
        DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService", "startCalc", new Object[]{bizModel});
        ProgressBar computeProgress = this.getControl(PROGRESS_COMPUTE);
        // Resets the compute bar to 0 with its caption; its ticks drive the status polling in
        // onProgress.
        computeProgress.setPercent(0,ResManager.loadKDString("计算进度","VeidooSceneEditPlugin_10",
                "mmc-phm-formplugin", new Object[0]));
        computeProgress.start();
    }

    /**
     * 自定义控件回调事件
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        // Events come from the custom controls; the args carry an eigenvalue id for "showDetail"
        // and a seat id for "click".
        switch (eventName) {
            case "clear":{
                // e.getKey() is the control that raised the event, so each designer clears itself.
                this.clearDesigner(e.getKey());
                break;
            }
            case "init":{
            	// Seats are rendered from the model rows first; the graph XML follows, and its
            	// "afterImportGraphXml" reply starts showOrRun.
            	this.initSeatDesigner();
                this.importXml();
                break;
            }
            case "afterImportGraphXml":{
                this.showOrRun();
                break;
            }
            case "showDetail":{
                this.showDetail(eventArgs);
                break;
            }
            case "click":{
                this.getPageCache().put(CACHE_SEATID,eventArgs);
                break;
            }
            case "confirm":{
                this.getView().showTipNotification(ResManager.loadKDString("当前功能暂未实现","VeidooSceneEditPlugin_11",
                        "mmc-phm-formplugin", new Object[0]));
                break;
            }
            default:{
                break;
            }

        }
    }

    /**
     * 执行操作
     */
    private void executeOperate(String seatId){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // Uses the seat config from the model row whose seatconfig_id matches; with no match
        // nothing runs.
        Optional<DynamicObject> optional = entryEntity.stream()
                .filter(dynamicObject -> StringUtils.equals(seatId, dynamicObject.getString("seatconfig_id")))
                .map(dynamicObject -> dynamicObject.getDynamicObject("seatconfig")).findFirst();
        optional.ifPresent(seatConfig -> {
            DynamicObjectCollection relationEntry = seatConfig.getDynamicObjectCollection("relation_entry");
            DynamicObjectCollection paramEntry = seatConfig.getDynamicObjectCollection("param_entry");
            // A seat with neither bill relations nor API parameters has nothing to execute.
            if(relationEntry.isEmpty() && paramEntry.isEmpty()){
                return;
            }
            DynamicObjectCollection entryentity = seatConfig.getDynamicObjectCollection("optext_entry");
            // The first eigenvalue in the operation text selects which detail result supplies the
            // rows.
            Optional<String> eigenvaleuIdOptional = entryentity.stream()
                    .filter(dynamicObject -> StringUtils.equals("eigenvalue", dynamicObject.getString("type")))
                    .map(dynamicObject -> dynamicObject.getString("eigenvalue"))
                    .findFirst();
            eigenvaleuIdOptional.ifPresent(eigenvalueId -> {
                String json = this.getPageCache().get("data");
                Map<String,Serializable> result = JSON.parseObject(json,HashMap.class);
                List<ComponentInfo> componentInfos = ComponentUtil.getDetailFromEigenvalue(this.getView().getPageId(),eigenvalueId);
                // Takes the first component behind that eigenvalue and its result in the cached
                // snapshot data; with no result, nothing runs.
                JSONObject data = (JSONObject)result.get(componentInfos.get(0).getComponentId());
                if(Objects.isNull(data)){
                    return;
                }
                JSONObject datas = data.getJSONObject("datas");
                JSONArray colNames = data.getJSONArray("sortedColLabels");
                // Maps column labels to positions; for example, labels ["code","qty"] give code→0
                // and qty→1, which formatValue uses to read each row array.
                Map<String,Integer> seqMap = Maps.newHashMapWithExpectedSize(colNames.size());
                for(int i = 0;i < colNames.size();i++){
                    seqMap.put(colNames.getString(i),i);
                }
                JSONObject colTypes = data.getJSONObject("colTypes");
                JSONArray rows = datas.getJSONArray("rows");
                // Radio value "b" runs a bill operation; every other value calls the seat's URL.
                if(StringUtils.equals("b",seatConfig.getString("radiogroup"))){
                    DynamicObject bizObject = seatConfig.getDynamicObject("bizobject");
                    String entityNumber = bizObject.getString("number");
                    String operationKey = seatConfig.getString("operation");
                    // One "in" filter per relation row: the bill field must match one of that
                    // detail column's values across all rows.
                    QFilter[] filters = relationEntry.stream().map(dynamicObject -> {
                        String detailFieldName = dynamicObject.getString("detailfield");
                        List<Object> values = getDetailValue(seqMap, colTypes, rows, detailFieldName);
                        return new QFilter(dynamicObject.getString("billfield"), "in", values);
                    }).toArray(QFilter[]::new);
                    // Primary keys of all matching bills are passed to the configured operation in
                    // one call, and the platform shows the result.
                    List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityNumber,filters,null,-1);
                    OperationResult operationResult = OperationServiceHelper
                            .executeOperate(operationKey,entityNumber,ids.toArray(), OperateOption.create());
                    this.getView().showOperationResult(operationResult);
                }else{
                    log.info("准备执行API接口");
                    String url = seatConfig.getString("url");
                    try {
                        // Parameters of type F go into the body from paramsource; parameters of
                        // type D name a detail column whose value is filled per row.
                        Map<String,Object> body = paramEntry.stream().filter(dynamicObject -> StringUtils.equals("F",dynamicObject.getString("paramtype")))
                                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("param"), dynamicObject -> dynamicObject.get("paramsource")));
                        Map<String,String> detailFieldMap = paramEntry.stream().filter(dynamicObject -> StringUtils.equals("D",dynamicObject.getString("paramtype")))
                                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("param"), dynamicObject -> dynamicObject.getString("paramvalue")));
                        if(detailFieldMap.isEmpty()){
                            // Without any D parameters, a single POST is sent with only the F
                            // values.
                            String post = HttpClientUtils.postjson(url, null, SerializationUtils.toJsonString(body));
                            log.info("API返回结果------> " + post);
                        }else{
                            // One POST per detail row; the body map is reused and its D entries
                            // are overwritten, so 3 rows send 3 requests.
                            for(Object row : rows){
                                JSONArray jsonArray = (JSONArray)row;
                                for(Map.Entry<String,String> entry : detailFieldMap.entrySet()){
                                    Object value = this.formatValue(seqMap, colTypes, entry.getValue(), jsonArray);
                                    body.put(entry.getKey(),value);
                                }
                                String post = HttpClientUtils.postjson(url, null, SerializationUtils.toJsonString(body));
                                log.info("API返回结果------> " + post);
                            }
                        }
                        this.getView().showSuccessNotification(ResManager.loadKDString("执行成功","VeidooSceneEditPlugin_12",
                                "mmc-phm-formplugin", new Object[0]));
                    }catch (Exception e){
                        log.error("执行失败",e);
                        // Any failure in building or sending the requests is logged and rethrown
                        // as a business exception carrying the cause's message.
                        throw new KDBizException(ResManager.loadKDString("执行失败:","VeidooSceneEditPlugin_13",
                                "mmc-phm-formplugin", new Object[0])+ e.getMessage());
                    }
                }
            });
        });
    }

    private List<Object> getDetailValue(Map<String,Integer> seqMap,JSONObject colTypes,JSONArray rows,String detailFieldName){
        // Returns one value per detail row, in row order, for use in an "in" filter.
        List<Object> values = new ArrayList<>(rows.size());
        for(Object row : rows){
            JSONArray jsonArray = (JSONArray)row;
            Object value = this.formatValue(seqMap, colTypes, detailFieldName, jsonArray);
            values.add(value);
        }
        return values;
    }

    private Object formatValue(Map<String,Integer> seqMap,JSONObject colTypes,String detailFieldName,JSONArray jsonArray){
        // Reads the cell by its column position from seqMap and converts it by the column type in
        // colTypes.
        String vTypeName = colTypes.getString(detailFieldName);
        Object value = jsonArray.get(seqMap.get(detailFieldName));
        if(StringUtils.equals(DATE_TYPE,vTypeName)){
            // Timestamps arrive as epoch milliseconds; a null cell becomes the current time, and
            // any other type throws UNKNOWN_DATE_CLASS.
            if (value instanceof Number) {
                value = new Date(((Number)value).longValue());
            } else {
                if (null != value) {
                    throw new KDBizException(new ErrorCode("UNKNOWN_DATE_CLASS", value.getClass().getName()), new Object[0]);
                }
                value = new Date();
            }
            // Formats as "yyyy-MM-dd HH:mm:ss" with this thread's own formatter.
            value = THREAD_LOCAL.get().format(value);
        }else if(value instanceof BigDecimal){
            // For example, 12.500 becomes "12.5" and 1E+3 becomes "1000".
            value = ((BigDecimal)value).stripTrailingZeros().toPlainString();
        }
        return value;
    }

    /**
     * 初始化席位设计器
     */
    private void initSeatDesigner(){
        boolean running = this.isRun();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // Builds from the model rows, skipping rows without a seat config, and wraps each config
        // for the current mode.
        List<SeatConfiguration> seatConfigurationList = entryEntity.stream().filter(dynamicObject
                -> Objects.nonNull(dynamicObject.get("seatconfig")))
                .map(dynamicObject -> {
                    DynamicObject seatConfig = dynamicObject.getDynamicObject("seatconfig");
                    return this.wrapperSeatConfiguration(seatConfig,running);
                }).collect(Collectors.toList());
        // The "render" action carries the seat list and the mode flag together, so it uses the map
        // overload of notifyDesigner.
        Map<String,Object> data = Maps.newHashMapWithExpectedSize(3);
        data.put("action","render");
        data.put("returnData",seatConfigurationList);
        data.put("isRun",running);
        this.notifyDesigner(DESIGNER_SEAT,data);
    }

    private void initSeatDesigner(Map<Long,DynamicObject> dynamicObjectMap){
        boolean running = this.isRun();
        // Same render message, but built from configs loaded in refreshSeat, which carry fresh
        // success flags.
        List<SeatConfiguration> seatConfigurationList = dynamicObjectMap.values().stream().map(dynamicObject -> this.wrapperSeatConfiguration(dynamicObject,running))
                .collect(Collectors.toList());
        Map<String,Object> data = Maps.newHashMapWithExpectedSize(3);
        data.put("action","render");
        data.put("returnData",seatConfigurationList);
        data.put("isRun",running);
        this.notifyDesigner(DESIGNER_SEAT,data);
    }

    private void importXml(){
        Object bizModelId = this.getModel().getValue(BIZMODEL + "_id");
        QFilter[] filters = (new QFilter("id","=",bizModelId)).toArray();
        // Reads the stored graph XML of the model; if the model row is absent, nothing is sent and
        // no "afterImportGraphXml" event follows.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getPluginName(), "phm_bizmodel", "xml_tag", filters, null)) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String,Object> params = Maps.newHashMapWithExpectedSize(3);
                params.put("action","import");
                params.put("returnData",row.getString("xml_tag"));
                params.put("running",this.isRun());
                this.notifyDesigner(DESIGNER_GRAPH,params);
            }
        }
    }

    /**
     * 展示详细点击事件
     * @param eventArgs 特征值编码
     */
    private void showDetail(String eventArgs){
        String json = this.getPageCache().get("data");
        // "data" is removed by run and restored by show, so a blank value means no result is
        // available yet.
        if(StringUtils.isBlank(json)){
            this.getView().showTipNotification(ResManager.loadKDString("当前计算尚未完成, 请稍后重试","VeidooSceneEditPlugin_14",
                    "mmc-phm-formplugin", new Object[0]));
            return;
        }
        Map<String,Serializable> result = JSON.parseObject(json,HashMap.class);
        List<ComponentInfo> componentInfos = ComponentUtil.getDetailFromEigenvalue(this.getView().getPageId(), eventArgs);
        AdvContainer advContainer = this.getControl(ADVCONAP);
        advContainer.setCollapse(false);
        this.getView().setVisible(Boolean.TRUE, new String[]{ADVCONAP});
        Serializable data = null;
        String detailKey = "";
        ComponentInfo componentInfo = null;
        // With no component for the eigenvalue, the detail form still opens, with null data, an
        // empty component id and grid info built from null.
        if(!componentInfos.isEmpty()){
            componentInfo = componentInfos.get(0);
            detailKey = componentInfo.getComponentId();
            data = result.get(detailKey);
        }
        DetailParamInfo detailParamInfo = new DetailParamInfo();
        detailParamInfo.setDrilling(false);
        detailParamInfo.setData(data);
        detailParamInfo.setComponentId(detailKey);
        detailParamInfo.setBizModelId(this.getModel().getValue(BIZMODEL + "_id"));
        detailParamInfo.setDrilling(false);
        detailParamInfo.setDetailGridInfo(DesignerUtils.wrapperDetailGridInfo(componentInfo));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(ENTRYFORM);
        formShowParameter.setHasRight(true);
        formShowParameter.setCustomParam("info", detailParamInfo);
        // Opens the detail grid inside DETAIL_PANEL in this form, with the parameter object passed
        // as the "info" custom parameter.
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(DETAIL_PANEL);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 通知设计器
     * @param designerKey 名称
     * @param action 事件名称
     * @param returnData 事件数据
     */
    private void notifyDesigner(String designerKey,String action,Object returnData){
        // Wraps the action and its payload in one map and pushes it to the control as its data.
        CustomControl designer = this.getControl(designerKey);
        Map<String,Object> params = Maps.newHashMapWithExpectedSize(2);
        params.put("action",action);
        params.put("returnData",returnData);
        designer.setData(params);
    }

    /**
     * 通知设计器
     * @param designerKey 名称
     * @param data 事件数据
     */
    private void notifyDesigner(String designerKey,Map<String,Object> data){
        // Sends the caller's map unchanged, so messages can carry extra keys such as "isRun" or
        // "running".
        CustomControl designer = this.getControl(designerKey);
        designer.setData(data);
    }

    /**
     * 清理设计器中的数据
     */
    private void clearDesigner(String designerKey){
        CustomControl designer = this.getControl(designerKey);
        // Sends null as the control's data.
        designer.setData(null);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ProgressBar progressBar = (ProgressBar)progressEvent.getSource();
        String key = progressBar.getKey();
        if(StringUtils.equals(PROGRESS_COMPUTE,key)) {
            String resId = this.getModel().getValue(BIZMODEL + "_id").toString();
            // Each tick of the compute bar asks the service for the latest status and progress of
            // this model.
            Map<String, Object> statusObj = (Map) DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService", "queryLatestStatus", new Object[]{resId});
            int progress = (Integer) statusObj.get("progress");
            String cacheProgressStr = this.getPageCache().get(CACHE_PROGRESS);
            if(StringUtils.isNotBlank(cacheProgressStr)){
                int cacheProgress = Integer.parseInt(cacheProgressStr);
                int newProgress = cacheProgress + 10;
                // When a previous value is cached, progress moves at least 10 points per tick and
                // stays below 100 until completion; for example, cached 40 with service 35 gives
                // 50, service 60 gives 60, and cached 95 gives 90. Without a cached value, the
                // service value is used as is.
                progress = progress > cacheProgress ? progress : newProgress >= 100 ? 90 : newProgress;
            }
            Label label = this.getControl(PROGRESS);
            // Status letters: E not started, A started, B computing, C finished, D failed, F not
            // registered; every status except A and B stops the bar.
            switch (statusObj.get("status").toString()) {
                case "E": {
                    progressBar.stop();
                    label.setText(ResManager.loadKDString("模型未启动","VeidooSceneEditPlugin_20",
                            "mmc-phm-formplugin", new Object[0]));
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("模型未启动，请联系管理员查看","VeidooSceneEditPlugin_21",
                                    "mmc-phm-formplugin", new Object[0]));
                    break;
                }
                case "A": {
                    label.setText(ResManager.loadKDString("模型开始运行","VeidooSceneEditPlugin_15",
                            "mmc-phm-formplugin", new Object[0]));
                    break;
                }
                case "B": {
                    label.setText(ResManager.loadKDString("模型计算中(","VeidooSceneEditPlugin_16",
                            "mmc-phm-formplugin", new Object[0]) + progress + "%)");
                    progressEvent.setProgress(progress);
                    break;
                }
                case "C": {
                    progressEvent.setProgress(100);
                    progressBar.stop();
                    label.setText(ResManager.loadKDString("模型运行完成","VeidooSceneEditPlugin_17",
                            "mmc-phm-formplugin", new Object[0]));
                    // On completion, the service is asked to create a snapshot, and show waits for
                    // it to be ready before displaying its data.
                    String snapshotKey = (String)DispatchServiceHelper
                            .invokeBizService("mmc", "phm", "ICalcRuntimeService", "start2CreateSnapshot", new Object[]{resId, null});
                    this.show(snapshotKey);
                    break;
                }
                case "D": {
                    progressBar.stop();
                    label.setText(ResManager.loadKDString("模型运行出错","VeidooSceneEditPlugin_18",
                            "mmc-phm-formplugin", new Object[0]));
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("模型计算出错，请联系管理员查看","VeidooSceneEditPlugin_19",
                                    "mmc-phm-formplugin", new Object[0]));
                    break;
                }

                case "F": {
                    progressBar.stop();
                    label.setText(ResManager.loadKDString("模型未注册","VeidooSceneEditPlugin_22",
                            "mmc-phm-formplugin", new Object[0]));
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("模型未注册，请联系管理员查看","VeidooSceneEditPlugin_23",
                                    "mmc-phm-formplugin", new Object[0]));
                    break;
                }
                default:{
                    label.setText(ResManager.loadKDString("模型状态未知错误","VeidooSceneEditPlugin_24",
                            "mmc-phm-formplugin", new Object[0]));
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("模型状态未知错误，运算停止","VeidooSceneEditPlugin_25",
                                    "mmc-phm-formplugin", new Object[0]));
                    progressBar.stop();
                }
            }
        }else{
            // 定时刷新进度条事件
            String timedCountStr = this.getPageCache().get(CACHE_TIMED_COUNT);
            // Counts ticks of the refresh bar in the page cache, starting at 1.
            int timeCount = StringUtils.isBlank(timedCountStr) ? 1 : Integer.parseInt(timedCountStr) + 1;
            // On the fifth tick the model is recalculated; ticks 1 to 4 only store the count.
            if(timeCount == 5){
                // 计数到达5次时重新计算
                Object bizModelId = this.getModel().getValue(BIZMODEL + "_id");
                DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId,"phm_bizmodel");
                if(Objects.isNull(bizModel)){
                    // A missing model returns before the count is reset, so it stays at 4 and the
                    // next tick tries again.
                    return;
                }
                // Marks the rerun as timed so the next show does not restart the refresh bar,
                // clears the count, starts the calculation and re-renders the seats from the model
                // rows.
                this.getPageCache().put(CACHE_ISTIMEDREFRESH,"true");
                this.getPageCache().remove(CACHE_TIMED_COUNT);
                this.run(bizModel);
                this.initSeatDesigner();
            }else{
                this.getPageCache().put(CACHE_TIMED_COUNT,String.valueOf(timeCount));
            }
        }
    }

    /**
     * 是否为运行状态模式
     */
    private boolean isRun(){
        // Running mode comes from the "running" custom parameter of this form's own show
        // parameter; an absent value means design mode.
        Object runningParam = this.getView().getFormShowParameter().getCustomParam("running");
        boolean running = Objects.nonNull(runningParam) && (Boolean)runningParam;
        return running;
    }

}
