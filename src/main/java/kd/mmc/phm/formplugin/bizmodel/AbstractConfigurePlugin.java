/*
 * Base for the property panels of components on the business-model designer. The panel opens from
 * the designer's page, whose page cache holds the component infos keyed by component id.
 * afterCreateNewData copies the component's properties into the panel's fields, propertyChanged
 * writes each edited field back into that cached map, and subclasses call addStyle or
 * setCustomControlData to push changes to the designer's canvas control. The component id arrives
 * as the panel's custom parameter componentId.
 */
package kd.mmc.phm.formplugin.bizmodel;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.phm.common.info.ComponentInfo;
import kd.mmc.phm.common.util.ComponentUtil;

/**
 * 业务模型设计器的组件属性面板基类：面板打开时从设计器页面缓存载入组件属性，每次修改写回缓存，
 * 并把画布需要的变化发给设计器的画布控件
 */
public abstract class AbstractConfigurePlugin extends AbstractFormPlugin {

    private static final String COMPONENT_ID = "componentId";
    private static final String CUSTOM_CONTROL = "customcontrolap";
    private static final String ACTION_EIGENVALUE = "action_eigenvalue";
    private static final String EIGENCOMPONENT = "eigencomponent";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 触发事件（选择特征值）
        if (this.getModel().getDataEntityType().getProperty(ACTION_EIGENVALUE) != null) {
            Control control = this.getControl(ACTION_EIGENVALUE);
            control.addClickListener(this);
        }
    }

    /**
     * 载入组件属性：面板有的字段取缓存中的值。初始化到绑定数据后才结束，期间的赋值不写回。
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Initialization begins before the null check, so afterBindData still ends it even when no
        // component info is found.
        this.getModel().beginInit();
        ComponentInfo componentInfo = this.getComponentInfo();
        if (componentInfo == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : componentInfo.getProperties().entrySet()) {
            // Properties with no matching field on this panel are skipped.
            if (this.getModel().getDataEntityType().getProperty(entry.getKey()) != null) {
                this.getModel().setValue(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getModel().endInit();
    }

    /**
     * 字段的新值写回组件属性
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change of the set is written back.
        ChangeData changeData = e.getChangeSet()[0];
        String pageId = this.getView().getFormShowParameter().getParentPageId();
        // The whole map is read from the designer page's cache, changed, and put back under the
        // same page id; a component id missing from the map leaves the cache unchanged.
        Map<String, ComponentInfo> componentInfoMap = ComponentUtil.getComponentInfoMap(pageId);
        ComponentInfo componentInfo = componentInfoMap.get(this.getComponentId());
        if (componentInfo == null) {
            return;
        }
        Object newValue = changeData.getNewValue();
        if (newValue instanceof DynamicObject) {
            newValue = ((DynamicObject) newValue).getPkValue();
        } else if (newValue instanceof BigDecimal) {
            // Base data is stored by its primary key, and decimals as plain text without trailing
            // zeros, so 12.500 becomes "12.5".
            newValue = ((BigDecimal) newValue).stripTrailingZeros().toPlainString();
        }
        componentInfo.getProperties().put(e.getProperty().getName(), newValue);
        ComponentUtil.putComponentInfoMapCache(componentInfoMap, pageId);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        // 选择的特征值：名称显示在触发事件，组件 id 记在 eigencomponent
        if (StringUtils.equals(ACTION_EIGENVALUE, event.getActionId()) && returnData instanceof Map) {
            Map<?, ?> eigenvalue = (Map<?, ?>) returnData;
            this.getModel().setValue(ACTION_EIGENVALUE, eigenvalue.get(ACTION_EIGENVALUE));
            this.getModel().setValue(EIGENCOMPONENT, eigenvalue.get(EIGENCOMPONENT));
        }
    }

    /**
     * 给设计器画布发送数据
     */
    protected void setCustomControlData(Map<String, Object> data) {
        // The canvas control is on the designer page, which is this panel's parent view, under the
        // key customcontrolap.
        CustomControl customControl = this.getView().getParentView().getControl(CUSTOM_CONTROL);
        customControl.setData(data);
    }

    /**
     * 画布上本组件的一项样式
     */
    protected void addStyle(String styleKey, Object value) {
        Map<String, Object> params = new HashMap<>(4);
        // The canvas receives Action addStyle along with the component id, the style key and its
        // value.
        params.put("Action", "addStyle");
        params.put("id", this.getComponentId());
        params.put("key", styleKey);
        params.put("value", value);
        this.setCustomControlData(params);
    }

    protected String getComponentId() {
        return (String) this.getView().getFormShowParameter().getCustomParam(COMPONENT_ID);
    }

    protected ComponentInfo getComponentInfo() {
        return ComponentUtil.getComponentInfo(this.getView().getFormShowParameter().getParentPageId(), this.getComponentId());
    }
}
