/*
 * Describes one designer component and builds preset instances of it. The init factories create an
 * instance and fill mustInputFields from alternating key and label arguments, and initDetailInfo
 * also copies canvas geometry into properties. clone gives the copy its own properties and
 * mustInputFields maps, so editing one component's settings leaves the other alone, although the
 * values inside the maps are still shared.
 */
package kd.mmc.phm.common.info;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.phm.common.bizmodel.ComponentType;

/**
 * 业务模型设计器中一个组件的信息：所属模型、类型、所在要素、属性面板的属性值和必录字段（字段 -> 名称）
 */
public class ComponentInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String componentId;
    private ComponentType componentType;
    private long bizModelId;
    private String elementId;
    /**
     * Starts as an empty HashMap so callers can put entries without a null check; setProperties
     * can replace it, including with null.
     */
    private Map<String, Object> properties = new HashMap<>(16);
    /**
     * Insertion-ordered, so required fields are listed in the order init received them.
     */
    private Map<String, String> mustInputFields = new LinkedHashMap<>(8);

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public ComponentType getComponentType() {
        return componentType;
    }

    public void setComponentType(ComponentType componentType) {
        this.componentType = componentType;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Map<String, String> getMustInputFields() {
        return mustInputFields;
    }

    public void setMustInputFields(Map<String, String> mustInputFields) {
        this.mustInputFields = mustInputFields;
    }

    /**
     * 复制组件信息，属性和必录字段为新的集合
     */
    @Override
    public Object clone() {
        try {
            // super.clone copies every field shallowly, so both map fields would point at the
            // original's maps until they are replaced just below.
            ComponentInfo info = (ComponentInfo) super.clone();
            info.properties = new HashMap<>(properties);
            info.mustInputFields = new LinkedHashMap<>(mustInputFields);
            return info;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable; wrapping the exception keeps
            // clone free of checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Arguments come in key/label pairs: init("name", label) adds one entry. An odd count makes
     * mustInputs[i + 1] run past the end and throws ArrayIndexOutOfBoundsException. A repeated key
     * keeps its first position but takes the later label.
     */
    private static ComponentInfo init(String... mustInputs) {
        ComponentInfo info = new ComponentInfo();
        for (int i = 0; i < mustInputs.length; i += 2) {
            info.mustInputFields.put(mustInputs[i], mustInputs[i + 1]);
        }
        return info;
    }

    /**
     * Shared localized label for the name field, used by both the eigenvalue preset and the detail
     * preset.
     */
    private static String name() {
        return ResManager.loadKDString("名称", "ComponentInfo_0", "mmc-phm-common");
    }

    /**
     * No required fields: the element, adjustment, connection, query and text presets all equal a
     * fresh empty instance.
     */
    public static ComponentInfo initElementInfo() {
        return init();
    }

    public static ComponentInfo initAdjustmentInfo() {
        return init();
    }

    public static ComponentInfo initConnectionInfo() {
        return init();
    }

    /**
     * 特征值：来源未选“新增”时，编码、名称和特征值必录
     */
    public static ComponentInfo initEigenvalueInfo() {
        return init("number", ResManager.loadKDString("编码", "ComponentInfo_1", "mmc-phm-common"), "name", name(),
                "eigenedit", ResManager.loadKDString("特征值", "ComponentInfo_2", "mmc-phm-common"));
    }

    /**
     * 明细：画布给出的位置和大小作为属性，运行时默认显示
     */
    public static ComponentInfo initDetailInfo(Map<String, Object> data) {
        ComponentInfo info = init("name", name(), "field_configuration", ResManager.loadKDString("字段配置", "ComponentInfo_3", "mmc-phm-common"));
        // Copies only the geometry keys that are present and non-null; missing keys are left out
        // rather than stored as null. data itself must not be null.
        for (String key : new String[]{"x", "y", "width", "height"}) {
            if (data.get(key) != null) {
                info.properties.put(key, data.get(key));
            }
        }
        // Always starts as false whatever data holds, since the loop above copies only the four
        // geometry keys.
        info.properties.put("hide_runtime", Boolean.FALSE);
        return info;
    }

    public static ComponentInfo initQueryInfo() {
        return init();
    }

    public static ComponentInfo initTextInfo() {
        return init();
    }
}
