package kd.mmc.phm.formplugin.bizmodel;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.mmc.phm.common.adaptor.ExcelAdaptor;
import kd.mmc.phm.common.bizmodel.ComponentType;
import kd.mmc.phm.common.bizmodel.DataModel;
import kd.mmc.phm.common.bizmodel.DetailStyle;
import kd.mmc.phm.common.bizmodel.DetailTable;
import kd.mmc.phm.common.info.ComponentInfo;
import kd.mmc.phm.common.util.ComponentUtil;
import kd.mmc.phm.common.util.DesignerUtils;
import kd.mmc.phm.common.util.ShowFormUtils;
import kd.mmc.phm.common.util.TableUtils;

public class EngdesignRunPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final String DETAIL_ENTRYGRID = "phm_detail_entrygrid";
    public static final String TOOLBARAP = "toolbarap";
    public static final String PROPERTY_PANEL = "property_panel";
    public static final String CALCULALPROGRESS = "calculalprogress";
    public static final String SHOTPROGRESS = "shotprogress";
    public static final String CALCULALABELAP = "calculalabelap";
    public static final String SHOTLABEL = "shotlabel";
    public static final String SHOWPROGRESS = "showprogress";


    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(TOOLBARAP);
        this.addClickListeners(PROPERTY_PANEL);
        ProgressBar valueProgress = this.getView().getControl(CALCULALPROGRESS);
        valueProgress.addProgressListener(this);
        ProgressBar shotProgress = this.getView().getControl(SHOTPROGRESS);
        shotProgress.addProgressListener(this);
        ProgressBar showProgress = this.getView().getControl(SHOWPROGRESS);
        showProgress.addProgressListener(this);

        Label control = this.getView().getControl(CALCULALABELAP);
        control.addItemClickListener(this);
        control.addClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setEnable(Boolean.FALSE, "btn_save");
        this.getView().setEnable(Boolean.FALSE, "btn_unsave");
        this.getView().setEnable(Boolean.TRUE, "btn_run");
        this.getView().setEnable(Boolean.FALSE, "btn_cancelrun");
        this.getView().setVisible(Boolean.FALSE, PROPERTY_PANEL);

        queryShotStatus();
    }

    private void queryShotStatus() {
        DynamicObject bizModel = getBizModel();
        if (bizModel == null) {
            return;
        }
        Object bizmodelid = bizModel.getPkValue();
        String resId = bizmodelid.toString();
        Date modifytime = bizModel.getDate("modifytime");
        DynamicObject calclog = QueryServiceHelper.queryOne("phm_bizmodel_calclog", "start_time", new QFilter[]{new QFilter("bizmodel", "=", bizmodelid)});
        if (calclog == null) {
            return;
        }
        Date startTime = calclog.getDate("start_time");
        if (modifytime.after(startTime)) {
            return;
        }
        HashMap<String, Serializable> all = (HashMap<String, Serializable>)DispatchServiceHelper.invokeBizService("mmc", "phm",
                "ICalcRuntimeService", "getLatestSnapshotByUser", new Object[]{resId});
        if (all != null) {
            ProgressBar showProgress = this.getView().getControl(SHOWPROGRESS);
            showProgress.setPercent(0);
            showProgress.start();
            this.getView().setEnable(Boolean.FALSE, "btn_save");
            this.getView().setEnable(Boolean.FALSE, "btn_unsave");
            this.getView().setEnable(Boolean.FALSE, "btn_run");
            this.getView().setEnable(Boolean.TRUE, "btn_cancelrun");
        }else{
            Object o = DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService", "queryLatestStatus", new Object[]{resId});
            if (o instanceof Map) {
                Map<String, Object> ret = (HashMap<String, Object>) o;
                String status = ret.get("status").toString();
                switch (status){
                    case "A":
                    case "B":
                    case "C":
                    case "D":
                        startCalculaProgress();
                        break;
                    default:
                        break;
                }
            }

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getOperationKey();
        switch (operationKey) {
            case "save":
                this.doSave();
                return;
            case "unsave":
                this.doUnSave();
                return;
            case "run":
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("run", this);
                this.getView()
                        .showConfirm(ResManager.loadKDString("计算时间可能较长，是否继续？", "EngdesignRunPlugin_0", "mmc-phm-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, confirmCallBackListener);
                return;
            case "cancelrun":
                ProgressBar calculalProgress = this.getView().getControl(CALCULALPROGRESS);
                calculalProgress.setPercent(0);
                calculalProgress.stop();
                ProgressBar shotplProgress = this.getView().getControl(SHOTPROGRESS);
                shotplProgress.setPercent(0);
                shotplProgress.stop();
                ProgressBar showplProgress = this.getView().getControl(SHOWPROGRESS);
                showplProgress.setPercent(0);
                showplProgress.stop();

                Object bizModelId = this.getView().getFormShowParameter().getCustomParam("bizModelId");
                String resId = bizModelId.toString();
                Map<String,Serializable> params = new HashMap<>();
                DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService", "stopCalc", new Object[]{resId, params});
                this.getView().setEnable(Boolean.TRUE, "btn_run");
                this.getView().setEnable(Boolean.FALSE, "btn_cancelrun");
                Label control = this.getControl(CALCULALABELAP);
                control.setText(ResManager.loadKDString("计算进度", "EngdesignRunPlugin_1", "mmc-phm-formplugin", new Object[0]));
                return;
            default:
                return;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // 确定执行 取消不执行
        if (StringUtils.equals("run", event.getCallBackId()) && StringUtils.equals("Yes",
                event.getResultValue())) {
            this.doRun();
            this.getView().setEnable(Boolean.FALSE, "btn_run");
            this.getView().setEnable(Boolean.TRUE, "btn_cancelrun");
        }else if (StringUtils.equals("doUnSave", event.getCallBackId()) && StringUtils.equals("Yes",
                event.getResultValue())) {
            DynamicObject bizModel = getBizModel();
            if (bizModel == null) {
                return;
            }
            Object pkValue = bizModel.getPkValue();
            String resId = pkValue.toString();
            DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService",
                    "cancelModelSnapshot", new Object[]{resId, RequestContext.get().getUserId()});
            this.getView().setEnable(Boolean.TRUE, "btn_save");
            this.getView().setEnable(Boolean.FALSE, "btn_unsave");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String controlKey = control.getKey();
        if (StringUtils.equals(CALCULALABELAP, controlKey)) {
            Object bizModelId = this.getView().getFormShowParameter().getCustomParam("bizModelId");
            DynamicObject dynamicObject = QueryServiceHelper
                    .queryOne("phm_bizmodel_calclog", "id", new QFilter[]{new QFilter("bizmodel", "=", bizModelId)});
            if (dynamicObject != null) {
                BillShowParameter formShowParameter = new BillShowParameter();
                formShowParameter.setFormId("phm_bizmodel_calclog");
                formShowParameter.setPkId(dynamicObject.get("id"));
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss styleCss = new StyleCss();
                styleCss.setHeight("600");
                styleCss.setWidth("800");
                formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                this.getView().showForm(formShowParameter);
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("暂无日志", "EngdesignRunPlugin_2", "mmc-phm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {

        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();

        switch (eventName) {
            case "initData":
                this.init();
                break;
            case "ClearControlData":
                setCustomControlData(null);
                break;
            case "hidePropertyPanel":
                getView().setVisible(Boolean.FALSE, PROPERTY_PANEL);
                break;
            case "selectCell":
                Map<String, Object> selectParams = SerializationUtils.fromJsonString(eventArgs, HashMap.class);
                String key = (String)selectParams.get("cellId");
                String formId = (String)selectParams.get("componentType");
                if (StringUtils.equals(ComponentType.EIGENVALUE.getValue(), formId)) {
                    DataModel dataModel = getDataModel();
                    Object eigenvalue = dataModel.getEigenvalue(key);
                    if (eigenvalue instanceof Map) {
                        Map<String, Object> customParmas = new HashMap(2);
                        customParmas.put("eigenValue", eigenvalue);
                        FormShowParameter formShowParameter =
                                ShowFormUtils.assembleShowFormParam("phm_eigentable", customParmas, null, ShowType.InContainer);
                        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        formShowParameter.setShowTitle(false);
                        this.getView().showForm(formShowParameter);
                    }
                } else {
                    getView().setVisible(Boolean.FALSE, PROPERTY_PANEL);
                }
                break;
            case "showFilterForm":
                Map<String, Object> params = SerializationUtils.fromJsonString(eventArgs, HashMap.class);
                FormShowParameter formShowParameter = ShowFormUtils.assembleShowFormParam("phm_filter_form", params, new CloseCallBack(this, "filterValue"),
                        ShowType.Modal);
                formShowParameter.setCaption(ResManager.loadKDString("输入", "EngdesignRunPlugin_3", "mmc-phm-formplugin", new Object[0]));
                getView().showForm(formShowParameter);
                break;
            case "showDetail":
                this.showDetail(eventArgs);
                break;
            case "getElementGroup":
                Map<String, Object> elementParams = new HashMap(3);
                elementParams.put("Action", "initElementGroup");
                elementParams.put("returnData", new ArrayList());
                elementParams.put("isRun", Boolean.TRUE);
                setCustomControlData(elementParams);
                break;
            case "pageTurning":
                this.pageTurning(eventArgs);
                break;
            case "drilling":
                this.drilling(eventArgs);
                break;
            case "exportExcel":
                DataModel dataModel = getDataModel();
                Map<String, Object> exportParams = SerializationUtils.fromJsonString(eventArgs, HashMap.class);
                String detailId = (String)exportParams.get("cellId");
                boolean isDrilling = (boolean)exportParams.get("drilling");
                if (isDrilling) {
                    detailId = "drilling-" + detailId;
                }
                DetailTable detailTable = dataModel.getDetailTable(detailId);
                if (Objects.nonNull(detailTable)) {
                    ExcelAdaptor excelAdaptor = new ExcelAdaptor(detailTable);
                    String fileName = ResManager.loadKDString("明细", "EngdesignRunPlugin_4", "mmc-phm-formplugin", new Object[0]);
                    if (isDrilling) {
                        fileName = ResManager.loadKDString("钻取明细", "EngdesignRunPlugin_5", "mmc-phm-formplugin", new Object[0]);
                    }
                    String excelFileTempUrl = excelAdaptor.getExcelFileTempUrl(fileName);
                    this.getView().download(excelFileTempUrl);
                }
                break;
            case "eigen_detail":
                Map<String, String> selectParams_eigen = SerializationUtils.fromJsonString(eventArgs, HashMap.class);
                String _id = selectParams_eigen.get("id");
                String _formId = selectParams_eigen.get("componentType");
                if (StringUtils.equals("phm_eigen_component", _formId)) {
                    String _detailId = "";
                    long bizModelId = (long)this.getView().getFormShowParameter().getCustomParam("bizModelId");
                    Map<String, ComponentInfo> _componentInfoMap = DesignerUtils.wrapperComponentInfo(bizModelId);
                    Map<String, ComponentInfo> newComponentInfoMap =
                            _componentInfoMap.entrySet().stream().filter(entry -> (((ComponentInfo)entry.getValue()).getComponentType() == ComponentType.DETAIL)
                                    && StringUtils.equals(((ComponentInfo)entry.getValue()).getProperties().get("eigencomponent") == null ? ""
                                            : ((ComponentInfo)entry.getValue()).getProperties().get("eigencomponent").toString(), _id))
                                    .collect(Collectors.toMap(k -> k.getKey(), v -> v.getValue()));
                    if (!newComponentInfoMap.isEmpty()) {
                        Set<String> detailKeys = newComponentInfoMap.keySet();
                        for (String detailKey : detailKeys) {
                            _detailId = detailKey;
                        }
                    }
                    if (StringUtils.isNotEmpty(_detailId)) {
                        Map<String, Object> _params = new HashMap(2);
                        _params.put("Action", "eigen_detail");
                        _params.put("detailid", _detailId);
                        this.setCustomControlData(_params);
                    }

                }
                break;
            default:
                break;
        }
    }

    private void drilling(String eventArgs) {
        Map<String, Object> drillingParams = SerializationUtils.fromJsonString(eventArgs, HashMap.class);
        String id = (String)drillingParams.get("id");
        String field = (String)drillingParams.get("field");
        String value = (String)drillingParams.get("value");
        Map<String, Serializable> cacheFilters = this.getFilterParams();
        String resultId = "drilling-" + id;
        String drillingIdFilterId = "drilling-" + id + "\u0000" + field.toUpperCase();
        cacheFilters.put(drillingIdFilterId, value);
        this.getPageCache().put("filter", SerializationUtils.toJsonString(cacheFilters));
        Map<String, Serializable> filterParams = new HashMap(16);
        filterParams.putAll(cacheFilters);
        Object bizModelId = this.getView().getFormShowParameter().getCustomParam("bizModelId");

        Object result = this.filter(filterParams, bizModelId.toString());

        if (result instanceof Map) {
            Map<String, Serializable> datas = (Map)result;
            // 组装钻取明细数据
            String bizModelPageId = this.getView().getFormShowParameter().getParentPageId();
            ComponentInfo componentInfo = ComponentUtil.getComponentInfo(bizModelPageId, id);
            DetailTable detailTable = this.wrapperDetailTable(datas.get(resultId), componentInfo, true);

            // 存入datamodle对象中
            DataModel dataModel = this.getDataModel();
            Map<String, DetailTable> details = dataModel.getDetails();
            DetailTable parent = details.get(id);
            detailTable.setParent(parent);
            details.put(resultId, detailTable);
            this.getPageCache().put("dataModel", SerializationUtils.toJsonString(dataModel));

            Map<String, Object> params = Maps.newHashMapWithExpectedSize(2);
            params.put("Action", "showDrillingDetail");
            params.put("detail", detailTable);
            this.setCustomControlData(params);
        }
    }

    private void showDetail(String eventArgs) {
        Map<String, Object> showDetailParams = SerializationUtils.fromJsonString(eventArgs, HashMap.class);
        long bizModelId = (long)this.getView().getFormShowParameter().getCustomParam("bizModelId");
        List<ComponentInfo> componentInfos =
                ComponentUtil.getDetailFromEigenvalueByBizId(bizModelId, (String)showDetailParams.get("eigenId"));
        if (componentInfos.isEmpty()) {
            return;
        }
        String componentId = componentInfos.get(0).getComponentId();
        boolean isShow = (boolean)showDetailParams.get("isShow");
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(3);
        params.put("Action", "setDetailVisible");
        params.put("visible", isShow);
        params.put("id", componentId);
        setCustomControlData(params);
    }

    private void pageTurning(String eventArgs) {
        Map<String, Object> pageParams = SerializationUtils.fromJsonString(eventArgs, HashMap.class);
        String detailId = (String)pageParams.get("id");
        int targetPage = ((Integer)pageParams.get("targetPage")).intValue();
        int pageSize = ((Integer)pageParams.get("pageSize")).intValue();
        DataModel dataModel = this.getDataModel();
        DetailTable detailTable = dataModel.getDetailTable(detailId);
        detailTable.setCurrentPage(targetPage);
        detailTable.setPageSize(pageSize);
        detailTable.paging();

        Map<String, Object> params = Maps.newHashMapWithExpectedSize(2);
        params.put("Action", "changeDetailPage");
        params.put("detail", detailTable);
        this.setCustomControlData(params);
    }

    private void init() {
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(4);
        params.put("Action", "init");
        params.put("running", Boolean.TRUE);
        DynamicObject bizModel = this.getBizModel();
        if (null != bizModel) {
            String background = bizModel.getString("background");
            String number = bizModel.getString("number");
            String name = bizModel.getString("name");
            params.put("name", name);
            params.put("number", number);
            params.put("backgroundcolor", background);
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object xml = formShowParameter.getCustomParam("xml");
        if (Objects.isNull(xml)) {
            return;
        }
        params.put("xml", xml.toString());
        long bizModelId = (long)this.getView().getFormShowParameter().getCustomParam("bizModelId");
        List<ComponentInfo> details = ComponentUtil.getAllComponentInfoByType(bizModelId, ComponentType.DETAIL);
        List<DetailTable> detailTables = details.stream().map(detail -> DesignerUtils.wrapperDetailTable(detail, true)).collect(Collectors.toList());
        params.put("details", detailTables);
        this.setCustomControlData(params);
    }

    private void setCustomControlData(Map<String, Object> data) {
        CustomControl customControl = this.getControl("customcontrolap");
        customControl.setData(data);
    }

    /**
     * 对比数据
     */
    private void filterData(Map<String, Object> params) {
        IFormView view = this.getView();
        Object bizModelId = view.getFormShowParameter().getCustomParam("bizModelId");
        String componentId = (String)params.get("componentId");
        String value = (String)params.get("value");
        if (StringUtils.isBlank(value)) {
            value = null;
        }
        String bizModelPageId = this.getView().getFormShowParameter().getParentPageId();
        String compareData = null;
        if (DesignerUtils.exists(bizModelId)) {
            try (DataSet dataSet = DesignerUtils.queryComponent(bizModelId, componentId)) {
                if (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Map<String, Object> properties = (Map<String, Object>)SerializationUtils.fromJsonString(row.getString("data_tag"), HashMap.class);
                    compareData = (String)properties.get("comparison_data_tag");
                }
            }
        } else {
            QFilter[] filters = new QFilter("bizmodelid", "=", bizModelId).and(new QFilter("componentid", "=", componentId)).toArray();
            DynamicObject queryInfo = QueryServiceHelper.queryOne("phm_bizmodel_query", "comparison_data_tag", filters);
            if (Objects.nonNull(queryInfo)) {
                compareData = queryInfo.getString("comparison_data_tag");
            }
        }
        if (StringUtils.isBlank(compareData)) {
            view.showTipNotification(ResManager.loadKDString("没有配置对比字段信息", "EngdesignRunPlugin_6", "mmc-phm-formplugin", new Object[0]));
            return;
        }

        // 创建运算快照
        Map<String, Serializable> filterParams = new HashMap(16);
        Map<String, Serializable> cacheFilters = this.getFilterParams();
        cacheFilters.put(componentId, value);
        filterParams.putAll(cacheFilters);
        this.getPageCache().put("filter", SerializationUtils.toJsonString(cacheFilters));

        Object resData = this.filter(filterParams, bizModelId.toString());
        if (resData instanceof Map) {
            DataModel dataModel = this.getDataModel();
            Map<String, Serializable> datas = (Map<String, Serializable>)resData;
            Map<String, ComponentInfo> componentInfoMap = ComponentUtil.getComponentInfoMap(bizModelPageId);
            Map<String, String> compareDataMap = (Map<String, String>)SerializationUtils.fromJsonString(compareData, HashMap.class);
            Map<String, DetailTable> detailTableMap = new HashMap(16);
            Map<String, Serializable> eigenvalueMap = new HashMap(16);
            for (Map.Entry<String, String> entry : compareDataMap.entrySet()) {
                String key = entry.getKey();
                // 明细
                if (StringUtils.startsWith(key, "detail")) {
                    Serializable data = (Serializable)datas.get(key);
                    ComponentInfo componentInfo = componentInfoMap.get(key);
                    DetailTable detailTable = this.wrapperDetailTable(data, componentInfo, false);
                    detailTableMap.put(key, detailTable);
                    // 钻取明细
                } else if (StringUtils.startsWith(key, "drilling")) {
                    if (dataModel.existDetail(key)) {
                        Serializable data = (Serializable)datas.get(key);
                        String detailKey = key.substring("drilling-".length());
                        ComponentInfo componentInfo = componentInfoMap.get(detailKey);
                        DetailTable detailTable = this.wrapperDetailTable(data, componentInfo, true);
                        DetailTable parent = this.wrapperDetailTable(datas.get(detailKey), componentInfo, false);
                        detailTable.setParent(parent);
                        detailTableMap.put(key, detailTable);
                    }
                    // 特征值
                } else if (StringUtils.contains(key, "param")) {
                    key = key.split("_")[0];
                    Serializable data = (Serializable)datas.get(key);
                    eigenvalueMap.put(key, data);
                }
            }

            Map<String, Object> customControlParams = Maps.newHashMapWithExpectedSize(4);
            customControlParams.put("Action", "showAll");
            List<DetailTable> detailTables = new ArrayList(detailTableMap.values());
            customControlParams.put("details", detailTables);
            Map<String, Object> handledEigenvalue = DesignerUtils.getHandledEigenvalue(eigenvalueMap, bizModelId);
            Map<String, Object> formatEigenvalue = DesignerUtils.getFormatEigenvalue(handledEigenvalue);
            formatEigenvalue.put(componentId, Objects.isNull(value) ? "" : value);
            customControlParams.put("eigenvalues", JSONObject.toJSONString(formatEigenvalue));
            setCustomControlData(customControlParams);

            // 数据缓存
            dataModel.getDetails().putAll(detailTableMap);
            dataModel.getEigenvalues().putAll(handledEigenvalue);
            this.getPageCache().put("dataModel", SerializationUtils.toJsonString(dataModel));
        }
    }

    /**
     * 创建运算快照
     */
    private Object filter(Map<String, Serializable> filterParams, String bizModelId) {
        String keyTmp = (String)DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService",
                "start2CreateSnapshot", new Object[] {bizModelId, filterParams});
        // B:快照创建中，A:开始创建，C：创建完成，D:创建出错，E:快照未启动，F:快照未注册
        // 等待快照创建完成，最多一分钟
        int maxLoop = 60;
        for (HashMap<String, Serializable> status = (HashMap)DispatchServiceHelper.invokeBizService("mmc",
                "phm", "ICalcRuntimeService", "querySnapshotStatus", new Object[] {bizModelId, keyTmp}); "B"
                    .equals(status.get("sscp")); status = (HashMap)DispatchServiceHelper.invokeBizService(
                            "mmc", "phm", "ICalcRuntimeService", "querySnapshotStatus",
                            new Object[] {bizModelId, keyTmp})) {
            if (maxLoop-- == 0) {
                throw new KDBizException(new ErrorCode("EngdesignRunPlugin-filterData",
                        ResManager.loadKDString("等待计算模型快照创建出错", "EngdesignRunPlugin_7", "mmc-phm-formplugin", new Object[0])));
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                throw new KDBizException(new ErrorCode("EngdesignRunPlugin-filterData",
                        ResManager.loadKDString("等待计算模型快照创建出错", "EngdesignRunPlugin_7", "mmc-phm-formplugin", new Object[0])),
                        new Object[] {e});
            }
        }

        return DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService",
                "queryResRuntimeDatas", new Object[] {bizModelId, keyTmp});
    }

    private Map<String, Serializable> getFilterParams() {
        String filter = this.getPageCache().get("filter");
        return StringUtils.isBlank(filter) ? new HashMap(16)
                : (Map<String, Serializable>)SerializationUtils.fromJsonString(filter, HashMap.class);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event); // 获取输入后的数据
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (StringUtils.equals("filterValue", actionId) && returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>)returnData;
            this.filterData(result);
        }
    }

    private void runComplete(boolean isInit, String skey) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object bizModelId = formShowParameter.getCustomParam("bizModelId");
        if (Objects.isNull(bizModelId)) {
            return;
        }
        String resId = bizModelId.toString();
        Object result;
        if (isInit) {
            result = DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService",
                    "getLatestSnapshotByUser", new Object[] {resId});
            this.getView().setEnable(Boolean.FALSE);
            this.getView().setEnable(Boolean.TRUE);
        } else {
            result = DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService",
                    "queryResRuntimeDatas", new Object[] {resId, skey});
        }

        if (result instanceof Map) {
            Map<String, Serializable> datas = (Map<String, Serializable>)result;
            Map<String, Object> params = Maps.newHashMapWithExpectedSize(3);
            params.put("Action", "showAll");
            List<DetailTable> detailTables = this.getDetailTable(datas);
            params.put("details", detailTables);
            Map<String, DetailTable> details = detailTables.stream()
                    .collect(Collectors.toMap(DetailTable::getId, detailTable -> detailTable));

            Map<String, Object> handledEigenvalue = DesignerUtils.getHandledEigenvalue(datas, bizModelId);
            Map<String, Object> formatEigenvalue = DesignerUtils.getFormatEigenvalue(handledEigenvalue);
            params.put("eigenvalues", JSONObject.toJSONString(formatEigenvalue));

            this.setCustomControlData(params);

            DataModel dataModel = new DataModel();
            dataModel.setDetails(details);
            dataModel.setEigenvalues(handledEigenvalue);
            this.getPageCache().put("dataModel", SerializationUtils.toJsonString(dataModel));

        }
    }

    private List<DetailTable> getDetailTable(Map<String, Serializable> datas) {
        long bizModelId = (long)this.getView().getFormShowParameter().getCustomParam("bizModelId");
        Map<String, ComponentInfo> componentInfoMap = DesignerUtils.wrapperComponentInfo(bizModelId);
        return datas.entrySet().stream().filter(entry -> StringUtils.startsWith(entry.getKey(), "detail")).map(entry -> {
            ComponentInfo componentInfo = componentInfoMap.get(entry.getKey());
            DetailTable detailTable = this.wrapperDetailTable(entry.getValue(), componentInfo, false);
            return detailTable;
        }).collect(Collectors.toList());
    }

    /**
     * 组装明细
     */
    private DetailTable wrapperDetailTable(Serializable value, ComponentInfo componentInfo, boolean isDrilling) {
        Map<String, Object> properties = componentInfo.getProperties();

        Tuple<Map<String, String>, Set<String>> detailConfiguration = this.getDetailConfiguration(properties, isDrilling);
        DetailStyle detailStyle = DesignerUtils.wrapperDetailStyle(properties);

        DetailTable detailTable = TableUtils.initDetailTable(detailStyle.getPageSize(), (JSONObject)value, detailConfiguration);
        // 明细id与组件id关联
        detailTable.setId(componentInfo.getComponentId());
        detailTable.setRunning(true);
        boolean hide = (boolean)properties.get("hide_runtime");
        detailTable.setHide(hide);
        detailTable.setStyle(detailStyle);
        return detailTable;
    }

    /**
     * 获取明细字段集合，钻取明细是根据钻取列进行配置
     */
    private Tuple<Map<String, String>, Set<String>> getDetailConfiguration(Map<String, Object> properties, boolean isDrilling) {
        Map<String, String> fieldNameMap = new LinkedHashMap(16);
        Set<String> relationFields = new HashSet();
        String dataJson = (String)properties.get("field_set_data_tag");
        if (StringUtils.isNotBlank(dataJson)) {
            String entryentity = "field_entryentity";
            String nameField = "field_name";
            String aliasField = "field_alias";
            if (isDrilling) {
                entryentity = "drilling_entryentity";
                nameField = "drilling_name";
                aliasField = "drilling_alias";
            }
            Object[] fieldSets = DynamicObjectSerializeUtil.deserialize(dataJson, EntityMetadataCache.getDataEntityType("phm_field_set"));
            DynamicObject detailFieldSet = (DynamicObject)fieldSets[0];
            DynamicObjectCollection entryColls = detailFieldSet.getDynamicObjectCollection(entryentity);
            for (DynamicObject entryData : entryColls) {
                fieldNameMap.put(entryData.getString(nameField), entryData.getString(aliasField));
            }
            if (!isDrilling) {
                DynamicObjectCollection drillingEntryentity = detailFieldSet.getDynamicObjectCollection("drilling_entryentity");
                for (DynamicObject entry : drillingEntryentity) {
                    String relationField = entry.getString("drilling_relation");
                    if (StringUtils.isNotBlank(relationField)) {
                        relationFields.add(relationField);
                    }
                }
            }
        }

        return Tuple.create(fieldNameMap, relationFields);
    }

    private DataModel getDataModel() {
        String json = this.getPageCache().get("dataModel");
        return StringUtils.isBlank(json) ? new DataModel() : (DataModel)SerializationUtils.fromJsonString(json, DataModel.class);
    }

    private void doRun() {
        DynamicObject bizModel = getBizModel();
        if (bizModel == null) {
            return;
        }

        Object bizModelId = bizModel.getPkValue();
        String resId = bizModelId.toString();

        HashMap<String, Serializable> all = (HashMap<String, Serializable>)DispatchServiceHelper.invokeBizService("mmc", "phm",
                "ICalcRuntimeService", "getLatestSnapshotByUser", new Object[]{resId});
        if (all != null) {
            DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService",
                    "cancelModelSnapshot", new Object[]{resId, RequestContext.get().getUserId()});
        }

        cheakRunData();
        DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService", "startCalc", new Object[]{bizModel});
        startCalculaProgress();
    }

    private void startCalculaProgress() {
        ProgressBar calculalProgress = this.getView().getControl(CALCULALPROGRESS);
        calculalProgress.setPercent(0);
        ProgressBar shotplProgress = this.getView().getControl(SHOTPROGRESS);
        shotplProgress.setPercent(0);
        ProgressBar showplProgress = this.getView().getControl(SHOWPROGRESS);
        showplProgress.setPercent(0);
        calculalProgress.start();
    }

    private void showProgress(DynamicObject bizmodel) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("phm_progress");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.EDIT);
        Map<String, Object> params = new HashMap<>();
        params.put("bizmodelid", bizmodel.getPkValue());
        formShowParameter.setCustomParams(params);
        formShowParameter.setCloseCallBack(new CloseCallBack(EngdesignRunPlugin.class.getName(), "progressClose"));
        this.getView().showForm(formShowParameter);
    }

    private void doUnSave() {
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("doUnSave", this);
        this.getView()
                .showConfirm(ResManager.loadKDString("取消保存会删除快照记录，是否继续？", "EngdesignRunPlugin_8", "mmc-phm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, confirmCallBackListener);
    }

    private void doSave() {
        //保存快照结果
        DynamicObject bizModel = getBizModel();
        if (bizModel != null) {
            Object pkValue = bizModel.getPkValue();
            String resId = pkValue.toString();
            DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService",
                    "saveModelSnapshot", new Object[]{resId, RequestContext.get().getUserId(), null});
        }

        this.getView().setEnable(Boolean.FALSE, "btn_save");
        this.getView().setEnable(Boolean.TRUE, "btn_unsave");
        this.getView().showSuccessNotification(ResManager.loadKDString("保存快照成功。", "EngdesignRunPlugin_9", "mmc-phm-formplugin", new Object[0]));
    }

    private void cheakRunData() {
    }

    private DynamicObject getBizModel() {
        Object bizModelId = this.getView().getFormShowParameter().getCustomParam("bizModelId");
        if (bizModelId != null) {
            DynamicObject bizmodel = BusinessDataServiceHelper.loadSingle(bizModelId, "phm_bizmodel");
            return bizmodel;
        }
        return null;
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Object source = progressEvent.getSource();
        if (!(source instanceof ProgressBar)) {
            return;
        }
        ProgressBar bar = (ProgressBar)source;
        String key = bar.getKey();
        switch (key){
            case CALCULALPROGRESS:
                calculaProgress(progressEvent, bar);
                break;
            case SHOTPROGRESS:
                shotProgress(progressEvent, bar);
                break;
            case SHOWPROGRESS:
                runComplete(true, null);
                progressEvent.setProgress(100);
                bar.stop();
                this.getView().setEnable(Boolean.FALSE, "btn_save");
                this.getView().setEnable(Boolean.TRUE, "btn_unsave");
                this.getView().setEnable(Boolean.TRUE, "btn_run");
                this.getView().setEnable(Boolean.FALSE, "btn_cancelrun");
                break;
            default:
                break;
        }
    }

    private void calculaProgress(ProgressEvent progressEvent, ProgressBar bar) {
        Object bizModelId = this.getView().getFormShowParameter().getCustomParam("bizModelId");
        this.getView().setEnable(Boolean.FALSE, "btn_save");
        this.getView().setEnable(Boolean.FALSE, "btn_unsave");
        this.getView().setEnable(Boolean.FALSE, "btn_run");
        this.getView().setEnable(Boolean.TRUE, "btn_cancelrun");
        if (bizModelId == null) {
            bar.stop();
            this.getView().showErrorNotification(ResManager.loadKDString("业务模型ID为空,运算停止", "EngdesignRunPlugin_10", "mmc-phm-formplugin", new Object[0]));
            this.getView().setEnable(Boolean.FALSE, "btn_save");
            this.getView().setEnable(Boolean.FALSE, "btn_unsave");
            this.getView().setEnable(Boolean.TRUE, "btn_run");
            this.getView().setEnable(Boolean.FALSE, "btn_cancelrun");
            return;
        }
        String resId = bizModelId.toString();
        if (StringUtils.isEmpty(resId)) {
            bar.stop();
            this.getView().showErrorNotification(ResManager.loadKDString("业务模型ID为空,运算停止", "EngdesignRunPlugin_10", "mmc-phm-formplugin", new Object[0]));
            this.getView().setEnable(Boolean.FALSE, "btn_save");
            this.getView().setEnable(Boolean.FALSE, "btn_unsave");
            this.getView().setEnable(Boolean.TRUE, "btn_run");
            this.getView().setEnable(Boolean.FALSE, "btn_cancelrun");
            return;
        }

        Object o = DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService", "queryLatestStatus", new Object[]{resId});
        if (o instanceof Map) {
            Map<String, Object> ret = (HashMap<String, Object>) o;
            String status = ret.get("status").toString();


            String cacheProgressStr = this.getPageCache().get(CALCULALPROGRESS);
            Integer progress = (Integer) ret.get("progress");
            int newProgress = 0;
            if (StringUtils.isEmpty(cacheProgressStr)) {
                newProgress = progress;
            }else{
                int cacheProgress = Integer.parseInt(cacheProgressStr);
                if (progress > cacheProgress) {
                    newProgress = progress;
                }else{
                    newProgress = cacheProgress + 10;
                }
            }
            if (newProgress >= 100) {
                newProgress = 90;
            }
            this.getPageCache().put(CALCULALPROGRESS, String.valueOf(newProgress));
            progressEvent.setProgress(newProgress);
            Label label = this.getControl(CALCULALABELAP);
            switch (status){
                case "A":
                    label.setText(ResManager.loadKDString("模型开始运行", "EngdesignRunPlugin_11", "mmc-phm-formplugin", new Object[0]));
                    break;
                case "B":
                    label.setText(ResManager.loadKDString("模型计算中(", "EngdesignRunPlugin_12", "mmc-phm-formplugin", new Object[0]) + newProgress + "%)");
                    this.getView().setEnable(Boolean.FALSE, "btn_save");
                    this.getView().setEnable(Boolean.FALSE, "btn_unsave");
                    this.getView().setEnable(Boolean.FALSE, "btn_run");
                    this.getView().setEnable(Boolean.TRUE, "btn_cancelrun");

                    break;
                case "C":
                    progressEvent.setProgress(100);
                    bar.stop();
                    label.setText(ResManager.loadKDString("模型运行完成", "EngdesignRunPlugin_13", "mmc-phm-formplugin", new Object[0]));

                    String returnKey = (String) DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService", "start2CreateSnapshot", new Object[]{resId, null});
                    this.getPageCache().put("returnKey", returnKey);
                    ProgressBar shotplProgress = this.getView().getControl(SHOTPROGRESS);
                    shotplProgress.start();
                    this.getView().setEnable(Boolean.FALSE, "btn_save");
                    this.getView().setEnable(Boolean.FALSE, "btn_unsave");
                    this.getView().setEnable(Boolean.TRUE, "btn_run");
                    this.getView().setEnable(Boolean.FALSE, "btn_cancelrun");




                    break;
                case "D":
                    bar.stop();
                    label.setText(ResManager.loadKDString("模型运行出错", "EngdesignRunPlugin_14", "mmc-phm-formplugin", new Object[0]));
                    this.getView().showErrorNotification(ResManager.loadKDString("模型出错，运算停止", "EngdesignRunPlugin_15", "mmc-phm-formplugin", new Object[0]));
                    this.getView().setEnable(Boolean.FALSE, "btn_save");
                    this.getView().setEnable(Boolean.FALSE, "btn_unsave");
                    this.getView().setEnable(Boolean.TRUE, "btn_run");
                    this.getView().setEnable(Boolean.FALSE, "btn_cancelrun");
                    break;
                case "E":
                case "F":
                    break;
                default:
                    bar.stop();
                    label.setText(ResManager.loadKDString("模型状态未知错误", "EngdesignRunPlugin_16", "mmc-phm-formplugin", new Object[0]));
                    this.getView().showErrorNotification(ResManager.loadKDString("模型状态未知错误，运算停止", "EngdesignRunPlugin_17", "mmc-phm-formplugin", new Object[0]));
                    this.getView().setEnable(Boolean.FALSE, "btn_save");
                    this.getView().setEnable(Boolean.FALSE, "btn_unsave");
                    this.getView().setEnable(Boolean.TRUE, "btn_run");
                    this.getView().setEnable(Boolean.FALSE, "btn_cancelrun");
                    break;
            }
        }
    }

    private void shotProgress(ProgressEvent progressEvent, ProgressBar bar) {
        Object bizModelId = this.getView().getFormShowParameter().getCustomParam("bizModelId");
        if (bizModelId == null) {
            bar.stop();
            this.getView().showErrorNotification(ResManager.loadKDString("业务模型ID为空,快照停止", "EngdesignRunPlugin_18", "mmc-phm-formplugin", new Object[0]));
            this.getView().setEnable(Boolean.FALSE, "btn_save");
            this.getView().setEnable(Boolean.FALSE, "btn_unsave");
            this.getView().setEnable(Boolean.TRUE, "btn_run");
            this.getView().setEnable(Boolean.FALSE, "btn_cancelrun");
            return;
        }
        String resId = bizModelId.toString();
        if (StringUtils.isEmpty(resId)) {
            bar.stop();
            this.getView().showErrorNotification(ResManager.loadKDString("业务模型ID为空,快照停止", "EngdesignRunPlugin_18", "mmc-phm-formplugin", new Object[0]));
            this.getView().setEnable(Boolean.FALSE, "btn_save");
            this.getView().setEnable(Boolean.FALSE, "btn_unsave");
            this.getView().setEnable(Boolean.TRUE, "btn_run");
            this.getView().setEnable(Boolean.FALSE, "btn_cancelrun");
            return;
        }

        String shotProgressStr = this.getPageCache().get(SHOTPROGRESS);
        int newProgress = 0;
        if (StringUtils.isEmpty(shotProgressStr)) {
            newProgress = 10;
        }else{
            int shotProgress = Integer.parseInt(shotProgressStr);
            newProgress = shotProgress + 10;
        }
        if (newProgress >= 100) {
            newProgress = 90;
        }
        progressEvent.setProgress(newProgress);
        String returnKey = this.getPageCache().get("returnKey");
        HashMap<String, Serializable> snapshotStatus = (HashMap<String, Serializable>)DispatchServiceHelper.invokeBizService("mmc", "phm",
                "ICalcRuntimeService", "querySnapshotStatus", new Object[]{resId, returnKey});
        String sscp = snapshotStatus.get("sscp") == null ? "" : snapshotStatus.get("sscp").toString();
        Label label = this.getControl(SHOTLABEL);

        switch (sscp) {
            case "A":
                label.setText(ResManager.loadKDString("快照开始创建", "EngdesignRunPlugin_19", "mmc-phm-formplugin", new Object[0]));
                break;
            case "B":
                label.setText(ResManager.loadKDString("快照创建中(", "EngdesignRunPlugin_20", "mmc-phm-formplugin", new Object[0]) + newProgress + "%)");
                this.getView().setEnable(Boolean.FALSE, "btn_save");
                this.getView().setEnable(Boolean.FALSE, "btn_unsave");
                this.getView().setEnable(Boolean.TRUE, "btn_run");
                this.getView().setEnable(Boolean.FALSE, "btn_cancelrun");
                break;
            case "C":
                progressEvent.setProgress(100);
                bar.stop();
                label.setText(ResManager.loadKDString("快照创建完成", "EngdesignRunPlugin_21", "mmc-phm-formplugin", new Object[0]));
                this.runComplete(false, returnKey);

                ProgressBar showplProgress = this.getView().getControl(SHOWPROGRESS);
                showplProgress.setPercent(100);

                this.getView().setEnable(Boolean.TRUE, "btn_save");
                this.getView().setEnable(Boolean.FALSE, "btn_unsave");
                this.getView().setEnable(Boolean.TRUE, "btn_run");
                this.getView().setEnable(Boolean.FALSE, "btn_cancelrun");
                break;
            case "D":
                bar.stop();
                this.getView().showErrorNotification(ResManager.loadKDString("快照创建出错，快照停止", "EngdesignRunPlugin_22", "mmc-phm-formplugin", new Object[0]));
                label.setText(ResManager.loadKDString("快照创建出错", "EngdesignRunPlugin_23", "mmc-phm-formplugin", new Object[0]));
                this.getView().setEnable(Boolean.FALSE, "btn_save");
                this.getView().setEnable(Boolean.FALSE, "btn_unsave");
                this.getView().setEnable(Boolean.TRUE, "btn_run");
                this.getView().setEnable(Boolean.FALSE, "btn_cancelrun");
                break;
            case "E":
                bar.stop();
                this.getView().showErrorNotification(ResManager.loadKDString("快照未启动，快照停止", "EngdesignRunPlugin_24", "mmc-phm-formplugin", new Object[0]));
                label.setText(ResManager.loadKDString("快照未启动", "EngdesignRunPlugin_25", "mmc-phm-formplugin", new Object[0]));
                this.getView().setEnable(Boolean.FALSE, "btn_save");
                this.getView().setEnable(Boolean.FALSE, "btn_unsave");
                this.getView().setEnable(Boolean.TRUE, "btn_run");
                this.getView().setEnable(Boolean.FALSE, "btn_cancelrun");
                break;
            case "F":
                bar.stop();
                this.getView().showErrorNotification(ResManager.loadKDString("快照未注册，快照停止", "EngdesignRunPlugin_26", "mmc-phm-formplugin", new Object[0]));
                label.setText(ResManager.loadKDString("快照未注册", "EngdesignRunPlugin_27", "mmc-phm-formplugin", new Object[0]));
                this.getView().setEnable(Boolean.FALSE, "btn_save");
                this.getView().setEnable(Boolean.FALSE, "btn_unsave");
                this.getView().setEnable(Boolean.TRUE, "btn_run");
                this.getView().setEnable(Boolean.FALSE, "btn_cancelrun");
                break;
            default:
                bar.stop();
                this.getView().showErrorNotification(ResManager.loadKDString("快照状态未知错误，快照停止", "EngdesignRunPlugin_28", "mmc-phm-formplugin", new Object[0]));
                label.setText(ResManager.loadKDString("快照状态未知错误", "EngdesignRunPlugin_29", "mmc-phm-formplugin", new Object[0]));
                this.getView().setEnable(Boolean.FALSE, "btn_save");
                this.getView().setEnable(Boolean.FALSE, "btn_unsave");
                this.getView().setEnable(Boolean.TRUE, "btn_run");
                this.getView().setEnable(Boolean.FALSE, "btn_cancelrun");
                break;
        }
    }

}
