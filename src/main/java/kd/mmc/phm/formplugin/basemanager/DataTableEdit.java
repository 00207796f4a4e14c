/*
 * Prefills and guards a form that describes a data table's fields. When the form is opened with a
 * "sortedColLabels" custom parameter, new data gets one locked entry row per column, named in
 * lower case and typed from "colTypes". Submit then passes the whole custom-parameter map as the
 * "params" option. If "datas.rows" is empty, submit is first cancelled behind a Yes/No prompt, and
 * a Yes sets a page-cache flag and resubmits. Disable ignores references from
 * phm_eigenvalue_releation, and closing returns the status value to the parent.
 */
package kd.mmc.phm.formplugin.basemanager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.phm.common.enums.VType;
import kd.mmc.phm.common.util.EntryUtils;

/**
 * 维护数据表信息表单
 *
 **/
public class DataTableEdit extends AbstractFormPlugin {

    /**
     * 分录字段标识
     */
    private static final String[] FIELDS = {"fieldname", "fieldtype"};

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("sortedColLabels")) {
            IDataModel model = getModel();
            Object createOrgId = customParams.get("createorg");
            model.setValue("createorg", createOrgId);
            // Each label yields a row whose values follow FIELDS order: the lower-cased name for
            // fieldname and the SQL type for fieldtype.
            JSONArray sortedColLabels = (JSONArray) customParams.get("sortedColLabels");
            JSONObject colTypes = (JSONObject) customParams.get("colTypes");
            List<List<Object>> values = Lists.newArrayListWithExpectedSize(sortedColLabels.size());
            for (Object sortedColLabel : sortedColLabels) {
                List<Object> value = Lists.newArrayListWithExpectedSize(FIELDS.length);
                String sortedColLabelStr = sortedColLabel.toString();
                value.add(sortedColLabelStr.toLowerCase());
                // The label in its original case is the key looked up in colTypes, even though the
                // stored name is lower-cased.
                value.add(convertValue(sortedColLabelStr, colTypes));
                values.add(value);
            }
            // Existing entry rows are cleared so the entry holds exactly the generated rows.
            getModel().deleteEntryData("entryentity");
            EntryUtils.batchCreateEntryRow(this.getView(), "entryentity", FIELDS, values);
            // Re-caching the show parameter keeps the added useorgId, so it is part of the map
            // serialized at submit.
            customParams.put("useorgId", String.valueOf(createOrgId));
            this.getView().cacheFormShowParameter();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("sortedColLabels")) {
            // Generated columns are locked and the two advconbaritemap items are disabled only
            // when the form was opened with column labels.
            EntryUtils.setColumnLock(this.getView(), "entryentity", true, FIELDS);
            this.getView().setEnable(Boolean.FALSE, "advconbaritemap", "advconbaritemap1");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if ("submit".equals(formOperate.getOperateKey())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (customParams.containsKey("sortedColLabels")) {
                final Map<String, Object> datas = (Map<String, Object>) customParams.get("datas");
                final List<List<Object>> rows = (List<List<Object>>) datas.get("rows");
                OperateOption option = formOperate.getOption();

                String yes = this.getPageCache().get("yes");
                // Once the flag is present, empty rows no longer prompt and submit goes straight
                // on to set the params option.
                if(yes == null) {
                    if (rows.isEmpty()) {
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("submit", this);
                        this.getView().showConfirm(ResManager.loadKDString("数据为空，是否继续建表"
                                , "DataTableEdit_0", "mmc-phm-formplugin", new Object[0])
                                , MessageBoxOptions.YesNo, confirmCallBackListener);
                        // This first submit is cancelled; confirmCallBack resubmits it on Yes.
                        args.setCancel(true);
                        return;
                    }
                }
                option.setVariableValue("params", SerializationUtils.toJsonString(customParams));
            }
        } else if("disable".equals(formOperate.getOperateKey())) {
            OperateOption option = formOperate.getOption();
            option.setVariableValue("ignorerefentityids", "phm_eigenvalue_releation");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Any answer other than Yes leaves the submit cancelled and the flag unset.
        if ("submit".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            this.getPageCache().put("yes", "1");
            this.getView().invokeOperation("submit");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Runs on every close and returns the current status field value to the parent.
        this.getView().returnDataToParent(this.getModel().getValue("status"));
    }

    /**
     * Maps a column's type name to an SQL type: STRING gives NVARCHAR, BIGINT and DECIMAL keep
     * their names, and TIMESTAMP and DATE both give DATETIME. A missing or other type returns
     * null. For example, colTypes {"Amount":"DECIMAL"} with label Amount gives "DECIMAL".
     */
    private String convertValue(String sortedColLabel, JSONObject colTypes) {
        String fieldType = null;
        String vType = colTypes.getString(sortedColLabel);
        //获取建表sql参数所需字段信息
        if  (VType.STRING.name().equals(vType)){
            fieldType = "NVARCHAR";
        } else if  (VType.BIGINT.name().equals(vType)){
            fieldType = "BIGINT";
        } else if  (VType.DECIMAL.name().equals(vType)){
            fieldType = "DECIMAL";
        } else if  ((VType.TIMESTAMP.name().equals(vType)) || (VType.DATE.name().equals(vType))){
            fieldType = "DATETIME";
        }
        return fieldType;
    }
}
