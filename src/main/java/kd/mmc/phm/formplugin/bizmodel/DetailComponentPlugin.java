/*
 * Edits the properties of a detail component inside the component editor. Clicking the
 * field-configuration button or the action-eigenvalue field opens a modal form. The
 * field-configuration modal's returned map is written back as a field count, a localized label and
 * a JSON tag. While the "style" tab is current, any property change rebuilds the component's style
 * from its cached info and pushes it to a custom control; otherwise, clearing the
 * field-configuration text also clears the stored field-set data.
 */
package kd.mmc.phm.formplugin.bizmodel;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.mmc.phm.common.info.ComponentInfo;
import kd.mmc.phm.common.util.ComponentUtil;
import kd.mmc.phm.common.util.DesignerUtils;
import kd.mmc.phm.common.util.ShowFormUtils;

/**
 * 八爪鱼数据模型--组件编辑页面--明细组件属性面板 
 */
public class DetailComponentPlugin extends AbstractConfigurePlugin {

	private static final String FIELD_SET_ENTITY = "phm_field_set";
	private static final String FIELD_COUNT = "field_count";
	/**
	 * The same key names the button-edit control and the close-callback id, so closedCallBack can
	 * tell which modal produced a return.
	 */
	private static final String FIELD_CONFIGURATION = "field_configuration";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 字段配置
		TextEdit fieldSetEdit = this.getControl(FIELD_CONFIGURATION);
		// Without this registration, the button on the field-configuration edit would never reach
		// click.
		fieldSetEdit.addButtonClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// eigencomponent holds the id of a component on the parent page; its cached info is looked
		// up so the field shows that component's name rather than its id.
		String eigenvalue = (String) this.getModel().getValue("eigencomponent");
		if (StringUtils.isNotBlank(eigenvalue)) {
			this.getModel().endInit();
			ComponentInfo componentInfo = ComponentUtil.getComponentInfo(getView().getFormShowParameter().getParentPageId(), eigenvalue);
			this.getModel().setValue("action_eigenvalue", componentInfo.getProperties().get("name"));
		}
	}
	
	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		// 字段配置
		if (StringUtils.equals(FIELD_CONFIGURATION, control.getKey())) {
			// The current count and any saved JSON are passed so the modal opens with the existing
			// configuration.
			int fieldCount = (int) this.getModel().getValue(FIELD_COUNT);
			Map<String, Object> customParams = new HashMap<>(4);
			customParams.put("fieldCount", fieldCount);
			String dataJson = (String) this.getModel().getValue("field_set_data_tag");
			if (StringUtils.isNotBlank(dataJson)) {
				customParams.put("data", dataJson);
			}
			CloseCallBack closeCallBack = new CloseCallBack(this, FIELD_CONFIGURATION);
			FormShowParameter formShowParameter = ShowFormUtils.assembleShowFormParam(FIELD_SET_ENTITY, customParams, closeCallBack, ShowType.Modal);
			this.getView().showForm(formShowParameter);
			// 触发事件执行
		} else if (StringUtils.equals("action_eigenvalue", control.getKey())) {
			CloseCallBack closeCallBack = new CloseCallBack(this, "action_eigenvalue");
			Map<String, Object> customParams = new HashMap<>(4);
			customParams.put("isFromDetailComponent", Boolean.TRUE);
			// The parent page id locates the component cache, and the model id comes from the
			// parent view's own show parameters.
			customParams.put("bizModelPageId", this.getView().getFormShowParameter().getParentPageId());
			customParams.put("bizModelId", this.getView().getParentView().getFormShowParameter().getCustomParam("bizModelId"));
			FormShowParameter formShowParameter = ShowFormUtils.assembleShowFormParam("phm_action_eigenvalue", customParams, closeCallBack, ShowType.Modal);
			this.getView().showForm(formShowParameter);
		} else {
			super.click(evt);
		}
	}
	
	@Override
	 public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		Object returnData = event.getReturnData();
		// A return from another modal, or return data that is not a Map, leaves the model
		// untouched.
		if (StringUtils.equals(FIELD_CONFIGURATION, actionId) && returnData instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> params = (Map<String, Object>) returnData;
			this.getModel().setValue(FIELD_COUNT, params.get("count"));
			// The label is non-blank, so the clearing branch in propertyChanged does not match
			// this value.
			this.getModel().setValue(FIELD_CONFIGURATION, ResManager.loadKDString("已配置", "DetailComponentPlugin_0", "mmc-phm-formplugin", new Object[0]));
			this.getModel().setValue("field_set_data_tag", params.get("data"));
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String name = e.getProperty().getName();
		// Only the first entry of the change set is read.
		final ChangeData changeData = e.getChangeSet()[0];
		final Object newValue = changeData.getNewValue();
		// tab 切换值 
		Tab tabPanel = this.getControl("tabap");
		// This branch is taken for any property while the style tab is current, so the
		// blank-configuration check below is then skipped.
		if (StringUtils.equals("style", tabPanel.getCurrentTab())) {
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			String bizModelPageId = formShowParameter.getParentPageId();
			String componentId = (String) formShowParameter.getCustomParam("componentId");
			ComponentInfo componentInfo = ComponentUtil.getComponentInfo(bizModelPageId, componentId);
			Map<String, Object> params = Maps.newHashMapWithExpectedSize(3);
			params.put("Action", "updateDetailStyle");
			params.put("id", componentId);
			// 内置封装颜色
			params.put("style", DesignerUtils.wrapperDetailStyle(componentInfo.getProperties()));
			this.setCustomControlData(params);
			// 字段配置改变--删除字段配置属性数据
		} else if (StringUtils.equals(FIELD_CONFIGURATION, name) && StringUtils.isBlank((String) newValue)) {
			this.getModel().setValue("field_set_data", null);
			this.getModel().setValue("field_set_data_tag", null);
		}
	}
	
}
