/*
 * Shows a saved fill-data history record as a read-only spreadsheet. When new data is created, it
 * loads the history named by the "resource" custom parameter. If that history links a template, it
 * copies template and version fields into the model. It then rebuilds the sheets from the stored
 * JSON and locks the sheet and toolbar. A float-menu item toggles the dimension panel, with its
 * state kept in the page cache, and closing the page hands the page id back to the parent view.
 */
package kd.mmc.phm.formplugin.bizmodel.billtemp;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.phm.common.spread.SpreadUtils;
import kd.mmc.phm.formplugin.bizmodel.spread.AbstractReportPlugin;

public class WorkStationHistoryBillPlugin extends AbstractReportPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registering "floatmenuap" is what routes its menu clicks into itemClick; without it the
        // panel toggle is never reached.
        this.addItemClickListeners("floatmenuap");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object resourceId = this.getView().getFormShowParameter().getCustomParam("resource");
        // When the form is opened without a "resource" parameter, the model and the spreadsheet
        // stay empty.
        if (resourceId == null) {
            return;
        }
        // 获取当前历史记录版本
        DynamicObject history = BusinessDataServiceHelper.loadSingle(resourceId, "phm_filldata_history");
        long templateId = history.getLong("template_id");
        // 设置模板信息
        if (templateId != 0) {
            // A template id of 0 means no template is linked, so every model field below is left
            // unset. The spreadsheet is still rebuilt from the history record.
            DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "phm_billtemp");
            getModel().setValue("resnumber", template.get("number"));
            getModel().setValue("resname", template.get("number"));
            getModel().setValue("createorg", template.get("createorg"));
            getModel().setValue("biztype", template.get("biztype"));
            getModel().setValue("billtemptype", template.get("group"));
            getModel().setValue("ctrlstrategy", template.get("ctrlstrategy"));
            getModel().setValue("datatables", template.get("datatables"));
            getModel().setValue("billtemps", template.get("billtemps"));
            // 保存模板时记录了角色填写的参数
            getModel().setValue("role", history.get("roles"));
            // 设置历史版本信息
            getModel().setValue("versionnumber", history.get("number"));
            getModel().setValue("versionrule", history.get("versionrule"));
            getModel().setValue("creator", history.get("creator"));
            getModel().setValue("createtime", history.get("createtime"));
            getModel().setValue("modifier", history.get("modifier"));
            getModel().setValue("modifytime", history.get("modifytime"));
        }

        // 重建当前所有sheet
        String spreadJson = history.getString("spreadjson_tag");
        // The sheets come from the JSON stored on the history record, so the view shows that saved
        // version's cell content.
        getSpreadContainer().rebuildSpread(spreadJson);
        
        // 界面显示元素
        getSpreadContainer().lockSheet();
        getSpreadContainer().closeToolbar();
        List<String> defaultLockToolbarItems = SpreadUtils.getDefaultLockToolbarItems();
        // "UploadFile" is added to the default locked items, so uploading is blocked as well on
        // this read-only view.
        defaultLockToolbarItems.add("UploadFile");
        getSpreadContainer().lockToolbarItems(true, defaultLockToolbarItems);

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String pageId = this.getView().getPageId();
        Map<String, Object> map = new HashMap<>();
        map.put("pageId", pageId);
        // The parent receives a map holding only this page's id, which lets it tell which child
        // page closed.
        this.getView().returnDataToParent(map);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "floatmenuitemap":
                this.clickFloatShowOrHide();
                break;
        }
    }

    protected void clickFloatShowOrHide() {

        // On the first click the cached value is absent and so is not "false", which means the
        // panel is hidden first. Each later click flips the state.
        String isShow = getPageCache().get("isFieldsShow");
        if (StringUtils.equals("false", isShow)) {
            this.getView().setVisible(Boolean.TRUE, "pagedimspanel");
            this.getPageCache().put("isFieldsShow", "true");
        } else {
            this.getView().setVisible(Boolean.FALSE, "pagedimspanel");
            this.getPageCache().put("isFieldsShow", "false");
        }

    }

}
