/*
 * Keeps the designer's components in the page cache as one JSON map from component id to
 * ComponentInfo, stored under the key componentInfo. Each read decodes the whole map afresh and
 * each write re-encodes the whole map. A caller that changes a component must therefore store the
 * same decoded map back, or the change is lost. Lookups filter the map by ComponentType. Details
 * are linked to eigenvalues through their eigencomponent property, and query components are linked
 * to other components through the keys of their comparison_data_tag JSON. The two validators
 * return messages instead of throwing.
 */
package kd.mmc.phm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.PageCache;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.mmc.phm.common.bizmodel.ComponentType;
import kd.mmc.phm.common.info.ComponentInfo;

/**
 * 业务模型设计器页面缓存（"componentInfo"）中的组件信息：读写、查找、必录和引用校验
 */
public class ComponentUtil {

    private static final String CACHEKEY_COMPONENTINFO = "componentInfo";

    private static final String EIGENCOMPONENT = "eigencomponent";

    private static final String COMPARISON_DATA_TAG = "comparison_data_tag";

    private ComponentUtil() {
    }

    /**
     * 页面缓存中的组件信息：组件 id -> 组件信息，没有时为空集合
     */
    public static Map<String, ComponentInfo> getComponentInfoMap(String pageId) {
        String json = new PageCache(pageId).get(CACHEKEY_COMPONENTINFO);
        // A missing or blank cache entry gives an empty insertion-ordered map, so callers can add
        // to it and store it without a null check.
        return StringUtils.isBlank(json) ? new LinkedHashMap<String, ComponentInfo>(16) : JsonUtil.fromJsonStringByComponentInfo(json);
    }

    public static void putComponentInfoMapCache(Map<String, ComponentInfo> componentInfoMap, String pageId) {
        // Replaces the whole cached map, so the caller must pass the complete map and not only the
        // changed entries.
        new PageCache(pageId).put(CACHEKEY_COMPONENTINFO, JsonUtil.toJsonString(componentInfoMap));
    }

    public static ComponentInfo getComponentInfo(String pageId, String componentId) {
        return getComponentInfoMap(pageId).get(componentId);
    }

    /**
     * 给定 id 中有组件信息的那些
     */
    public static List<ComponentInfo> getComponentInfoByIds(String pageId, List<String> ids) {
        Map<String, ComponentInfo> componentInfoMap = getComponentInfoMap(pageId);
        // Keeps the order of ids. Ids without an entry are dropped, so the result can be shorter
        // than ids, and a repeated id gives a repeated entry.
        return ids.stream().map(componentInfoMap::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public static List<ComponentInfo> getAllComponentInfoByType(String pageId, ComponentType componentType) {
        return ofType(getComponentInfoMap(pageId), componentType);
    }

    /**
     * 模型已保存的某类组件
     */
    public static List<ComponentInfo> getAllComponentInfoByType(long bizModelId, ComponentType componentType) {
        return ofType(DesignerUtils.wrapperComponentInfo(bizModelId), componentType);
    }

    private static List<ComponentInfo> ofType(Map<String, ComponentInfo> componentInfoMap, ComponentType componentType) {
        // Compares the enum by identity, so components whose type is null never match.
        return componentInfoMap.values().stream().filter(info -> info.getComponentType() == componentType).collect(Collectors.toList());
    }

    /**
     * 要素中的特征值
     */
    public static List<ComponentInfo> getEigenvalueInfoList(String pageId, String elementId) {
        return getAllComponentInfoByType(pageId, ComponentType.EIGENVALUE).stream()
                .filter(info -> StringUtils.equals(elementId, info.getElementId())).collect(Collectors.toList());
    }

    /**
     * 不在任何要素中的特征值
     */
    public static List<ComponentInfo> getEigenInfoNotInElement(String pageId) {
        return getAllComponentInfoByType(pageId, ComponentType.EIGENVALUE).stream()
                .filter(info -> StringUtils.isBlank(info.getElementId())).collect(Collectors.toList());
    }

    public static void removeComponentInfo(String pageId, String[] ids) {
        Map<String, ComponentInfo> componentInfoMap = getComponentInfoMap(pageId);
        // Ids that are not present are ignored, and the map is written back even when nothing was
        // removed.
        for (String id : ids) {
            componentInfoMap.remove(id);
        }
        putComponentInfoMapCache(componentInfoMap, pageId);
    }

    /**
     * 触发事件关联到该特征值的明细
     */
    public static List<ComponentInfo> getDetailFromEigenvalue(String pageId, String eigenvalueId) {
        return detailsOf(getAllComponentInfoByType(pageId, ComponentType.DETAIL), eigenvalueId);
    }

    public static List<ComponentInfo> getDetailFromEigenvalueByBizId(long bizModelId, String eigenvalueId) {
        return detailsOf(getAllComponentInfoByType(bizModelId, ComponentType.DETAIL), eigenvalueId);
    }

    private static List<ComponentInfo> detailsOf(List<ComponentInfo> details, String eigenvalueId) {
        // A blank eigenvalueId matches no detail, even a detail whose eigencomponent is also
        // blank. The cast expects eigencomponent to be stored as text.
        return details.stream().filter(info -> StringUtils.isNotBlank(eigenvalueId)
                && StringUtils.equals(eigenvalueId, (String) info.getProperties().get(EIGENCOMPONENT))).collect(Collectors.toList());
    }

    /**
     * 有明细关联的特征值
     */
    public static List<ComponentInfo> getEigensFromDetail(String pageId) {
        Map<String, ComponentInfo> componentInfoMap = getComponentInfoMap(pageId);
        // Collects the eigencomponent values of all details and skips details without one. These
        // values are later matched against component ids by equality.
        Set<Object> eigenIds = ofType(componentInfoMap, ComponentType.DETAIL).stream()
                .map(info -> info.getProperties().get(EIGENCOMPONENT)).filter(Objects::nonNull).collect(Collectors.toSet());
        // Both passes use the same decoded map, so an eigenvalue appears once even when several
        // details point to it.
        return ofType(componentInfoMap, ComponentType.EIGENVALUE).stream()
                .filter(info -> eigenIds.contains(info.getComponentId())).collect(Collectors.toList());
    }

    /**
     * 必录、重复校验：每个组件未填的必录字段，特征值编码、名称的重复；没有问题时为空
     */
    public static List<String> mustValidate(String pageId) {
        List<String> messages = new ArrayList<>(16);
        Map<String, ComponentInfo> componentInfoMap = getComponentInfoMap(pageId);
        for (ComponentInfo info : componentInfoMap.values()) {
            List<String> missing = new ArrayList<>(4);
            // getMustInputFields maps a property key to the label shown in the message. A field
            // counts as missing when its value is null or its text is blank, so a value of 0 or
            // false counts as filled.
            for (Map.Entry<String, String> field : info.getMustInputFields().entrySet()) {
                Object value = info.getProperties().get(field.getKey());
                if (value == null || StringUtils.isBlank(value.toString())) {
                    missing.add(field.getValue());
                }
            }
            // Gives one message per component that lists all its missing labels joined by 、. For
            // example, two missing labels A and B give "type[label]：A、B必录；".
            if (!missing.isEmpty()) {
                messages.add(String.format(ResManager.loadKDString("%s：%s必录；", "ComponentUtil_0", "mmc-phm-common"),
                        describe(info), String.join("、", missing)));
            }
        }
        List<ComponentInfo> eigenvalues = ofType(componentInfoMap, ComponentType.EIGENVALUE);
        // The duplicate checks cover eigenvalues only and run after the must-input pass, so
        // duplicate messages come after the missing-field messages.
        messages.addAll(duplicates(eigenvalues, "number", ResManager.loadKDString("特征值编码[%s]重复；", "ComponentUtil_1", "mmc-phm-common")));
        messages.addAll(duplicates(eigenvalues, "name", ResManager.loadKDString("特征值名称[%s]重复；", "ComponentUtil_2", "mmc-phm-common")));
        return messages;
    }

    private static List<String> duplicates(List<ComponentInfo> infos, String key, String format) {
        // Insertion order lists duplicates in the order they first appear. Blank values are not
        // counted, so several unnamed eigenvalues are not reported. For example, numbers A, B, A
        // give counts {A=2, B=1} and one message, for A.
        Map<String, Integer> counts = new LinkedHashMap<>(16);
        for (ComponentInfo info : infos) {
            Object value = info.getProperties().get(key);
            if (value != null && StringUtils.isNotBlank(value.toString())) {
                counts.merge(value.toString(), 1, Integer::sum);
            }
        }
        return counts.entrySet().stream().filter(entry -> entry.getValue() > 1).map(entry -> String.format(format, entry.getKey()))
                .collect(Collectors.toList());
    }

    /**
     * 组件的显示：类型名[名称或编码或 id]
     */
    private static String describe(ComponentInfo info) {
        Map<String, Object> properties = info.getProperties();
        // Uses the name, then the number, then the component id, taking the first one that is not
        // blank. For example, a blank name and number E01 give "type[E01]". The casts expect name
        // and number to be text.
        Object label = StringUtils.isNotBlank((String) properties.get("name")) ? properties.get("name")
                : StringUtils.isNotBlank((String) properties.get("number")) ? properties.get("number") : info.getComponentId();
        // A component with no type shows only the bracketed label.
        return (info.getComponentType() == null ? "" : info.getComponentType().getName()) + "[" + label + "]";
    }

    /**
     * 引用校验：要删除的组件被其他（不删除的）组件引用时，列出引用；没有引用时为空串。
     * 明细的触发事件引用特征值，公式特征值的值配置引用其他特征值，查询组件的对比配置引用明细和特征值。
     */
    public static String refValidate(String pageId, List<ComponentInfo> componentInfos) {
        // Components that are being removed are skipped as referrers, so references among
        // components deleted together are not reported.
        Set<String> removing = componentInfos.stream().map(ComponentInfo::getComponentId).collect(Collectors.toSet());
        StringBuilder message = new StringBuilder();
        for (ComponentInfo other : getComponentInfoMap(pageId).values()) {
            if (removing.contains(other.getComponentId())) {
                continue;
            }
            Map<String, Object> properties = other.getProperties();
            // Checks each remaining component against each removed one and adds one message per
            // referencing pair. Messages are concatenated, each ending with its own ；.
            for (ComponentInfo info : componentInfos) {
                String id = info.getComponentId();
                boolean referenced;
                if (other.getComponentType() == ComponentType.DETAIL) {
                    referenced = StringUtils.equals(id, (String) properties.get(EIGENCOMPONENT));
                } else if (other.getComponentType() == ComponentType.EIGENVALUE) {
                    // A calculated eigenvalue counts as referencing id when the text of value_tag
                    // contains id anywhere in it.
                    referenced = "cal".equals(properties.get("valuetype")) && properties.get("value_tag") != null
                            && properties.get("value_tag").toString().contains(id);
                } else if (other.getComponentType() == ComponentType.QUERY) {
                    // A query counts as referencing id when any comparison key equals id or starts
                    // with id followed by _.
                    referenced = comparisonKeys(other).stream().anyMatch(key -> refersTo(key, id));
                } else {
                    referenced = false;
                }
                if (referenced) {
                    message.append(String.format(ResManager.loadKDString("%s被%s引用；", "ComponentUtil_3", "mmc-phm-common"),
                            describe(info), describe(other)));
                }
            }
        }
        return message.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> comparisonData(ComponentInfo query) {
        Object tag = query.getProperties().get(COMPARISON_DATA_TAG);
        // A missing or blank tag gives an empty map, so a query without comparison config
        // references nothing. Each call decodes a new map.
        return tag == null || StringUtils.isBlank(tag.toString()) ? new LinkedHashMap<String, Object>(0)
                : (Map<String, Object>) SerializationUtils.fromJsonString(tag.toString(), LinkedHashMap.class);
    }

    private static Set<String> comparisonKeys(ComponentInfo query) {
        return comparisonData(query).keySet();
    }

    /**
     * 对比配置的 key 是否指向该组件：key 为组件 id，或以"组件 id_"开头
     */
    private static boolean refersTo(String key, String componentId) {
        // For the id abc, the keys abc and abc_name match but abcd does not, because the
        // underscore is required after the id.
        return key.equals(componentId) || key.startsWith(componentId + "_");
    }

    /**
     * 特征值改动后，更新查询组件对比配置中该特征值的显示名称
     */
    public static void updateQueryComponent(String pageId, String componentId) {
        Map<String, ComponentInfo> componentInfoMap = getComponentInfoMap(pageId);
        ComponentInfo eigenvalue = componentInfoMap.get(componentId);
        // An unknown componentId leaves the cache untouched.
        if (eigenvalue == null) {
            return;
        }
        boolean changed = false;
        for (ComponentInfo query : ofType(componentInfoMap, ComponentType.QUERY)) {
            Map<String, Object> comparisonData = comparisonData(query);
            for (Map.Entry<String, Object> entry : comparisonData.entrySet()) {
                if (refersTo(entry.getKey(), componentId)) {
                    // Sets each matching key, including keys with a suffix, to the eigenvalue's
                    // current name and overwrites its previous value.
                    entry.setValue(eigenvalue.getProperties().get("name"));
                    changed = true;
                }
            }
            // Re-encodes the tag for every query, but these changes reach the cache only through
            // the single write below, which happens when at least one key matched.
            query.getProperties().put(COMPARISON_DATA_TAG, SerializationUtils.toJsonString(comparisonData));
        }
        if (changed) {
            putComponentInfoMapCache(componentInfoMap, pageId);
        }
    }

    /**
     * 明细组件保存的字段配置（phm_field_set），没有配置时为 null
     */
    @SuppressWarnings("unchecked")
    public static DynamicObject getDetailFieldSet(Object bizModelId, String componentId) {
        // Try-with-resources closes the DataSet on every path, including the early null returns.
        // Only the first row is read.
        try (DataSet dataSet = DesignerUtils.queryComponent(bizModelId, componentId)) {
            if (!dataSet.hasNext()) {
                return null;
            }
            Row row = dataSet.next();
            // data_tag holds the component's properties as JSON. The field set is a serialized
            // phm_field_set nested inside it under field_set_data_tag.
            Map<String, Object> properties = (Map<String, Object>) SerializationUtils.fromJsonString(row.getString("data_tag"), HashMap.class);
            Object fieldSet = properties == null ? null : properties.get("field_set_data_tag");
            if (fieldSet == null || StringUtils.isBlank(fieldSet.toString())) {
                return null;
            }
            // Only the first deserialized object is returned.
            return (DynamicObject) DynamicObjectSerializeUtil.deserialize(fieldSet.toString(), EntityMetadataCache.getDataEntityType("phm_field_set"))[0];
        }
    }

    /**
     * 明细字段：字段名 -> 别名
     */
    public static Map<String, String> getNameFromDetailSet(Object bizModelId, String componentId) {
        // Returns an empty map, never null, when no field set is configured.
        Map<String, String> names = new LinkedHashMap<>(16);
        DynamicObject fieldSet = getDetailFieldSet(bizModelId, componentId);
        if (fieldSet != null) {
            for (DynamicObject field : fieldSet.getDynamicObjectCollection("field_entryentity")) {
                // Keeps entry order, and a repeated field_name keeps the alias from its last row.
                names.put(field.getString("field_name"), field.getString("field_alias"));
            }
        }
        return names;
    }
}
