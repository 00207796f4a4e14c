/*
 * Holds one group in the canvas component bar: a group name and a map from component type value to
 * name.
 */
package kd.mmc.phm.common.bizmodel;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 画布组件栏的一组组件：组名，和组内可绘制的组件类型（值 -> 名称）
 */
public class ElementGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Starts as an empty ordered map; the two-argument constructor replaces it with the caller's
     * map.
     */
    private Map<String, String> components = new LinkedHashMap<>(8);

    public ElementGroup() {
    }

    /**
     * Keeps the map it is given as is, so later changes to it by the caller show up here.
     */
    public ElementGroup(String name, Map<String, String> components) {
        this.name = name;
        this.components = components;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getComponents() {
        return components;
    }

    public void setComponents(Map<String, String> components) {
        this.components = components;
    }
}
