/*
 * Builds the designer's view of a business model from its saved rows in phm_component. Each row
 * becomes a ComponentInfo keyed by component id. The ComponentInfo starts with its type's
 * defaults, and the JSON stored in data_tag is laid over them. Detail components' properties are
 * turned into canvas table, style and grid objects, with numeric properties read through toInt.
 * Run results are narrowed to the model's eigenvalue components and reduced to display strings,
 * and deal formats one data value by a precision setting. Both wrapperComponentInfo overloads read
 * the database on every call, and nothing is kept between calls.
 */
package kd.mmc.phm.common.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.phm.common.bizmodel.ComponentType;
import kd.mmc.phm.common.bizmodel.DetailStyle;
import kd.mmc.phm.common.bizmodel.DetailTable;
import kd.mmc.phm.common.bizmodel.ElementGroup;
import kd.mmc.phm.common.info.ComponentInfo;
import kd.mmc.phm.common.info.DetailGridInfo;

/**
 * 业务模型设计器：从 phm_component 读出模型的组件信息，组装画布用的明细表格和样式
 */
public class DesignerUtils {

    private static final String PHM_COMPONENT = "phm_component";

    /**
     * 明细每页默认行数
     */
    private static final int DEFAULT_PAGE_SIZE = 10;

    private DesignerUtils() {
    }

    /**
     * 模型已保存的组件信息：组件 id -> 组件信息
     */
    @SuppressWarnings("unchecked")
    public static Map<String, ComponentInfo> wrapperComponentInfo(long bizModelId) {
        // Insertion order follows the query's "id" ordering, so callers iterating the map see
        // components in saved order; a repeated component id keeps its last row.
        Map<String, ComponentInfo> componentInfoMap = new LinkedHashMap<>(16);
        QFilter[] filters = new QFilter("bizmodel", "=", bizModelId).toArray();
        for (DynamicObject component : QueryServiceHelper.query(PHM_COMPONENT, "component,parent,type,data_tag", filters, "id")) {
            // newComponentInfo supplies the type's default properties and must-input fields before
            // any saved data is applied; a null type gets a bare ComponentInfo.
            ComponentType componentType = ComponentType.fromValue(component.getString("type"));
            ComponentInfo componentInfo = newComponentInfo(componentType);
            componentInfo.setComponentId(component.getString("component"));
            componentInfo.setComponentType(componentType);
            componentInfo.setBizModelId(bizModelId);
            // A blank parent becomes null, so callers can test for "no owning element" with a
            // single null check.
            componentInfo.setElementId(StringUtils.isBlank(component.getString("parent")) ? null : component.getString("parent"));
            String dataTag = component.getString("data_tag");
            if (StringUtils.isNotBlank(dataTag)) {
                // Saved properties are merged over the defaults, so any key in data_tag replaces
                // the type's default value for that key.
                componentInfo.getProperties().putAll((Map<String, Object>) SerializationUtils.fromJsonString(dataTag, HashMap.class));
            }
            // 新增来源的特征值，值配置相关字段必录（与特征值属性面板一致）
            if (componentType == ComponentType.EIGENVALUE && "new".equals(componentInfo.getProperties().get("source"))) {
                Map<String, String> mustInputFields = componentInfo.getMustInputFields();
                mustInputFields.remove("eigenedit");
                mustInputFields.put("valuetype", ResManager.loadKDString("值类型", "DesignerUtils_0", "mmc-phm-common"));
                mustInputFields.put("set", ResManager.loadKDString("值配置", "DesignerUtils_1", "mmc-phm-common"));
            }
            componentInfoMap.put(componentInfo.getComponentId(), componentInfo);
        }
        return componentInfoMap;
    }

    private static ComponentInfo newComponentInfo(ComponentType componentType) {
        if (componentType == null) {
            return new ComponentInfo();
        }
        switch (componentType) {
            case ELEMENT:
                return ComponentInfo.initElementInfo();
            case ADJUSTMENT:
                return ComponentInfo.initAdjustmentInfo();
            case CONNECTION:
                return ComponentInfo.initConnectionInfo();
            case EIGENVALUE:
                return ComponentInfo.initEigenvalueInfo();
            case DETAIL:
                return ComponentInfo.initDetailInfo(new HashMap<String, Object>(0));
            case QUERY:
                return ComponentInfo.initQueryInfo();
            // Every other non-null type falls through to the text defaults.
            default:
                return ComponentInfo.initTextInfo();
        }
    }

    /**
     * 把来源模型的组件信息复制到目标集合，归属改为当前模型
     *
     * @param target            目标集合
     * @param bizModelId        当前模型
     * @param sourceBizModelId  来源模型
     */
    public static Map<String, ComponentInfo> wrapperComponentInfo(Map<String, ComponentInfo> target, long bizModelId, long sourceBizModelId) {
        // The source model is reread from the database, so the copies are fresh objects. Only
        // their bizModelId changes and their component ids are kept, so an id already in target is
        // overwritten.
        for (ComponentInfo componentInfo : wrapperComponentInfo(sourceBizModelId).values()) {
            componentInfo.setBizModelId(bizModelId);
            target.put(componentInfo.getComponentId(), componentInfo);
        }
        // The same target map that was passed in is returned, already modified.
        return target;
    }

    /**
     * 明细组件在画布上的表格
     *
     * @param componentInfo 明细组件
     * @param isRunning     是否运行态
     */
    public static DetailTable wrapperDetailTable(ComponentInfo componentInfo, boolean isRunning) {
        Map<String, Object> properties = componentInfo.getProperties();
        DetailTable detailTable = new DetailTable();
        detailTable.setId(componentInfo.getComponentId());
        detailTable.setName((String) properties.get("name"));
        detailTable.setX(properties.get("x"));
        detailTable.setY(properties.get("y"));
        detailTable.setWidth(properties.get("width"));
        detailTable.setHeight(properties.get("height"));
        // The page size is taken from the derived style, so table and style agree, including the
        // default of 10 when pagerow is missing.
        DetailStyle detailStyle = wrapperDetailStyle(properties);
        detailTable.setStyle(detailStyle);
        detailTable.setPageSize(detailStyle.getPageSize());
        detailTable.setRunning(isRunning);
        // Only a Boolean true hides the table at runtime; a string "true" or a null leaves it
        // shown.
        detailTable.setHide(Boolean.TRUE.equals(properties.get("hide_runtime")));
        return detailTable;
    }

    /**
     * 明细组件属性中的样式：背景色、字体颜色、字号、每页行数
     */
    public static DetailStyle wrapperDetailStyle(Map<String, Object> properties) {
        DetailStyle detailStyle = new DetailStyle();
        detailStyle.setBackColor((String) properties.get("backcolor"));
        detailStyle.setFontColor((String) properties.get("fontcolor"));
        // Font size falls back to 0 and rows per page to DEFAULT_PAGE_SIZE: a pagerow of "20"
        // gives 20, while a missing or blank pagerow gives 10.
        detailStyle.setFontSize(toInt(properties.get("fontsize"), 0));
        detailStyle.setPageSize(toInt(properties.get("pagerow"), DEFAULT_PAGE_SIZE));
        return detailStyle;
    }

    /**
     * 明细组件的表格样式：没有组件时为默认样式
     */
    public static DetailGridInfo wrapperDetailGridInfo(ComponentInfo componentInfo) {
        // With no component an empty map is used, so every value below takes its default and the
        // key is null, which gives a default grid.
        Map<String, Object> properties = componentInfo == null ? new HashMap<String, Object>(0) : componentInfo.getProperties();
        DetailStyle detailStyle = wrapperDetailStyle(properties);
        DetailGridInfo detailGridInfo = new DetailGridInfo();
        detailGridInfo.setKey(componentInfo == null ? null : componentInfo.getComponentId());
        detailGridInfo.setBackColor(detailStyle.getBackColor());
        detailGridInfo.setFontColor(detailStyle.getFontColor());
        detailGridInfo.setFontSize(detailStyle.getFontSize());
        detailGridInfo.setPageRow(detailStyle.getPageSize());
        detailGridInfo.setFieldCount(toInt(properties.get("field_count"), 0));
        detailGridInfo.setWidth(toInt(properties.get("width"), 0));
        detailGridInfo.setHeight(toInt(properties.get("height"), 0));
        return detailGridInfo;
    }

    /**
     * 运行结果中本模型特征值的显示值：特征值组件 id -> 值；没有结果时为空
     */
    public static Map<String, Object> getFormatEigenvalue(Map<String, Serializable> datas, Object bizModelId) {
        // A null result map yields an empty map; otherwise the values are first narrowed to this
        // model's eigenvalue components and then turned into display values.
        return datas == null ? new LinkedHashMap<String, Object>(0) : getFormatEigenvalue(getHandledEigenvalue(datas, bizModelId));
    }

    private static int toInt(Object value, int defaultValue) {
        // Numbers are truncated toward zero by intValue, so 12.9 becomes 12.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // Strings are trimmed and parsed as BigDecimal before truncation, so " 15.6 " gives 15.
        // Null or blank gives the default, and text that is not a number makes the BigDecimal
        // constructor throw NumberFormatException.
        return value == null || StringUtils.isBlank(value.toString()) ? defaultValue : new java.math.BigDecimal(value.toString().trim()).intValue();
    }

    /**
     * 画布组件栏：可绘制的组件类型
     */
    public static List<ElementGroup> getElementGroup() {
        // All component types go into a single group labelled with the localised text for
        // "component".
        Map<String, String> components = ComponentType.getAll();
        List<ElementGroup> elementGroups = new ArrayList<>(1);
        elementGroups.add(new ElementGroup(ResManager.loadKDString("组件", "DesignerUtils_2", "mmc-phm-common"), components));
        return elementGroups;
    }

    /**
     * 按精度设置显示数据中的一个值，显示值写回数据并返回：数值按设置显示，结果表（rows）中的数值逐个按设置显示
     *
     * @param dataMap  数据：key -> 值
     * @param precinfo 精度设置：key -> 设置（ispercent 百分比、decimal 小数位）的 JSON
     * @param dataKey  数据中值的 key
     * @param precKey  精度设置的 key；没有该设置时值不变
     */
    @SuppressWarnings("unchecked")
    public static Object deal(Map<String, Object> dataMap, String precinfo, String dataKey, String precKey) {
        Object value = dataMap.get(dataKey);
        // precinfo is a JSON object keyed by setting name; a blank precinfo or a missing key
        // returns the value untouched and writes nothing back.
        Object setting = StringUtils.isBlank(precinfo) ? null : JSONObject.parseObject(precinfo).get(precKey);
        if (setting == null || value == null) {
            return value;
        }
        // The setting may be stored as a nested JSON object or as a JSON string, so it is parsed
        // again from its text form.
        JSONObject settings = JSONObject.parseObject(setting.toString());
        // A missing ispercent counts as false, and a missing decimal keeps the number's own scale.
        boolean percent = Boolean.TRUE.equals(settings.getBoolean("ispercent"));
        Integer decimal = settings.getInteger("decimal");
        if (value instanceof Map) {
            // The result table is copied before its rows are replaced, so the caller's original
            // table map and row lists are not altered. Only numeric cells are formatted; other
            // cells are kept as they are.
            Map<String, Object> table = new LinkedHashMap<>((Map<String, Object>) value);
            List<List<Object>> rows = new ArrayList<>();
            for (List<Object> row : (List<List<Object>>) table.get("rows")) {
                List<Object> formattedRow = new ArrayList<>(row.size());
                for (Object cell : row) {
                    formattedRow.add(cell instanceof Number ? formatNumber((Number) cell, percent, decimal) : cell);
                }
                rows.add(formattedRow);
            }
            table.put("rows", rows);
            value = table;
        } else if (value instanceof Number) {
            // A plain number becomes a formatted string: 0.12345 with ispercent true and decimal 2
            // gives "12.35%".
            value = formatNumber((Number) value, percent, decimal);
        }
        // The value is written back even when it is neither a table nor a number, in which case it
        // is unchanged.
        dataMap.put(dataKey, value);
        return value;
    }

    private static String formatNumber(Number number, boolean percent, Integer decimal) {
        // Building from the text form keeps what the number prints as, so the double 0.1 stays 0.1
        // instead of its full binary expansion.
        BigDecimal value = new BigDecimal(number.toString());
        if (percent) {
            // Percent moves the decimal point two places before rounding, so the rounding applies
            // to the percentage: 0.12345 becomes 12.345, then 12.35 at two places with HALF_UP.
            value = value.movePointRight(2);
        }
        if (decimal != null) {
            value = value.setScale(decimal, RoundingMode.HALF_UP);
        }
        // toPlainString avoids exponent notation, so very large or very small values print as
        // plain digits.
        return value.toPlainString() + (percent ? "%" : "");
    }

    /**
     * 模型是否已有保存的组件
     */
    public static boolean exists(Object bizModelId) {
        // True as soon as any phm_component row carries this model id.
        return QueryServiceHelper.exists(PHM_COMPONENT, new QFilter("bizmodel", "=", bizModelId).toArray());
    }

    /**
     * 模型中一个组件的保存行（component, type, data_tag）
     */
    public static DataSet queryComponent(Object bizModelId, String componentId) {
        // Both conditions are joined with and, so the data set only holds rows of this component
        // id in this model.
        QFilter[] filters = new QFilter("bizmodel", "=", bizModelId).and(new QFilter("component", "=", componentId)).toArray();
        return QueryServiceHelper.queryDataSet(DesignerUtils.class.getName(), PHM_COMPONENT, "component,type,data_tag", filters, null);
    }

    /**
     * 运行结果中本模型特征值的值：特征值组件 id -> 值
     */
    public static Map<String, Object> getHandledEigenvalue(Map<String, Serializable> datas, Object bizModelId) {
        Map<String, Object> eigenvalues = new LinkedHashMap<>(16);
        // bizModelId is read through its text form, so it must print as a whole number: a Long or
        // the String "1001" both work, while a non-numeric value throws NumberFormatException.
        for (ComponentInfo info : ComponentUtil.getAllComponentInfoByType(Long.parseLong(bizModelId.toString()), ComponentType.EIGENVALUE)) {
            // Only eigenvalue components whose id is a key in the results are copied, so keys that
            // do not belong to these components are dropped; a key present with a null value is
            // kept as null.
            if (datas.containsKey(info.getComponentId())) {
                eigenvalues.put(info.getComponentId(), datas.get(info.getComponentId()));
            }
        }
        return eigenvalues;
    }

    /**
     * 特征值的显示：只有一个值的结果表显示该值，多个值的结果表原样；小数去掉末尾的 0，空为空串
     */
    public static Map<String, Object> getFormatEigenvalue(Map<String, Object> eigenvalues) {
        Map<String, Object> formatted = new LinkedHashMap<>(16);
        for (Map.Entry<String, Object> entry : eigenvalues.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                List<?> rows = (List<?>) ((Map<?, ?>) value).get("rows");
                // A table counts as a single value only when it has exactly one row with exactly
                // one cell. Rows [[5.50]] unwrap to 5.50, while [[1,2]] or a table without rows
                // stays a map.
                boolean single = rows != null && rows.size() == 1 && ((List<?>) rows.get(0)).size() == 1;
                value = single ? ((List<?>) rows.get(0)).get(0) : value;
            }
            // BigDecimal values lose trailing zeros and print without an exponent, so 5.50 becomes
            // "5.5" and 100.00 becomes "100". Null becomes an empty string, and other values use
            // toString.
            formatted.put(entry.getKey(), value instanceof Map ? value : value instanceof BigDecimal
                    ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value == null ? "" : value.toString());
        }
        return formatted;
    }
}
