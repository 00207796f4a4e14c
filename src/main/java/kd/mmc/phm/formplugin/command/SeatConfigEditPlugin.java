/*
 * Drives a modal bill form for configuring one seat record. The form is opened by a parent page
 * that passes the custom parameters veidooSceneId, seatValue and bizModelId, and it receives the
 * saved data entity back. On bind, the plugin fills the seat, type, detail-field, operation and
 * bill-field combo lists and sets which action fields are mandatory. Property changes, row deletes
 * and row moves keep those lists, the cell colours and the example label in step. Button clicks
 * and cell double clicks open child dialogs, and each dialog's close callback is routed by its
 * action id back into a fill method. The page cache key "detailName" is shared:
 * updateDetailFieldCombo writes it, the parameter-source dialog reads it, and deleting the
 * eigenvalue row removes it.
 */
package kd.mmc.phm.formplugin.command;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.mmc.phm.common.command.SeatEnum;
import kd.mmc.phm.common.info.ComponentInfo;
import kd.mmc.phm.common.util.ComponentUtil;
import kd.mmc.phm.common.util.SeatUtils;
import kd.mmc.phm.common.util.ShowFormUtils;

/**
 * Serves as both the bill plugin and the cell-click listener for the optext_entry and param_entry
 * grids; registerListener also adds it as a click listener on the two text-edit buttons and on
 * btnok.
 */
public class SeatConfigEditPlugin extends AbstractBillPlugIn implements CellClickListener {


    @Override
    public void afterLoadData(EventObject e) {
    }

    /**
     * 加载veidooScene_id
     * 从父页面带过来
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // This runs only when a new record is created, so an existing record keeps its stored
        // veidooScene_id; if the parent passed nothing, the field keeps the value the model
        // created.
        final Object veidooSceneId = this.getView().getFormShowParameter().getCustomParam("veidooSceneId");
        if (Objects.nonNull(veidooSceneId))
            this.getModel().setValue("veidooScene_id", veidooSceneId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Validation applies only to the save operation. Every problem found is appended to one
        // message, so the user sees all missing values in a single dialog.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals("save", operateKey)) {
            IDataModel model = this.getModel();
            StringBuilder msg = new StringBuilder();

            // 验证 seat 必录
            String seatValue = (String) model.getValue("seat");
            if (StringUtils.isBlank(seatValue)) {
                msg.append(ResManager.loadKDString("请填写 \"席位\"\n", "SeatConfigEditPlugin_0", "mmc-phm-formplugin", new Object[]{}));
            }

            // 消息配置分录 字段
            DynamicObjectCollection msgEntry = model.getEntryEntity("message_entry");
            // Each message row needs its displayed body; row numbers in the message are 1-based,
            // so the first row is reported as 1.
            for (int i = 0; i < msgEntry.size(); i++) {
                DynamicObject dynamicObject = msgEntry.get(i);

                if (StringUtils.isBlank(dynamicObject.getString("message_show"))) {
                    msg.append(ResManager.loadKDString("请填写 消息配置第", "SeatConfigEditPlugin_1", "mmc-phm-formplugin", new Object[]{}))
                            .append(i + 1)
                            .append(ResManager.loadKDString("行: 消息正文\n", "SeatConfigEditPlugin_2", "mmc-phm-formplugin", new Object[]{}));
                }

            }

            // 操作配置分录 特征值类型的字段
            DynamicObjectCollection opTextEntry = model.getEntryEntity("optext_entry");
            // The eigenvalue checks and the action checks below run only when the operation-text
            // entry has at least one row; with an empty entry, none of them is applied.
            if (!opTextEntry.isEmpty()) {
                int eigenvalueCount = 0;
                // Counts the rows typed eigenvalue and checks that each such row has its hidden
                // eigenvalue id filled in.
                for (int i = 0; i < opTextEntry.size(); i++) {
                    final DynamicObject dynamicObject = opTextEntry.get(i);
                    final String type = dynamicObject.getString("type");
                    if (StringUtils.equals("eigenvalue", type)) {
                        eigenvalueCount++;
                        if (StringUtils.isBlank(dynamicObject.getString("eigenvalue"))) {
                            msg.append(ResManager.loadKDString("请填写 操作文本第", "SeatConfigEditPlugin_3", "mmc-phm-formplugin", new Object[]{}))
                                    .append(i + 1)
                                    .append(ResManager.loadKDString("行: 值\n", "SeatConfigEditPlugin_4", "mmc-phm-formplugin", new Object[]{}));
                        }
                    }
                }
                // 不能没有，并且只能有一行
                if (eigenvalueCount != 1) {
                    // No eigenvalue rows and two or more eigenvalue rows both produce this
                    // message; for example, types text, eigenvalue, eigenvalue give a count of 2.
                    // The action checks in the else branch run only when the count is exactly 1.
                    msg.append(ResManager.loadKDString("请填加 操作文本中类型为特征值的记录\n", "SeatConfigEditPlugin_5", "mmc-phm-formplugin", new Object[]{}));
                } else {
                    // 再校验 动作类型的
                    String radioValue = (String) this.getModel().getValue("radiogroup");
                    // Radio value "b" selects the bill-operation action, which needs a business
                    // object, an operation and a non-empty field-relation entry. Any other value
                    // takes the API branch, which needs a URL and a parameter entry.
                    if (StringUtils.equals("b", radioValue)) {

                        // 业务对象
                        Object bizObject = this.getModel().getValue("bizobject");
                        if (Objects.isNull(bizObject)) {
                            msg.append(ResManager.loadKDString("请填写 \"业务对象\"\n", "SeatConfigEditPlugin_6", "mmc-phm-formplugin", new Object[]{}));
                        }

                        // 操作方式
                        String operation = (String) this.getModel().getValue("operation");
                        if (StringUtils.isBlank(operation)) {
                            msg.append(ResManager.loadKDString("请填写 \"操作方式\"\n", "SeatConfigEditPlugin_7", "mmc-phm-formplugin", new Object[]{}));
                        }

                        // 字段关系分录
                        DynamicObjectCollection relationEntry = this.getModel().getEntryEntity("relation_entry");
                        if (relationEntry.isEmpty()) {
                            msg.append(ResManager.loadKDString("请填写 \"字段关系\"\n", "SeatConfigEditPlugin_8", "mmc-phm-formplugin", new Object[]{}));
                        } else {

                            // Both columns are checked for each row, so a row missing both fields
                            // produces two lines with the same row number.
                            for (int i = 0; i < relationEntry.size(); i++) {
                                final DynamicObject relationObj = relationEntry.get(i);

                                if (StringUtils.isBlank(relationObj.getString("detailfield"))) {
                                    msg.append(ResManager.loadKDString("请填写 字段关系第", "SeatConfigEditPlugin_9", "mmc-phm-formplugin", new Object[]{}))
                                            .append(i + 1)
                                            .append(ResManager.loadKDString("行: 明细字段\n", "SeatConfigEditPlugin_10", "mmc-phm-formplugin", new Object[]{}));
                                }

                                if (StringUtils.isBlank(relationObj.getString("billfield"))) {
                                    msg.append(ResManager.loadKDString("请填写 字段关系第", "SeatConfigEditPlugin_9", "mmc-phm-formplugin", new Object[]{}))
                                            .append(i + 1)
                                            .append(ResManager.loadKDString("行: 单据字段\n", "SeatConfigEditPlugin_11", "mmc-phm-formplugin", new Object[]{}));
                                }

                            }

                        }

                    } else {

                        String api = (String) this.getModel().getValue("url");
                        if (StringUtils.isBlank(api)) {
                            msg.append(ResManager.loadKDString("请填写 \"API地址\"\n", "SeatConfigEditPlugin_12", "mmc-phm-formplugin", new Object[]{}));
                        }

                        // The URL check above is independent of this one, so a missing URL and an
                        // empty parameter entry are reported together.
                        final DynamicObjectCollection paramEntry = this.getModel().getEntryEntity("param_entry");
                        if (paramEntry.isEmpty()) {
                            msg.append(ResManager.loadKDString("请填写 \"参数分录\"\n", "SeatConfigEditPlugin_13", "mmc-phm-formplugin", new Object[]{}));
                        } else {
                            for (int i = 0; i < paramEntry.size(); i++) {
                                final DynamicObject paramObj = paramEntry.get(i);
                                if (StringUtils.isBlank(paramObj.getString("param"))) {
                                    msg.append(ResManager.loadKDString("请填写 参数分录第", "SeatConfigEditPlugin_14", "mmc-phm-formplugin", new Object[]{}))
                                            .append(i + 1)
                                            .append(ResManager.loadKDString("行: 参数\n", "SeatConfigEditPlugin_15", "mmc-phm-formplugin", new Object[]{}));
                                }
                            }
                        }

                    }

                }
            }


            // A non-empty message means at least one check failed; the collected lines are shown
            // in one dialog and the save is cancelled.
            if (msg.length() != 0) {
                this.getView().showMessage(ResManager.loadKDString("数据校验", "SeatConfigEditPlugin_16", "mmc-phm-formplugin", new Object[]{}), msg.toString(), MessageTypes.Default);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        final String operateKey = args.getOperateKey();
        final OperationResult operationResult = args.getOperationResult();
        // Only a successful save returns data. A failed save, a missing result or any other
        // operation leaves the form open. The full data entity is handed to the parent page before
        // this form closes.
        if (StringUtils.equals("save", operateKey) && Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            // 操作成功，返回父页面
            final DynamicObject dataEntity = this.getModel().getDataEntity(true);
            this.getView().returnDataToParent(dataEntity);
            this.getView().close();
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Both show fields are text edits with a button; their button clicks arrive in click,
        // which opens the matching configuration dialog.
        TextEdit msgShowEdit = (TextEdit) this.getControl("message_show");
        msgShowEdit.addButtonClickListener(this);

        TextEdit condiShowEdit = (TextEdit) this.getControl("condition_show");
        condiShowEdit.addButtonClickListener(this);

        // Cell events from this grid and the parameter grid arrive in cellDoubleClick, which opens
        // dialogs for the value and paramsource cells.
        EntryGrid opTextEntry = this.getControl("optext_entry");
        opTextEntry.addCellClickListener(this);

        EntryGrid paramEntry = this.getControl("param_entry");
        paramEntry.addCellClickListener(this);

        // btnok is registered, but click acts only on the two show-field keys, so a btnok click
        // gets only the base class handling.
        Button button = this.getControl("btnok");
        button.addClickListener(this);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Both show fields sit in entry rows, so the stored data is read from the current row of
        // the entry that the edit belongs to.
        if (StringUtils.equals("message_show", key)
                || StringUtils.equals("condition_show", key)) {
            TextEdit textEdit = (TextEdit) control;
            // 当前分录行
            int row = this.getModel().getEntryCurrentRowIndex(textEdit.getEntryKey());

            String fieldKey, formId;
            // The chosen fieldKey also serves as the callback action id, which is how
            // closedCallBack tells a message-body result from a condition result.
            if (StringUtils.equals("message_show", key)) {
                // 单据字段
                fieldKey = "messagebody";
                // 消息配置对应表单 动态表单页面ID
                formId = "phm_message_body";
            } else {
                fieldKey = "condition";
                // 触发条件对应表单 动态表单页面ID
                formId = "phm_condition";
            }

            // Earlier data is kept in the field named fieldKey plus "_tag", e.g.
            // "messagebody_tag". It is passed to the dialog as "data" only when it is not blank;
            // otherwise the dialog gets a null parameter map.
            String data = (String) this.getModel().getValue(fieldKey + "_tag", row);
            Map<String, Object> params = null;
            if (StringUtils.isNotBlank(data)) {
                params = Maps.newHashMapWithExpectedSize(1);
                params.put("data", data);
            }

            CloseCallBack closeCallBack = new CloseCallBack(this, fieldKey);
            FormShowParameter formShowParameter = ShowFormUtils.assembleShowFormParam(formId, params, closeCallBack, ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Only the first entry of the change set is read, so rowIndex is the row of that first
        // change.
        final String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();

        // Editing the value column rebuilds the example label so that it shows the current
        // operation text.
        if (StringUtils.equals("value", name)) {
            // 更新示例
            modifyExampleText();
        } else if (StringUtils.equals("bizobject", name)) {
            // 业务对象值更新，更新关联字段
            updateBizObjectRelationCombo();
        } else if (StringUtils.equals("radiogroup", name)) {
            // 修改 动作的必录状态
            setMustInputStatus();
        } else if (StringUtils.equals("message_show", name)) {
            // 消息配置，消息正文改变
            if (StringUtils.isBlank(changeData.getNewValue())) {
                // Clearing the displayed message text also clears the stored body and its data, so
                // the hidden values do not outlive the visible text; these setValue calls pass no
                // row index.
                this.getModel().setValue("messagebody", null);
                this.getModel().setValue("messagebody_tag", null);
            }
        } else if (StringUtils.equals("condition_show", name)) {
            // 触发条件
            if (StringUtils.isBlank(changeData.getNewValue())) {
                // The same rule applies to the trigger condition: blank display text clears the
                // condition and its stored data.
                this.getModel().setValue("condition", null);
                this.getModel().setValue("condition_tag", null);
            }

        } else if (StringUtils.equals("type", name)) {
            // Choosing eigenvalue puts a placeholder in the value cell and greys it, because its
            // real content comes from the double-click dialog; any other type restores the normal
            // dark text.
            String newValue = (String) changeData.getNewValue();
            final boolean isEigenvalue = StringUtils.equals("eigenvalue", newValue);
            if (isEigenvalue) {
                // 值
                this.getModel().setValue("value", ResManager.loadKDString("双击维护", "SeatConfigEditPlugin_17", "mmc-phm-formplugin", new Object[]{}), rowIndex);
                setCellForeColor("optext_entry", "value", rowIndex, "#bbbbbb");
            } else {
                setCellForeColor("optext_entry", "value", rowIndex, "#333333");
            }
            // The eigenvalue option is hidden while a row is set to eigenvalue, which keeps a
            // single eigenvalue row; setting a row to another type shows the option again.
            updateTypeCombo(!isEigenvalue);
            modifyExampleText();
        } else if (StringUtils.equals("paramtype", name)) {
            // Parameter type "D" gets the same placeholder and grey colour on paramsource, whose
            // real value is then picked in the detail-field dialog opened by double-click.
            String newValue = (String) changeData.getNewValue();
            final boolean fromDetail = StringUtils.equals("D", newValue);
            if (fromDetail) {
                // 参数来源
                this.getModel().setValue("paramsource", ResManager.loadKDString("双击维护", "SeatConfigEditPlugin_17", "mmc-phm-formplugin", new Object[]{}), rowIndex);
                setCellForeColor("param_entry", "paramsource", rowIndex, "#bbbbbb");
            } else {
                setCellForeColor("param_entry", "paramsource", rowIndex, "#333333");
            }
        }

    }

    private void setCellForeColor(String entryKey, String fieldKey, int rowIndex, String foreColor) {

        // Styles a single cell. The colours are hex strings: "#bbbbbb" marks placeholders and
        // "#333333" marks real values in this plugin.
        EntryGrid entryGrid = this.getControl(entryKey);
        CellStyle cellStyle = new CellStyle();
        cellStyle.setFieldKey(fieldKey);
        cellStyle.setRow(rowIndex);
        cellStyle.setForeColor(foreColor);
        entryGrid.setCellStyle(Collections.singletonList(cellStyle));
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after the data is bound, so each list is built from the loaded values. The seat
        // list comes from the parent's parameter, the detail-field list from the saved eigenvalue
        // row, and the operation and bill-field lists from the saved business object. Required
        // flags and the example label follow the loaded radio value and rows.
        updateSeatCombo();
        updateEigenRelationCombo();
        updateBizObjectRelationCombo();
        setMustInputStatus();
        modifyExampleText();
    }

    /**
     * 弹出父页面时不需提示是否保存修改
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turning off the change check also covers the close done in afterDoOperation after a
        // successful save.
        e.setCheckDataChange(false);
    }

    /**
     * 特征值相关联字段
     * 此特征都有且只有一条记录配置
     */
    private void updateEigenRelationCombo() {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("optext_entry");
        // Only the first row typed eigenvalue is used. When no such row exists, the type combo and
        // the detail-field list are not touched.
        entryentity.stream()
                .filter(dynamicObject -> StringUtils.equals("eigenvalue", dynamicObject.getString("type")))
                .map(dynamicObject -> dynamicObject.getString("eigenvalue"))
                .findFirst()
                .ifPresent(eigenvalueId -> {
                    // 禁用 类型 字段中的 特征值 选项，有且只能有一个
                    updateTypeCombo(false);
                    // 明细字段
                    updateDetailFieldCombo(eigenvalueId);
                });
    }

    private void updateBizObjectRelationCombo() {
        // A null business object is allowed here; both combo updates then set empty item lists.
        DynamicObject bizObject = (DynamicObject) this.getModel().getValue("bizobject");
        // 更新 操作方式
        updateOperationCombo(bizObject);
        // 更新单据字段
        updateBillFieldCombo(bizObject);
    }


    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Only deletions in the operation-text entry need handling here.
        if (!StringUtils.equals("optext_entry", e.getEntryProp().getName())) {
            return;
        }

        // This runs before the rows are removed, so their types can still be read. One eigenvalue
        // row among the deleted rows is enough to drop the cached detail names and show the
        // eigenvalue option again, and the loop stops there.
        for (int rowIndex : e.getRowIndexs()) {
            final String type = (String) this.getModel().getValue("type", rowIndex);
            // 如果删除 特征值 需要重新启用 选项
            if (StringUtils.equals("eigenvalue", type)) {
                // 清缓存
                this.getPageCache().remove("detailName");
                updateTypeCombo(true);
                break;
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (!StringUtils.equals("optext_entry", e.getEntryProp().getName())) {
            return;
        }
        // The example text is rebuilt from the rows that remain after the deletion.
        modifyExampleText();
    }

    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        if (!StringUtils.equals("optext_entry", e.getEntryProp().getName())) {
            return;
        }
        // Moving a row rebuilds the example text from the rows in their new positions.
        modifyExampleText();
    }

    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        if (!StringUtils.equals("optext_entry", e.getEntryProp().getName())) {
            return;
        }
        // Same rebuild as a move up, for the downward move.
        modifyExampleText();
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        // Double clicks from both registered grids arrive here. Each branch reads a type column of
        // the clicked row to decide whether a dialog is needed; other field keys are ignored.
        String fieldKey = cellClickEvent.getFieldKey();
        int row = cellClickEvent.getRow();
        if (StringUtils.equals("value", fieldKey)) {
            // 值
            String type = (String) this.getModel().getValue("type", row);
            // Only a value cell on an eigenvalue row opens the eigenvalue dialog; text rows are
            // edited in place.
            if (StringUtils.equals("eigenvalue", type)) {

                CloseCallBack closeCallBack = new CloseCallBack(this, "eigenvalue");
                Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(2);

                // 传 引擎中心 页面id && 引擎id
                final FormShowParameter currentParamter = this.getView().getFormShowParameter();
                // The dialog gets the parent page id and the bizModelId that the parent passed to
                // this form, the same pair that updateDetailFieldCombo uses to look up components.
                customParams.put("bizModelPageId", currentParamter.getParentPageId());
                customParams.put("bizModelId", currentParamter.getCustomParam("bizModelId"));

                FormShowParameter formShowParameter = ShowFormUtils.assembleShowFormParam("phm_action_eigenvalue",
                        customParams, closeCallBack, ShowType.Modal);
                this.getView().showForm(formShowParameter);
            }
        } else if (StringUtils.equals("paramsource", fieldKey)) {
            String source = (String) this.getModel().getValue("paramtype", row);
            // Parameter type "D" opens the detail-field dialog with the detail names that
            // updateDetailFieldCombo cached as JSON. If no eigenvalue has been chosen yet, or its
            // row was deleted, nothing is cached under that key.
            if (StringUtils.equals("D", source)) {
                // 取 特征组件中 明细概览的 数据
                Map<String, Object> params = new HashMap<>(2);
                params.put("detailName", this.getPageCache().get("detailName"));
                // 弹出 明细字段维护
                CloseCallBack closeCallBack = new CloseCallBack(this, "paramsource");
                FormShowParameter formShowParameter = ShowFormUtils.assembleShowFormParam("phm_detail_field",
                        params, closeCallBack, ShowType.Modal);
                this.getView().showForm(formShowParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {

        super.closedCallBack(event);
        String actionId = event.getActionId();
        // A null return value leaves the form unchanged whichever dialog closed.
        Object returnData = event.getReturnData();
        if (Objects.isNull(returnData)) {
            return;
        }

        // The action ids are the ones given to the CloseCallBack objects in click and
        // cellDoubleClick; any other id is ignored.
        switch (actionId) {
            case "messagebody":
                // 消息正文的回调
                fillMsgBody(returnData);
                break;
            case "condition":
                // 触发条件的回调
                fillCondition(returnData);
                break;
            case "eigenvalue":
                // 动作配置值的 特征值 回调
                fillEigenvalue(returnData);
                break;
            case "paramsource":
                fillParamSource(returnData);
                break;
            default:
        }

    }

    private void fillParamSource(Object returnData) {

        // Expects a Tuple: item1 becomes the stored paramvalue and item2 replaces the paramsource
        // placeholder, whose colour is then reset. Both setValue calls pass no row index, and the
        // colour is applied to the current param_entry row.
        if (returnData instanceof Tuple) {
            IDataModel model = this.getModel();
            Tuple<String, String> tuple = (Tuple<String, String>) returnData;
            model.setValue("paramvalue", tuple.item1);
            model.setValue("paramsource", tuple.item2);
            int rowIndex = model.getEntryCurrentRowIndex("param_entry");
            setCellForeColor("param_entry", "paramsource", rowIndex, "#333333");
        }

    }


    private void fillEigenvalue(Object returnData) {
        // The map carries action_eigenvalue, which is shown in the value cell, and eigencomponent,
        // which is stored in the eigenvalue column and used to reload the detail fields.
        if (returnData instanceof Map) {
            IDataModel model = this.getModel();
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            // 特征值说明
            model.setValue("value", returnMap.get("action_eigenvalue"));
            // 隐藏字段，控件ID
            String eigenvalueId = (String) returnMap.get("eigencomponent");
            model.setValue("eigenvalue", eigenvalueId);
            // 刷新 关联字段 下拉列表
            updateDetailFieldCombo(eigenvalueId);
            // 恢复值单元格的字体颜色
            int rowIndex = this.getModel().getEntryCurrentRowIndex("optext_entry");
            // Drops the placeholder grey that propertyChanged applied to this cell when the type
            // was set.
            setCellForeColor("optext_entry", "value", rowIndex, "#333333");
            // 关联字段分录 清空
            DynamicObjectCollection entryEntity = model.getEntryEntity("relation_entry");
            // A new eigenvalue component brings new detail-field options, so any earlier detail
            // field in the relation rows is cleared. The rows are changed directly on the data
            // objects, so the grid is then refreshed explicitly.
            entryEntity.forEach(dynamicObject -> {
                dynamicObject.set("detailfield", null);
            });
            this.getView().updateView("relation_entry");
        }
    }

    private void setMustInputStatus() {

        String radioValue = (String) this.getModel().getValue("radiogroup");
        // Radio value "b" makes the business object, operation, detail field, bill field and
        // relation entry mandatory, and the URL, param and parameter entry optional; any other
        // value reverses both groups.
        final boolean isBillOperate = StringUtils.equals("b", radioValue);
        setMustInput(isBillOperate, "bizobject", "operation", "detailfield", "billfield");
        setMustInput(!isBillOperate, "url", "param");

        setEntryMustInput(isBillOperate, "relation_entry");
        setEntryMustInput(!isBillOperate, "param_entry");

    }

    private void setEntryMustInput(boolean value, String entryentity) {
        // Sets the required flag on the entry's model property rather than on a control.
        EntryProp entryProp = (EntryProp) this.getModel().getProperty(entryentity);
        entryProp.setEntryMustInput(value);
    }

    private void setMustInput(boolean value, String... keys) {
        for (String key : keys) {
            Control control = this.getControl(key);
            // Controls that are not field edits are skipped. The flag is set on both the control
            // and its property, and only FieldProp and BasedataProp properties receive it.
            if (control instanceof FieldEdit) {
                FieldEdit fieldEdit = (FieldEdit) control;
                fieldEdit.setMustInput(value);
                IDataEntityProperty property = fieldEdit.getProperty();
                if (property instanceof FieldProp) {
                    ((FieldProp) property).setMustInput(value);
                } else if (property instanceof BasedataProp) {
                    ((BasedataProp) property).setMustInput(value);
                }
            }
        }
    }

    private void updateBillFieldCombo(DynamicObject bizObject) {
        List<ComboItem> comboItems;
        if (Objects.isNull(bizObject)) {
            comboItems = Collections.emptyList();
        } else {
            // The business object's number is the entity key used to fetch its metadata.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizObject.getString("number"));
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            // Lists the top-level properties except entries and properties without a display name;
            // each property name becomes the stored value and its display name the caption.
            comboItems = properties.stream()
                    // 普通字段
                    .filter(property -> (!(property instanceof EntryProp)) && StringUtils.isNotBlank(property.getDisplayName()))
                    .map(property -> {
                        ComboItem comboItem = new ComboItem();
                        comboItem.setValue(property.getName());
                        comboItem.setCaption(property.getDisplayName());
                        return comboItem;
                    }).collect(Collectors.toList());
        }

        ComboEdit comboEdit = this.getControl("billfield");
        comboEdit.setComboItems(comboItems);
    }

    /**
     * 根据业务对象更新 操作方式
     *
     * @param bizObject 业务对象
     */
    private void updateOperationCombo(DynamicObject bizObject) {
        List<ComboItem> comboItems;
        if (Objects.isNull(bizObject)) {
            comboItems = Collections.emptyList();
        } else {
            // Operations are fetched by the business object's primary key as a string. Only
            // operations whose type counts as an entity operation are listed, with the localized
            // name map as caption and the operation key as value.
            List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(bizObject.getPkValue().toString());
            comboItems = dataEntityOperate
                    .stream()
                    .filter(operationMeta -> {
                        String operationType = (String) operationMeta.get("type");
                        return OperationTypeCache.isEntityOperation(operationType);
                    })
                    .map(operationMeta -> {
                        ComboItem comboItem = new ComboItem();
                        comboItem.setCaption(LocaleString.fromMap((Map<String, Object>) operationMeta.get("name")));
                        comboItem.setValue((String) operationMeta.get("key"));
                        return comboItem;
                    }).collect(Collectors.toList());
        }

        ComboEdit comboEdit = this.getControl("operation");
        comboEdit.setComboItems(comboItems);
    }

    /**
     * 根据特征值组件ID查询明细模型集合
     * 特征组件只能有一个明细概览
     *
     * @param eigenvalueId 特征组件ID
     */
    private void updateDetailFieldCombo(String eigenvalueId) {
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // If no components are found, the method returns early and leaves both the cached names
        // and the detail-field list unchanged.
        List<ComponentInfo> componentInfos = ComponentUtil.getDetailFromEigenvalue(formShowParameter.getParentPageId(), eigenvalueId);
        if (componentInfos.isEmpty()) {
            return;
        }

        // 取引擎ID
        final Object bizModelId = formShowParameter.getCustomParam("bizModelId");
        // Only the first component is used. Its name map is cached as JSON for the
        // parameter-source dialog and becomes the detail-field list, with map keys as values and
        // map values as captions.
        final Map<String, String> nameMap = ComponentUtil.getNameFromDetailSet(bizModelId, componentInfos.get(0).getComponentId());
        // 保存明细字段到页面缓存
        this.getPageCache().put("detailName", SerializationUtils.toJsonString(nameMap));
        List<ComboItem> comboItems = nameMap.entrySet().stream()
                .map(entry -> new ComboItem(new LocaleString(entry.getValue()), entry.getKey()))
                .collect(Collectors.toList());
        ComboEdit comboEdit = this.getControl("detailfield");
        comboEdit.setComboItems(comboItems);
    }

    /**
     * 类型显示：文本说明、特征值
     * 更新类型的下拉值
     *
     * @param showEigenvalue 是否显示 特征值
     */
    private void updateTypeCombo(boolean showEigenvalue) {
        ComboEdit comboEdit = (ComboEdit) this.getControl("type");
        List<ComboItem> comboItems = new ArrayList<>(2);
        ComboItem comboItem1 = new ComboItem(new LocaleString(ResManager.loadKDString("文本", "SeatConfigEditPlugin_18", "mmc-phm-formplugin", new Object[]{})), "text");
        comboItems.add(comboItem1);
        ComboItem comboItem2 = new ComboItem(new LocaleString(ResManager.loadKDString("特征值", "SeatConfigEditPlugin_19", "mmc-phm-formplugin", new Object[]{})), "eigenvalue");
        // The eigenvalue item is always included, and a false flag hides it rather than removing
        // it; the text item is always visible.
        comboItem2.setItemVisible(showEigenvalue);
        comboItems.add(comboItem2);
        comboEdit.setComboItems(comboItems);
    }


    private void updateSeatCombo() {

        // The parent may pass seatValue as a JSON array of seat values; when it is absent, an
        // empty array is used. Every SeatEnum except OTHER is offered unless its value appears in
        // that array.
        Object seatComboData = this.getView().getFormShowParameter().getCustomParam("seatValue");
        JSONArray seatSet = Objects.isNull(seatComboData) ? new JSONArray() : (JSONArray) seatComboData;

        List<ComboItem> comboItems = Arrays.stream(SeatEnum.values())
                .filter(seatEnum -> seatEnum != SeatEnum.OTHER && !seatSet.contains(seatEnum.getValue()))
                .map(seatEnum -> new ComboItem(new LocaleString(seatEnum.getName()), seatEnum.getValue()))
                .collect(Collectors.toList());

        ComboEdit comboEdit = this.getControl("seat");
        comboEdit.setComboItems(comboItems);
    }

    /**
     * condition_show  显示 已配置
     * condition_tag   数据
     * success
     */
    private void fillCondition(Object returnData) {
        if (returnData instanceof Map) {
            Map<String, Object> params = (Map<String, Object>) returnData;
            IDataModel model = this.getModel();
            // The display text becomes a fixed localized label, while the dialog's data and
            // success values go to condition_tag and success; all three are set without a row
            // index.
            model.setValue("condition_show", ResManager.loadKDString("已配置", "SeatConfigEditPlugin_20", "mmc-phm-formplugin", new Object[]{}));
            model.setValue("condition_tag", params.get("data"));
            model.setValue("success", params.get("success"));
        }
    }


    /**
     * message_show 显示例子
     * messagebody 消息正文
     * messagebody_tag 数据
     */
    private void fillMsgBody(Object returnData) {
        if (returnData instanceof Map) {
            IDataModel model = this.getModel();
            Map<String, String> params = (Map<String, String>) returnData;
            // The dialog's example text fills both the visible message_show and the stored
            // messagebody. Its data goes to messagebody_tag, which click later passes back to the
            // dialog.
            model.setValue("message_show", params.get("example"));
            model.setValue("messagebody", params.get("example"));
            model.setValue("messagebody_tag", params.get("data"));
        }
    }

    private void modifyExampleText() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("optext_entry");
        // SeatUtils builds the label text from the operation-text rows. It is called after
        // binding, after edits to the value and type columns, and after row deletes and moves.
        String text = SeatUtils.getText(entryEntity, false);
        Label label = this.getControl("example");
        label.setText(text);
    }
}
