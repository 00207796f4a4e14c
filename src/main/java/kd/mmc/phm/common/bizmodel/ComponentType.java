/*
 * Lists the component types of the business model designer; each value is the form key of its
 * property panel. It can find a type from its stored value and list all types as a value-to-name
 * map.
 */
package kd.mmc.phm.common.bizmodel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 业务模型设计器的组件类型，值为组件属性面板的表单标识（保存在 phm_component.type）
 */
public enum ComponentType {
    /** 要素 */
    ELEMENT("phm_bizmodel_element", "要素"),
    /** 调节 */
    ADJUSTMENT("phm_bizmodel_adjustment", "调节"),
    /** 连线 */
    CONNECTION("phm_bizmodel_connection", "连线"),
    /** 特征值 */
    EIGENVALUE("phm_eigen_component", "特征值"),
    /** 明细 */
    DETAIL("phm_detail", "明细"),
    /** 查询 */
    QUERY("phm_bizmodel_query", "查询"),
    /** 文本 */
    TEXT("phm_bizmodel_text", "文本");

    private final String value;
    private final String name;

    ComponentType(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * 按值（表单标识）取类型，没有时为 null
     */
    public static ComponentType fromValue(String value) {
        for (ComponentType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 全部类型：值 -> 名称
     */
    public static Map<String, String> getAll() {
        // A new map on each call; LinkedHashMap keeps declaration order, so ELEMENT comes first
        // and TEXT last.
        Map<String, String> all = new LinkedHashMap<>(8);
        for (ComponentType type : values()) {
            all.put(type.value, type.name);
        }
        return all;
    }
}
