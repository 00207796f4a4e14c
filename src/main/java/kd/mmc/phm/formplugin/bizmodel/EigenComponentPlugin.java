/*
 * Drives the property panel of one eigenvalue component on a designer page. The component is found
 * by the componentId custom parameter, and the page by the parent page id. Clicks on the
 * eigenvalue, vector, unit and precision controls open picker forms, each tagged with an action
 * id. closedCallBack routes each result by that id into a handler that writes model fields.
 * propertyChanged rejects duplicate numbers and names among the page's eigenvalue components,
 * clears dependent fields when source, value type or value config change, and pushes changes to
 * the query component, the drawn shape and the cached must-input list. value, value_tag and
 * storevalue_tag together hold the configured value, with precision and precinfo_tag derived from
 * it.
 */
package kd.mmc.phm.formplugin.bizmodel;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mmc.phm.common.bizmodel.ComponentType;
import kd.mmc.phm.common.info.ComponentInfo;
import kd.mmc.phm.common.util.ComponentUtil;

/**
 * 特征值组件属性配置
 */
public class EigenComponentPlugin extends AbstractConfigurePlugin {

    /**
     * Keys of model fields, controls, form ids and callback action ids. Several serve more than
     * one role: UNIT names the unit field, its control and the action id of the unit list picker,
     * and PHM_DESEIGEN_F7, PHM_BIZMODELEIGENF7 and PHM_DESEIGEN_PRESET are each both a form id and
     * the action id its result comes back under.
     */
    private static final String EIGENEDIT = "eigenedit";
    private static final String COMPONENTID = "componentId";
    private static final String SOURCE = "source";
    private static final String FLEXPANELAP5 = "flexpanelap5";
    private static final String FLEXPANELAP4 = "flexpanelap4";
    private static final String NEW = "new";
    private static final String EIGENINFO_TAG = "eigeninfo_tag";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String UNIT = "unit";
    private static final String UNITID = "unitid";
    private static final String VALUETYPE = "valuetype";
    private static final String SET = "set";
    private static final String TYPE = "type";
    private static final String VALUE = "value";
    private static final String VALUE_TAG = "value_tag";
    private static final String STOREVALUE_TAG = "storevalue_tag";
    private static final String VECTORAP = "vectorap";
    private static final String ISADD = "isadd";
    private static final String PHM_DESEIGEN_F7 = "phm_deseigen_f7";
    private static final String PHM_BIZMODELEIGENF7 = "phm_bizmodeleigenf7";
    private static final String TXT = "txt";
    private static final String F7 = "f7";
    private static final String CAL = "cal";
    private static final String CALBEFORE = "calbefore";
    private static final String QUERY = "query";
    private static final String VALUENAME = "valuename";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String BACKCOLOR = "backcolor";
    private static final String REGION = "region";
    private static final String EIGENID = "eigenid";
    private static final String PRECISION = "precision";
    private static final String PRECINFO_TAG = "precinfo_tag";
    private static final String PHM_DESEIGEN_PRESET = "phm_deseigen_preset";
    

    /**
     * Registering this plugin as click listener is what lets beforeClick see clicks on these
     * controls. The casts assume the form defines eigenedit, set, unit and precision as text edits
     * and vectorap as a vector.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        TextEdit eigenEdit = (TextEdit) this.getView().getControl(EIGENEDIT);
        eigenEdit.addClickListener(this);

        TextEdit set = (TextEdit) this.getView().getControl(SET);
        set.addClickListener(this);

        TextEdit unit = (TextEdit) this.getView().getControl(UNIT);
        unit.addClickListener(this);

        TextEdit precision = (TextEdit) this.getView().getControl(PRECISION);
        precision.addClickListener(this);

        Vector vectorap = (Vector) (this.getView().getControl(VECTORAP));
        vectorap.addClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the property name and the first entry of the change set are read, so newValue is
        // the value of that first changed row.
        String key = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // componentId is this component's key in the page's cached component map, and rootPageId
        // is the designer page owning that cache; both are passed to
        // ComponentUtil.updateQueryComponent by most branches below.
        String componentId = (String) this.getView().getFormShowParameter().getCustomParam(COMPONENTID);
        String rootPageId = this.getView().getFormShowParameter().getParentPageId();

        if (StringUtils.equals(NAME, key)) {
            // A duplicate name blanks the field and returns before super.propertyChanged runs.
            // Blanking the field fires this handler again with an empty value. nameTaken only
            // skips null, so an empty name is still compared against the names of other eigenvalue
            // components.
            boolean isExists = nameTaken(newValue, rootPageId);
            if (isExists) {
                this.getModel().setValue(NAME, "");
                return;
            }
        }

        if (StringUtils.equals(NUMBER, key)) {
            // Duplicate numbers are handled the same way, except that numberTaken skips null
            // and empty input. The blanking therefore does not trigger another duplicate message.
            boolean isExists = numberTaken(newValue, rootPageId);
            if (isExists) {
                this.getModel().setValue(NUMBER, "");
                return;
            }
        }

        // The base class handling runs only after both duplicate checks pass, so a rejected name
        // or number never reaches it.
        super.propertyChanged(e);

        // Switching source to new clears every field that a pick from an existing eigenvalue would
        // have filled, and makes the value-config fields required. Any other source keeps type,
        // value type and value, but clears the picked eigenvalue and precision and makes the
        // eigenvalue field required instead.
        if (StringUtils.equals(SOURCE, key)) {
            if (StringUtils.equals(NEW, String.valueOf(newValue))) {//新增空白
                this.getModel().setValue(TYPE, null);
                this.getModel().setValue(UNIT, null);
                this.getModel().setValue(UNITID, null);
                this.getModel().setValue(VALUETYPE, null);
                this.getModel().setValue(SET, null);
                this.getModel().setValue(VALUE, null);
                this.getModel().setValue(VALUE_TAG, null);
                this.getModel().setValue(STOREVALUE_TAG, null);
                this.getModel().setValue(EIGENEDIT, "");
                this.getModel().setValue(PRECISION, null);
                this.getModel().setValue(PRECINFO_TAG, null);
                setMustInputField(true);
            } else {//选择已有特征值
                this.getModel().setValue(EIGENEDIT, "");
                this.getModel().setValue(PRECISION, null);
                this.getModel().setValue(PRECINFO_TAG, null);
                setMustInputField(false);
            }
            //更新查询组件
            ComponentUtil.updateQueryComponent(rootPageId, componentId);
        }

        // A change to any field in this list refreshes the query component. NUMBER and NAME only
        // reach this point when they were not rejected as duplicates above.
        if (StringUtils.equals(UNIT, key) || StringUtils.equals(UNITID, key) || StringUtils.equals(VALUETYPE, key) || StringUtils.equals(SET, key) || StringUtils.equals(TYPE, key) || StringUtils.equals(NUMBER, key) || StringUtils.equals(NAME, key)) {
            ComponentUtil.updateQueryComponent(rootPageId, componentId);
        }

        // Text, archive, formula and query configurations store different content in value_tag and
        // storevalue_tag, so a new value type drops the old configuration and its precision.
        // Blanking SET also runs the SET branch below with an empty value.
        if (StringUtils.equals(VALUETYPE, key)) {
            //切换值类型，值配置和值都置空
            this.getModel().setValue(SET, "");
            this.getModel().setValue(VALUE, "");
            this.getModel().setValue(VALUE_TAG, "");
            this.getModel().setValue(STOREVALUE_TAG, "");

            this.getModel().setValue(PRECISION, null);
            this.getModel().setValue(PRECINFO_TAG, null);
            //更新查询组件
            ComponentUtil.updateQueryComponent(rootPageId, componentId);
        }

        // An empty value config or eigenvalue also empties the value, both tags and precision. A
        // non-empty one leaves them as they are. In both cases the query component is refreshed.
        if (StringUtils.equals(SET, key) || StringUtils.equals(EIGENEDIT, key)) {
            if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                this.getModel().setValue(VALUE, "");
                this.getModel().setValue(VALUE_TAG, "");
                this.getModel().setValue(STOREVALUE_TAG, "");
                this.getModel().setValue(PRECISION, null);
                this.getModel().setValue(PRECINFO_TAG, null);
            }
            ComponentUtil.updateQueryComponent(rootPageId, componentId);
        }

        // Name, width and height go to the designer's custom control as an updateTxt action
        // carrying the component id and the one changed key. Font color and size are sent as
        // styles instead.
        if (StringUtils.equals(NAME, key) || StringUtils.equals(WIDTH, key) || StringUtils.equals(HEIGHT, key)) {
            Map<String, Object> params = new HashMap<>();
            params.put("Action", "updateTxt");
            params.put("id", this.getView().getFormShowParameter().getCustomParam(COMPONENTID));
            params.put(key, newValue);
            setCustomControlData(params);
        } else if (StringUtils.equals("fontcolor", key)) {
            addStyle("fontColor", newValue);
        } else if (StringUtils.equals("fontsize", key)) {
            addStyle("fontSize", newValue);
        }

        // Background color is applied as the shape's fillColor style, read back from the model by
        // updateEigenStyle.
        if (StringUtils.equals(BACKCOLOR, key)) {
            this.updateEigenStyle();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Looks up this component in the page's cached map to learn which element it belongs to.
        // componentInfo is expected to be present for componentId, since getElementId is called on
        // it without a check.
        String componentId = (String) this.getView().getFormShowParameter().getCustomParam(COMPONENTID);
        String rootPageId = this.getView().getFormShowParameter().getParentPageId();
        Map<String, ComponentInfo> componentInfoMap = ComponentUtil.getComponentInfoMap(rootPageId);
        ComponentInfo componentInfo = componentInfoMap.get(componentId);

        List<ComponentInfo> elementList = ComponentUtil.getAllComponentInfoByType(rootPageId, ComponentType.ELEMENT);

        // Each ELEMENT component on the page is compared with the element id. The loop does not
        // stop at a match, so if several match, the last one's name becomes the region; with no
        // match, region is left as it was.
        for (ComponentInfo elementInfo : elementList) {
            if (elementInfo.getComponentId().equals(componentInfo.getElementId())) {
                this.getModel().setValue(REGION, elementInfo.getProperties().get("name"));
            }
        }

        // The unit field is hidden on each new form, but the eigenvalue and unit callbacks still
        // write it.
        this.getView().setVisible(Boolean.FALSE, UNIT);

        // Required marks follow the stored source. new requires the value-config fields; any other
        // value, null included, requires the picked eigenvalue instead.
        String source = (String) this.getModel().getValue(SOURCE);
        if (StringUtils.equals(NEW, source)) {
            setMustInputField(true);
        } else {
            setMustInputField(false);
        }
    }

    /**
     * Dispatches on the clicked control's key. A key without a branch, such as set, opens no form
     * from here.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        if (StringUtils.equals(EIGENEDIT, key)) {//特征值
            this.showEigenF7();
        } else if (StringUtils.equals(VECTORAP, key)) {//值配置
            this.showSetForm();
        } else if (StringUtils.equals(UNIT, key)) {//单位
            this.showUnitForm();
        } else if (StringUtils.equals(PRECISION, key)) {//精度
            this.showPrecisionForm();
        }

    }

    /**
     * Each child form's result is routed by the action id given to its CloseCallBack. The formula
     * flow uses two ids: calbefore for the setup form, then cal for the formula editor that setup
     * opens next.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionid = event.getActionId();
        if (StringUtils.equals(PHM_DESEIGEN_F7, actionid)) {
            this.closeBackEigenF7(event);
        } else if (StringUtils.equals(TXT, actionid)) {
            this.closeBackTxt(event);
        } else if (StringUtils.equals(F7, actionid)) {
            this.closeBackF7(event);
        } else if (StringUtils.equals(CALBEFORE, actionid)) {
            this.closeBackCalBefore(event);
        } else if (StringUtils.equals(CAL, actionid)) {
            this.closeBackCal(event);
        } else if (StringUtils.equals(QUERY, actionid)) {
            this.closeBackQuery(event);
        } else if (StringUtils.equals(UNIT, actionid)) {
            this.closeBackUnitForm(event);
        } else if (StringUtils.equals(PHM_BIZMODELEIGENF7, actionid)) {
            this.closeBackModelEigen(event);
        } else if (StringUtils.equals(PHM_DESEIGEN_PRESET, actionid)) {
            this.closeBackPrecision(event);
        }
    }

    /**
     * 特征值样式更新
     */
    private void updateEigenStyle() {
        // Reads backcolor from the model, which already holds the new value when propertyChanged
        // calls this method.
        String backcolor = (String) this.getModel().getValue(BACKCOLOR);
        this.addStyle("fillColor", backcolor);
    }

    /**
     * 特征值名称
     */
    private void showEigenF7() {
        // Source base picks from the phm_deseigen_f7 list, filtered to status C and enable 1, with
        // the result returned under PHM_DESEIGEN_F7. Any other source opens the model eigenvalue
        // form modally, passing the page id as rootPageId and this component's id as self, with
        // the result returned under PHM_BIZMODELEIGENF7.
        String source = (String) this.getModel().getValue(SOURCE);

        if ("base".equals(source)) {
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(PHM_DESEIGEN_F7, false);

            CloseCallBack closeCallBack = new CloseCallBack(this, PHM_DESEIGEN_F7);
            QFilter qfilter = new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1"));
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getListFilterParameter().getQFilters().add(qfilter);
            showParameter.setCustomParam("ismergerows", Boolean.FALSE);
            this.getView().showForm(showParameter);    
        } else {
            String rootPageId = this.getView().getFormShowParameter().getParentPageId();
            String componentId = (String) this.getView().getFormShowParameter().getCustomParam(COMPONENTID);
            Map<String, Object> params = new HashMap<>();
            FormShowParameter showParameter = new FormShowParameter();
            CloseCallBack callBack = new CloseCallBack(this, PHM_BIZMODELEIGENF7);
            showParameter.setFormId(PHM_BIZMODELEIGENF7);
            showParameter.setCloseCallBack(callBack);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            params.put("rootPageId", rootPageId);
            params.put("self", componentId);
            showParameter.setCustomParams(params);
            this.getView().showForm(showParameter);
        }
        
    }

    /**
     * 精度配置
     */
    private void showPrecisionForm() {
        // Gathers what the precision form is seeded with: the component name, plus the value
        // configuration and previous precision settings when the value type supports them.
        String name = (String) this.getModel().getValue(NAME);
        String valuetype = (String) this.getModel().getValue(VALUETYPE);
        String value_tag = (String) this.getModel().getValue(VALUE_TAG);
        String precinfo_tag = (String) this.getModel().getValue(PRECINFO_TAG);

        FormShowParameter showParameter = new FormShowParameter();
        CloseCallBack callBack = new CloseCallBack(this, PHM_DESEIGEN_PRESET);
        showParameter.setFormId(PHM_DESEIGEN_PRESET);
        showParameter.setCloseCallBack(callBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // Only query and formula types pass their configuration. For formula, value_tag holds the
        // cells data. For query, storevalue_tag replaces it in the next step. Any other type sends
        // null for both tags, so the form opens without prior settings.
        if (!StringUtils.equals(QUERY, valuetype) && !StringUtils.equals(CAL, valuetype)) {
            //如果值类型不是从表或者公式，参数清空
            value_tag = null;
            precinfo_tag = null;
        }

        if (StringUtils.equals(QUERY, valuetype)) {
            value_tag = (String) this.getModel().getValue(STOREVALUE_TAG);
        }

        showParameter.setCustomParam(VALUE_TAG, value_tag);
        showParameter.setCustomParam(PRECINFO_TAG, precinfo_tag);
        showParameter.setCustomParam(NAME, name);
        this.getView().showForm(showParameter);
    }

    /**
     * 单位信息
     */
    private void showUnitForm() {

        // Lists measurement units filtered to enable 1. The pick comes back under the UNIT action
        // id to closeBackUnitForm.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("bd_measureunits", false);
        CloseCallBack closeCallBack = new CloseCallBack(this, UNIT);
        QFilter qfilter = new QFilter("enable", "=", "1");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getListFilterParameter().getQFilters().add(qfilter);

        this.getView().showForm(showParameter);
    }

    /**
     * 值配置信息
     */
    private void showSetForm() {
        // Opens the value-config editor that matches the current value type. A null value type, or
        // one outside txt, f7, cal and query, opens nothing.
        String valueType = (String) this.getModel().getValue(VALUETYPE);
        // Text values are edited in the large text editor, seeded with value_tag and returned
        // under TXT to closeBackTxt.
        if (TXT.equals(valueType)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ide_largertextedit");
            showParameter.setCustomParam("fieldKey", VALUE);
            showParameter.setCustomParam("largeTextValue", this.getModel().getValue(VALUE_TAG));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            CloseCallBack callBack = new CloseCallBack(this, TXT);
            showParameter.setCloseCallBack(callBack);
            this.getView().showForm(showParameter);
        } else if (F7.equals(valueType)) {
            // Archive values are chosen as one entity object of the phm app. The lookup opens in a
            // fixed 960 by 580 modal, and its result map arrives in closeBackF7.
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("bos_entityobject");

            StyleCss css = new StyleCss();
            css.setWidth("960px");
            css.setHeight("580px");
            FormConfig formConfig = FormMetadataCache.getListFormConfig("bos_entityobject");
            showParameter.setFormId(formConfig.getF7ListFormId());
            showParameter.getOpenStyle().setInlineStyleCss(css);
            showParameter.setLookUp(true);
            showParameter.setMultiSelect(false);
            showParameter.setShowTitle(false);
            showParameter.setCustomParam("selectaction", "doOpenParent");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("modeltype", "BaseFormModel");
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("bizappid.number", "=", "phm"));

            CloseCallBack closeCallBack = new CloseCallBack(this, F7);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else if (CAL.equals(valueType)) {
            String xml = (String) this.getModel().getValue(STOREVALUE_TAG);
            String cellsdata = (String) this.getModel().getValue(VALUE_TAG);
            FormShowParameter showParameter = new FormShowParameter();
            CloseCallBack callBack;
            // With both storevalue_tag (the xml) and value_tag (the cells data) empty, the formula
            // is new, so the setup form phm_valueset_cal opens first under calbefore. Otherwise
            // the formula editor phm_deseigencal opens directly under cal. For example, xml null
            // and cellsdata empty gives the setup form, while xml set and cellsdata empty gives
            // the editor.
            if (!StringUtils.isNotEmpty(xml) && !StringUtils.isNotEmpty(cellsdata)) {
                showParameter.setFormId("phm_valueset_cal");
                callBack = new CloseCallBack(this, CALBEFORE);
            } else {
                showParameter.setFormId("phm_deseigencal");
                callBack = new CloseCallBack(this, CAL);
            }
            // The bill status this panel was opened with is forwarded to the formula form as
            // billStatus.
            Object billStatus = this.getView().getFormShowParameter().getCustomParam("billStatus");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            showParameter.setCloseCallBack(callBack);
            showParameter.setCustomParam("billStatus", billStatus);
            this.getView().showForm(showParameter);
        } else if (QUERY.equals(valueType)) {
            // The query editor gets both tags of the current configuration, and its result returns
            // under QUERY to closeBackQuery.
            String value_tag = (String) this.getModel().getValue(VALUE_TAG);
            String storevalue_tag = (String) this.getModel().getValue(STOREVALUE_TAG);

            FormShowParameter showParameter = new FormShowParameter();
            CloseCallBack callBack = new CloseCallBack(this, QUERY);
            showParameter.setFormId("phm_deseigenquery");
            showParameter.setCloseCallBack(callBack);

            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            showParameter.setCustomParam(VALUE_TAG, value_tag);
            showParameter.setCustomParam(STOREVALUE_TAG, storevalue_tag);

            this.getView().showForm(showParameter);
        }
    }

    /**
     * 单位信息回调
     *
     * @param event
     */
    private void closeBackUnitForm(ClosedCallBackEvent event) {
        // A list closed without a pick returns null and changes nothing. Otherwise only the first
        // selected row is used: its primary key becomes unitid and its display name becomes unit.
        if (event.getReturnData() == null) {
            return;
        }
        ListSelectedRowCollection selectCol = (ListSelectedRowCollection) event.getReturnData();
        ListSelectedRow selectRow = selectCol.get(0);
        String unitId = selectRow.getPrimaryKeyValue().toString();
        String unitName = selectRow.getName();
        this.getModel().setValue(UNIT, unitName);
        this.getModel().setValue(UNITID, unitId);
    }

    /**
     * 特征值名称回调
     *
     * @param event
     */
    private void closeBackEigenF7(ClosedCallBackEvent event) {
        Map<String, String> returnData = (Map<String, String>) event.getReturnData();

        if (returnData == null) {
            return;
        }
        // This callback and the text, archive, formula and query callbacks return early unless
        // billStatus is A, so only in that status can a pick change the component. The unit and
        // precision callbacks have no such check.
        String billStatus = (String) this.getView().getFormShowParameter().getCustomParam("billStatus");
        if (!StringUtils.equals("A", billStatus)) {
            return;
        }

        // value_tag is read before it is overwritten, so precision is cleared only when the pick
        // brings a different value_tag. For example, old a and new a keep precision, while old
        // null and new b clear it.
        String oldValue = (String) this.getModel().getValue(VALUE_TAG);

        // Writing a different value type runs the VALUETYPE branch of propertyChanged, which
        // blanks set, value, both tags and precision. That is why SET and the tags are written
        // after VALUETYPE: written earlier, they would be blanked again.
        this.getModel().setValue(EIGENEDIT, returnData.get("name"));
        this.getModel().setValue(TYPE, returnData.get("type"));
        this.getModel().setValue(UNIT, returnData.get("unit"));
        this.getModel().setValue(UNITID, returnData.get("unitid"));
        this.getModel().setValue(VALUETYPE, returnData.get("valuetype"));
        this.getModel().setValue(SET, returnData.get("set"));
        this.getModel().setValue(VALUE_TAG, returnData.get("value_tag"));
        this.getModel().setValue(STOREVALUE_TAG, returnData.get("storevalue_tag"));
        // eigenedit is written again, now with the picked row's "valuename", and that last write
        // is the one that stays.
        this.getModel().setValue(EIGENEDIT, returnData.get("valuename"));

        if (!StringUtils.equals(oldValue, returnData.get("value_tag"))) {
            this.getModel().setValue(PRECISION, null);
            this.getModel().setValue(PRECINFO_TAG, null);
        }

        String componentId = (String) this.getView().getFormShowParameter().getCustomParam(COMPONENTID);
        String rootPageId = this.getView().getFormShowParameter().getParentPageId();
        //更新查询组件
        ComponentUtil.updateQueryComponent(rootPageId, componentId);
    }
    /**
     * 特征值名称回调
     *
     * @param event
     */
    private void closeBackModelEigen(ClosedCallBackEvent event) {
        Map<String, String> returnData = (Map<String, String>) event.getReturnData();

        if (returnData == null) {
            return;
        }
        String billStatus = (String) this.getView().getFormShowParameter().getCustomParam("billStatus");
        if (!StringUtils.equals("A", billStatus)) {
            return;
        }
        
        // Unlike the base-list callback, this keeps or clears precision by comparing the
        // eigenvalue name rather than value_tag, so picking a component with a different name
        // clears it.
        String oldValue = (String) this.getModel().getValue(EIGENEDIT);
        String value_tag = returnData.get(VALUE_TAG);
        String storevalue_tag = returnData.get(STOREVALUE_TAG);
        
        //公式和从表类型的特征值，节点ID替换为新的UUID
        if (StringUtils.equals(CAL, returnData.get(VALUETYPE)) || StringUtils.equals(QUERY, returnData.get(VALUETYPE))) {
            Map<String, Object> map = (Map<String, Object>)SerializationUtils.fromJsonString(value_tag, Map.class);
            Set<String> ids = map.keySet();
            for (String f7NodeId : ids) {
                String uuid = getUUID();
                storevalue_tag = storevalue_tag.replace(f7NodeId, uuid);
                value_tag = value_tag.replace(f7NodeId, uuid);
            }
            
        }
        
        // As in the base-list callback, VALUETYPE is written before SET and the tags, so the
        // blanking run by a value type change does not wipe them.
        this.getModel().setValue(EIGENEDIT, returnData.get(NAME));
        this.getModel().setValue(TYPE, returnData.get(TYPE));
        this.getModel().setValue(UNIT, returnData.get(UNIT));
        this.getModel().setValue(UNITID, returnData.get(UNITID));
        this.getModel().setValue(VALUETYPE, returnData.get(VALUETYPE));
        this.getModel().setValue(SET, returnData.get(SET));
        this.getModel().setValue(VALUE_TAG, value_tag);
        this.getModel().setValue(STOREVALUE_TAG, storevalue_tag);
        this.getModel().setValue(EIGENEDIT, returnData.get(NAME));
        // eigenid records the returned componentid, the id of the page component this
        // configuration came from.
        this.getModel().setValue(EIGENID, returnData.get("componentid"));

        if (!StringUtils.equals(oldValue, returnData.get(NAME))) {
            this.getModel().setValue(PRECISION, null);
            this.getModel().setValue(PRECINFO_TAG, null);
        }

        // Refreshes the query component so it picks up the copied configuration.
        String componentId = (String) this.getView().getFormShowParameter().getCustomParam(COMPONENTID);
        String rootPageId = this.getView().getFormShowParameter().getParentPageId();
        //更新查询组件
        ComponentUtil.updateQueryComponent(rootPageId, componentId);
    }

    /**
     * 大文本回调
     *
     * @param event
     */
    private void closeBackTxt(ClosedCallBackEvent event) {
        // The returned text is copied unchanged into value, value_tag and storevalue_tag, and set
        // shows the localized configured label. Precision is left as it was.
        Object returnData = event.getReturnData();

        if (event.getReturnData() == null) {
            return;
        }
        String billStatus = (String) this.getView().getFormShowParameter().getCustomParam("billStatus");
        if (!StringUtils.equals("A", billStatus)) {
            return;
        }

        this.getModel().setValue(VALUE, returnData);
        this.getModel().setValue(VALUE_TAG, returnData);
        this.getModel().setValue(STOREVALUE_TAG, returnData);
        this.getModel().setValue(SET, ResManager.loadKDString("已配置", "EigenComponentPlugin_0", "mmc-phm-formplugin", new Object[0]));
    }

    /**
     * 档案选择回调
     *
     * @param event
     */
    private void closeBackF7(ClosedCallBackEvent event) {
        // value and value_tag get the chosen entity's name, while storevalue_tag keeps the whole
        // returned map.
        Map returnData = (Map) event.getReturnData();

        if (event.getReturnData() == null) {
            return;
        }
        String billStatus = (String) this.getView().getFormShowParameter().getCustomParam("billStatus");
        if (!StringUtils.equals("A", billStatus)) {
            return;
        }

        this.getModel().setValue(VALUE, returnData.get("name"));
        this.getModel().setValue(VALUE_TAG, returnData.get("name"));
        this.getModel().setValue(STOREVALUE_TAG, returnData);
        this.getModel().setValue(SET, ResManager.loadKDString("已配置", "EigenComponentPlugin_0", "mmc-phm-formplugin", new Object[0]));
    }

    /**
     * First step of a new formula. It stores the setup result and then opens the formula editor at
     * once.
     */
    private void closeBackCalBefore(ClosedCallBackEvent event) {
        Map returnData = (Map) event.getReturnData();

        if (returnData == null) {
            return;
        }
        String billStatus = (String) this.getView().getFormShowParameter().getCustomParam("billStatus");
        if (!StringUtils.equals("A", billStatus)) {
            return;
        }
        
        // The setup form returns xml, cells data and an isadd flag. They are stored in
        // storevalue_tag, value_tag and isadd, the same layout showSetForm checks next time to
        // decide whether setup is needed.
        String xml = (String) returnData.get("xml");
        String cellsdata = (String) returnData.get("cellsdata");
        String isadd = (String) returnData.get("isadd");

        this.getModel().setValue(ISADD, isadd);
        this.getModel().setValue(VALUE_TAG, cellsdata);
        this.getModel().setValue(STOREVALUE_TAG, xml);

        // Opens the formula editor straight after setup, under the cal action id, so its result
        // arrives in closeBackCal like an edit of an existing formula.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("phm_deseigencal");
        
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        
        CloseCallBack callBack = new CloseCallBack(this, CAL);
        showParameter.setCloseCallBack(callBack);
    
        this.getView().showForm(showParameter);
        
    }

    /**
     * 公式回调
     *
     * @param event
     */
    private void closeBackCal(ClosedCallBackEvent event) {

        Map<String, String> returnData = (Map<String, String>) event.getReturnData();

        if (returnData == null) {
            return;
        }
        String billStatus = (String) this.getView().getFormShowParameter().getCustomParam("billStatus");
        if (!StringUtils.equals("A", billStatus)) {
            return;
        }

        // value_tag holds the cells data and storevalue_tag the xml, while value and set both show
        // the localized configured label instead of the formula itself.
        String xml = returnData.get("xml");
        String cellsData = returnData.get("cellsdata");

        String oldValue = (String) this.getModel().getValue(VALUE_TAG);

        this.getModel().setValue(VALUE, ResManager.loadKDString("已配置", "EigenComponentPlugin_0", "mmc-phm-formplugin", new Object[0]));
        this.getModel().setValue(VALUE_TAG, cellsData);
        this.getModel().setValue(STOREVALUE_TAG, xml);
        this.getModel().setValue(SET, ResManager.loadKDString("已配置", "EigenComponentPlugin_0", "mmc-phm-formplugin", new Object[0]));

        // Precision is cleared only when the new cells data differ from the old value_tag. For
        // example, reopening and saving an unchanged formula keeps precision.
        if (!StringUtils.equals(oldValue, returnData.get("cellsdata"))) {
            this.getModel().setValue(PRECISION, null);
            this.getModel().setValue(PRECINFO_TAG, null);
        }
    }

    /**
     * 从表回调
     *
     * @param event
     */
    private void closeBackQuery(ClosedCallBackEvent event) {
        Map<String, String> returnData = (Map<String, String>) event.getReturnData();

        if (returnData == null) {
            return;
        }
        String billStatus = (String) this.getView().getFormShowParameter().getCustomParam("billStatus");
        if (!StringUtils.equals("A", billStatus)) {
            return;
        }

        String oldValue = (String) this.getModel().getValue(VALUE_TAG);

        // Both value_tag and storevalue_tag receive the returned storevalue_tag. The old value_tag
        // is compared with it, and precision is cleared when the two differ.
        this.getModel().setValue(VALUE_TAG, returnData.get("storevalue_tag"));
        this.getModel().setValue(VALUE, ResManager.loadKDString("已配置", "EigenComponentPlugin_0", "mmc-phm-formplugin", new Object[0]));
        this.getModel().setValue(STOREVALUE_TAG, returnData.get("storevalue_tag"));
        this.getModel().setValue(SET, ResManager.loadKDString("已配置", "EigenComponentPlugin_0", "mmc-phm-formplugin", new Object[0]));
        
        if (!StringUtils.equals(oldValue, returnData.get("storevalue_tag"))) {
            this.getModel().setValue(PRECISION, null);
            this.getModel().setValue(PRECINFO_TAG, null);
        }
    }

    /**
     * 精度回调
     *
     * @param event
     */
    private void closeBackPrecision(ClosedCallBackEvent event) {
        Map<String, String> returnData = (Map<String, String>) event.getReturnData();

        // An empty map is treated like a cancel. Otherwise precision shows the configured label
        // and precinfo_tag keeps the whole map as JSON, which showPrecisionForm sends back for
        // query and formula types on the next open.
        if (returnData == null || returnData.isEmpty()) {
            return;
        }

        this.getModel().setValue(PRECISION, ResManager.loadKDString("已配置", "EigenComponentPlugin_0", "mmc-phm-formplugin", new Object[0]));
        this.getModel().setValue(PRECINFO_TAG, SerializationUtils.toJsonString(returnData));
    }

    /**
     * 新增时值配置相关字段必录，否则特征值必录
     *
     * @param isMustInput true:必录 false:非必录
     */
    private void setMustInputField(boolean isMustInput) {
        // Required marks are set in two places: on this form's controls, and in the component's
        // mustInputFields in the page cache. The eigenvalue control always gets the opposite mark
        // of the value-config controls.
        ComboEdit type = (ComboEdit) this.getControl(TYPE);
        type.setMustInput(isMustInput);

        ComboEdit valueType = (ComboEdit) this.getControl(VALUETYPE);
        valueType.setMustInput(isMustInput);

        TextEdit set = (TextEdit) this.getControl(SET);
        set.setMustInput(isMustInput);

        TextEdit value = (TextEdit) this.getControl(VALUE);
        value.setMustInput(isMustInput);

        TextEdit eigen = (TextEdit) this.getControl(EIGENEDIT);
        eigen.setMustInput(!isMustInput);

        // Reads the cached component map for this page. componentInfo is expected to exist for
        // componentId, since it is used without a check.
        String componentId = (String) this.getView().getFormShowParameter().getCustomParam(COMPONENTID);
        String rootPageId = this.getView().getFormShowParameter().getParentPageId();
        Map<String, ComponentInfo> componentInfoMap = ComponentUtil.getComponentInfoMap(rootPageId);
        ComponentInfo componentInfo = componentInfoMap.get(componentId);

        Map<String, String> mustInputFields = componentInfo.getMustInputFields();
        // The cached list is cleared and rebuilt, so afterwards it holds exactly these entries
        // with localized labels: number, name, value type and set when isMustInput is true, or
        // number, name and eigenvalue when it is false.
        mustInputFields.clear();
        if (isMustInput) {
            mustInputFields.put(NUMBER, ResManager.loadKDString("编码", "EigenComponentPlugin_1", "mmc-phm-formplugin", new Object[0]));
            mustInputFields.put(NAME, ResManager.loadKDString("名称", "EigenComponentPlugin_2", "mmc-phm-formplugin", new Object[0]));
            mustInputFields.put(VALUETYPE, ResManager.loadKDString("值类型", "EigenComponentPlugin_3", "mmc-phm-formplugin", new Object[0]));
            mustInputFields.put(SET, ResManager.loadKDString("值配置", "EigenComponentPlugin_4", "mmc-phm-formplugin", new Object[0]));
        } else {
            mustInputFields.put(NUMBER, ResManager.loadKDString("编码", "EigenComponentPlugin_1", "mmc-phm-formplugin", new Object[0]));
            mustInputFields.put(NAME, ResManager.loadKDString("名称", "EigenComponentPlugin_2", "mmc-phm-formplugin", new Object[0]));
            mustInputFields.put(EIGENEDIT, ResManager.loadKDString("特征值", "EigenComponentPlugin_5", "mmc-phm-formplugin", new Object[0]));
        }

        // Writes the whole edited map back to the page cache, so the rebuilt mustInputFields
        // persist beyond this call.
        ComponentUtil.putComponentInfoMapCache(componentInfoMap, rootPageId);
    }

    private boolean numberTaken(Object newValue, String rootPageId) {
        // Null or empty numbers are never duplicates. Each eigenvalue component on the page is
        // compared by its number property alone, with no entry skipped by component id.
        if (null != newValue && !StringUtils.isEmpty(newValue.toString())) {
            List<ComponentInfo> componentList = ComponentUtil.getAllComponentInfoByType(rootPageId, ComponentType.EIGENVALUE);

            for (int i = 0; i < componentList.size(); i++) {
                ComponentInfo componentInfo = componentList.get(i);
                Map<String, Object> properties = componentInfo.getProperties();
                String number = (String) properties.get(NUMBER);
                if (StringUtils.equals(newValue.toString(), number)) {
                    // On the first match, shows a message with the existing number, blanks the
                    // field here and returns true. propertyChanged then blanks it again and stops.
                    this.getView().showMessage(ResManager.loadKDString("特征值编码[", "EigenComponentPlugin_6", "mmc-phm-formplugin", new Object[0]) + number + ResManager.loadKDString("]已存在", "EigenComponentPlugin_7", "mmc-phm-formplugin", new Object[0]));
                    this.getModel().setValue(NUMBER, "");
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private boolean nameTaken(Object newValue, String rootPageId) {
        if (newValue == null) {
            return false;
        }

        // Compares the string form of newValue with each eigenvalue component's name property and
        // stops at the first match with a message. Unlike numberTaken, it leaves blanking the
        // field to propertyChanged.
        List<ComponentInfo> componentList = ComponentUtil.getAllComponentInfoByType(rootPageId, ComponentType.EIGENVALUE);

        for (int i = 0; i < componentList.size(); i++) {
            ComponentInfo componentInfo = componentList.get(i);
            Map<String, Object> properties = componentInfo.getProperties();
            String name = (String) properties.get(NAME);
            if (StringUtils.equals(newValue.toString(), name)) {
                this.getView().showMessage(ResManager.loadKDString("特征值名称[", "EigenComponentPlugin_8", "mmc-phm-formplugin", new Object[0]) + name + ResManager.loadKDString("]已存在", "EigenComponentPlugin_7", "mmc-phm-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }
    
    /**
     * Supplies closeBackModelEigen with one random UUID string per replaced node id.
     */
    protected String getUUID() {
        return UUID.randomUUID().toString();
    }
}
