/*
 * Edits the query-field and drill-down configuration held in two entry grids, where each row's
 * source is either a query ("query") or a formula. Clicking a row's set button opens a modal
 * query-setting or formula form through showFormBySource. closedCallBack hands the returned map to
 * setConfigAndName, which writes name, alias, set text and configuration back into the grid that
 * the action id names. afterCreateNewData either restores previously serialized configuration or
 * creates empty rows from the field count. A successful "ok" serializes the whole data entity and
 * returns it to the parent together with the field row count.
 */
package kd.mmc.phm.formplugin.bizmodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.mmc.phm.common.util.ShowFormUtils;

/**
 *
 *动态表单，查询字段、维度配置明细表单插件
 *
 */
public class DetailFieldSetPlugin extends AbstractFormPlugin {

    /**
     * Form id that initialize assigns to the filter container.
     */
    private static final String ENTITY = "phm_field_set";

    /**
     * 查询设置动态表单
     */
    private static final String SQL_SET_ENTITY = "phm_deseigenquery";

    /**
     * 自定义公式表单
     */
    private static final String DETAIL_FORMULA_ENTITY = "phm_detail_formula";

    private static final String FILTER_CONTAINER = "filtercontainerap";

    /**
     * 字段分录数据实体
     */
    private static final String FIELD_ENTRYENTITY = "field_entryentity";

    /**
     * Drill-down grid; afterAddRow lets a new row inherit the previous row's configuration.
     */
    private static final String DRILLING_ENTRYENTITY = "drilling_entryentity";

    /**
     * 字段配置标记
     */
    private static final String FIELD_CONFIGURATION = "field_configuration_tag";

    /**
     * 下钻字段配置标记
     */
    private static final String DRILLING_CONFIGURATION = "drilling_configuration_tag";

    /**
     * Button edit showing the query SQL or the formula, cut to 2000 characters; its key also
     * serves as the close-callback action id.
     */
    private static final String FIELD_SET = "field_set";

    private static final String DRILLING_SET = "drilling_set";

    private static final String FIELD_SOURCE = "field_source";

    private static final String DRILLING_SOURCE = "drilling_source";

    private static final String FIELD_NAME = "field_name";

    private static final String DRILLING_NAME = "drilling_name";

    private static final String FIELD_ALIAS = "field_alias";

    private static final String DRILLING_ALIAS = "drilling_alias";

    /**
     * 来源类型：查询
     */
    private static final String QUERY_SOURCE = "query";

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = this.getControl(FILTER_CONTAINER);
        filterContainer.setBillFormId(ENTITY);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("tabap");
        // The drill-down relation combo is rebuilt each time the drill-down tab is selected, so it
        // reflects the field grid as currently edited.
        tab.addTabSelectListener(tabSelectEvent -> {
            if (StringUtils.equals("drilling_tab", tabSelectEvent.getTabKey())) {
                setComboItem();
            }
        });
        // Both set fields route their button clicks to click(), where the control key decides
        // which grid is being edited.
        TextEdit fieldSetEdit1 = this.getControl(FIELD_SET);
        fieldSetEdit1.addButtonClickListener(this);
        TextEdit fieldSetEdit2 = this.getControl(DRILLING_SET);
        fieldSetEdit2.addButtonClickListener(this);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        if (StringUtils.equals(DRILLING_ENTRYENTITY, e.getEntryProp().getName())) {
            // Only the first added row is handled, so in a batch add only that row inherits the
            // configuration.
            RowDataEntity rowDataEntity = e.getRowDataEntities()[0];
            int rowIndex = rowDataEntity.getRowIndex();

            //沿用上一行的配置
            if (rowIndex != 0) {
                Object configurationTag = this.getModel().getValue(DRILLING_CONFIGURATION, rowIndex - 1);
                this.getModel().setValue(DRILLING_CONFIGURATION, configurationTag, rowIndex);

                Object setValue = this.getModel().getValue(DRILLING_SET, rowIndex - 1);
                this.getModel().setValue(DRILLING_SET, setValue, rowIndex);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the change set is read, so its row index is the one that gets
        // cleared.
        ChangeData changeData = e.getChangeSet()[0];
        String name = e.getProperty().getName();
        int rowIndex = changeData.getRowIndex();
        IDataModel model = this.getModel();
        // A new source makes the row's configuration, set text and name meaningless, so they are
        // reset. The alias is left as it was.
        if (StringUtils.equals(FIELD_SOURCE, name)) {
            model.setValue(FIELD_CONFIGURATION, null, rowIndex);
            model.setValue(FIELD_SET, null, rowIndex);
            model.setValue(FIELD_NAME, null, rowIndex);
        } else if (StringUtils.equals(DRILLING_SOURCE, name)) {
            model.setValue(DRILLING_CONFIGURATION, null, rowIndex);
            model.setValue(DRILLING_SET, null, rowIndex);
            model.setValue(DRILLING_NAME, null, rowIndex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A failed or unconfirmed operation leaves the form open and returns nothing.
        if (StringUtils.equals("ok", operateKey) && Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // Serialized with the entity's own type, in the same form that afterCreateNewData
            // deserializes from the "data" parameter.
            String json = DynamicObjectSerializeUtil.serialize(new Object[]{dataEntity}, dataEntity.getDynamicObjectType());
            int entryRowCount = this.getModel().getEntryRowCount(FIELD_ENTRYENTITY);
            Map<String, Object> params = new HashMap<>(3);
            params.put("count", entryRowCount);
            params.put("data", json);
            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        // The control key is passed as the action id, so closedCallBack can tell whether the field
        // grid or the drill-down grid should receive the result.
        if (StringUtils.equals(FIELD_SET, controlKey)) {
            showFormBySource(true, controlKey);
        } else if (StringUtils.equals(DRILLING_SET, controlKey)) {
            showFormBySource(false, controlKey);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // When the child form returns no data, the grid stays unchanged.
        if (Objects.isNull(returnData)) {
            return;
        }
        // Only map results are applied; any other return type is ignored.
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            setConfigAndName(actionId, result);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object data = formShowParameter.getCustomParam("data");
        Object fieldCountObj = formShowParameter.getCustomParam("fieldCount");
        IDataModel model = this.getModel();
        // With no saved configuration, fieldCount empty rows are created. A non-integer or
        // non-positive count leaves the grid empty.
        if (Objects.isNull(data)) {
            //无已有配置时，按字段个数新增分录做显示
            if (fieldCountObj instanceof Integer) {
                int fieldCount = (Integer) fieldCountObj;
                if (fieldCount <= 0) {
                    return;
                }
                model.batchCreateNewEntryRow(FIELD_ENTRYENTITY, fieldCount);
            }
        } else {
            //反序列化已有配置
            Object[] dataEntities = DynamicObjectSerializeUtil.deserialize(data.toString(), model.getDataEntityType());
            // Only the first deserialized entity is used.
            DynamicObject sourceDataEntity = (DynamicObject) dataEntities[0];
            //表单模型最终的分录实体
            DynamicObjectCollection fieldEntryEntity = sourceDataEntity.getDynamicObjectCollection(FIELD_ENTRYENTITY);
            // Reading index 0 requires the saved configuration to hold at least one field row.
            DynamicObject firstDyna = fieldEntryEntity.get(0);
            if (fieldCountObj instanceof Integer) {
                int fieldCount = (Integer) fieldCountObj;
                // Pads the saved rows up to fieldCount. For example, fieldCount 5 with 3 saved
                // rows adds 2 query rows that copy the first row's configuration and set text.
                // Saved rows beyond fieldCount are kept.
                int count = fieldCount - fieldEntryEntity.size();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        DynamicObject dynamicObject = fieldEntryEntity.addNew();
                        dynamicObject.set(FIELD_SOURCE, QUERY_SOURCE);
                        dynamicObject.set(FIELD_CONFIGURATION, firstDyna.getString(FIELD_CONFIGURATION));
                        dynamicObject.set(FIELD_SET, firstDyna.getString(FIELD_SET));
                    }
                }
            }
            //通过dataEntities 为模型赋值
            DynamicObject targetDataEntity = this.getModel().getDataEntity(true);
            // Replaces both grids on the model's entity with the saved collections, after which
            // the drill-down combo can be built from them.
            targetDataEntity.set(FIELD_ENTRYENTITY, fieldEntryEntity);
            targetDataEntity.set(DRILLING_ENTRYENTITY, sourceDataEntity.getDynamicObjectCollection(DRILLING_ENTRYENTITY));
            //设置下拉框
            setComboItem();
        }
    }

    /**
     * 设置下钻字段下拉控件的值
     */
    private void setComboItem() {
        DynamicObjectCollection fieldEntryentity = this.getModel().getEntryEntity(FIELD_ENTRYENTITY);
        if (!fieldEntryentity.isEmpty()) {
            // The LinkedHashMap keeps row order. Its key is the localized prefix plus the alias,
            // so rows sharing an alias collapse into one item carrying the later row's name.
            Map<String, String> names = new LinkedHashMap<>(16);
            for (DynamicObject fieldEntry : fieldEntryentity) {
                String name = ResManager.loadKDString("明细.", "DetailFieldSetPlugin_0", "mmc-phm-formplugin", new Object[0]) + fieldEntry.getString(FIELD_ALIAS);
                names.put(name, fieldEntry.getString(FIELD_NAME));
            }
            ComboEdit comboEdit = this.getControl("drilling_relation");
            int size = names.size();
            List<ComboItem> comboItems = new ArrayList<>(size);
            for (Map.Entry<String, String> entry : names.entrySet()) {
                comboItems.add(new ComboItem(new LocaleString(entry.getKey()), entry.getValue()));
            }
            // An empty field grid leaves the combo items as they were.
            comboEdit.setComboItems(comboItems);
        }
    }

    /**
     * 打开字段设置动态表单
     *
     * @param isFiledSet 是否为查询字段设置
     * @param actionId   操作id
     */
    private void showFormBySource(boolean isFiledSet, String actionId) {
        IDataModel model = this.getModel();
        String entryEntity = FIELD_ENTRYENTITY;
        String sourceField = FIELD_SOURCE;
        String configurationField = FIELD_CONFIGURATION;
        String nameField = FIELD_NAME;
        String aliasField = FIELD_ALIAS;
        // The drill-down grid uses the same logic with its own field keys.
        if (!isFiledSet) {
            entryEntity = DRILLING_ENTRYENTITY;
            sourceField = DRILLING_SOURCE;
            configurationField = DRILLING_CONFIGURATION;
            nameField = DRILLING_NAME;
            aliasField = DRILLING_ALIAS;
        }
        int currentRowIndex = model.getEntryCurrentRowIndex(entryEntity);
        //判断来源类型
        String source = (String) model.getValue(sourceField, currentRowIndex);
        Map<String, Object> customParams = new HashMap<>(4);
        String entity = SQL_SET_ENTITY;
        // A query row opens the query-setting form with its stored configuration. Any other
        // source, including an empty one, opens the formula form. That form receives a JSON map
        // from name to alias built from the query rows of the same grid, plus the row's current
        // expression as "data".
        if (StringUtils.equals(QUERY_SOURCE, source)) {
            customParams.put("storevalue_tag", model.getValue(configurationField, currentRowIndex));
        } else {
            entity = DETAIL_FORMULA_ENTITY;
            //获取所有字段分录
            DynamicObjectCollection entryColls = model.getEntryEntity(entryEntity);
            Map<String, String> fieldMap = new LinkedHashMap<>(16);
            for (DynamicObject fieldEntry : entryColls) {
                //过滤出查询字段分录
                String fieldSource = fieldEntry.getString(sourceField);
                if (StringUtils.equals(QUERY_SOURCE, fieldSource)) {
                    fieldMap.put(fieldEntry.getString(nameField), fieldEntry.getString(aliasField));
                }
            }
            customParams.put("fields", SerializationUtils.toJsonString(fieldMap));
            customParams.put("data", model.getValue(configurationField, currentRowIndex));
        }
        // The action id comes back in closedCallBack and tells which grid to update.
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        FormShowParameter formShowParameter = ShowFormUtils.assembleShowFormParam(entity, customParams, closeCallBack, ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 设置设置值和配置标记
     *
     * @param actionId actionId
     * @param result   结果集
     */
    private void setConfigAndName(String actionId, Map<String, Object> result) {
        Object source = result.get("source");
        String entryEntity = FIELD_ENTRYENTITY;
        String nameField = FIELD_NAME;
        String aliasField = FIELD_ALIAS;
        String sourceField = FIELD_SOURCE;
        String setField = FIELD_SET;
        String configurationField = FIELD_CONFIGURATION;
        if (StringUtils.equals(DRILLING_SET, actionId)) {
            entryEntity = DRILLING_ENTRYENTITY;
            nameField = DRILLING_NAME;
            aliasField = DRILLING_ALIAS;
            sourceField = DRILLING_SOURCE;
            setField = DRILLING_SET;
            configurationField = DRILLING_CONFIGURATION;
        }
        // A result without "source" is treated as a query-setting result; the formula form always
        // sets source to "formula".
        if (Objects.isNull(source)) {
            String storevalueTag = (String) result.get("storevalue_tag");
            String sql = (String) result.get("sql");
            //先取存储tag，构建出值
            Map<String, Map<String, Object>> cellsDataMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(storevalueTag, HashMap.class);
            //查询字段名称，形如entry表名.字段key
            List<String> fieldNames = new ArrayList<>(16);
            //查询字段名称与名称映射
            Map<String, String> namesMap = new HashMap<>(16);
            cellsDataMap.forEach((key, value) -> {
                List<String> params = (List<String>) SerializationUtils.fromJsonString(value.get("params_tag").toString(), List.class);
                Map<String, String> nameInfo = (Map<String, String>) SerializationUtils.fromJsonString(value.get("nameinfo_tag").toString(), HashMap.class);
                namesMap.putAll(nameInfo);
                fieldNames.addAll(params);
            });
            //为对应分录赋值
            DynamicObjectCollection colls = this.getModel().getEntryEntity(entryEntity);
            int count = 0;
            // Names are handed out in order to query rows only, one per row, until they run out.
            // With 3 names and rows query, formula, query, query, query, rows 1, 3 and 4 are
            // filled and row 5 is left untouched. Every filled row gets the same SQL and the full
            // configuration tag.
            for (DynamicObject entry : colls) {
                //过滤出查询字段分录
                if (StringUtils.equals(QUERY_SOURCE, entry.getString(sourceField)) && count < fieldNames.size()) {
                    String fieldName = fieldNames.get(count++);
                    //此处获取的值实际就是配置字段的初始值，就是“ tablename.fieldname” 的格式。只要fieldName.split后转大写当作字段名就好
                    entry.set(nameField, fieldName.split("[.]")[1].toUpperCase());
                    //“ tablename.fieldname” 在name映射中获取的name为字段别名
                    entry.set(aliasField, namesMap.get(fieldName));
                    String cutStr = sql;
                    // The set field keeps at most 2000 characters, while the configuration field
                    // keeps the full tag.
                    if (sql.length() > 2000) {
                        cutStr = sql.substring(0, 2000);
                    }
                    entry.set(setField, cutStr);
                    entry.set(configurationField, storevalueTag);
                }
            }
            // The rows were changed directly on the entity, so the view has to be refreshed to
            // show the changes.
            this.getView().updateView(entryEntity);
        } else {
            String expression = (String) result.get("expression");
            // A formula result applies only to the grid's current row.
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex(entryEntity);
            String cutStr = expression;
            if (expression.length() > 2000) {
                cutStr = expression.substring(0, 2000);
            }
            this.getModel().setValue(setField, cutStr, currentRowIndex);
            // The full expression is kept as configuration and passed back as "data" when the
            // formula form is reopened.
            this.getModel().setValue(configurationField, expression, currentRowIndex);

            // The name is the expression without its '@' markers; for example, " @A * @B" becomes
            // " A * B".
            this.getModel().setValue(nameField, expression.replaceAll("@", ""), currentRowIndex);
        }
    }
}
