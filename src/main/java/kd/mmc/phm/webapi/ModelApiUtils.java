/*
 * Turns a raw calculation-result map into the JSON payload used for display. The payload holds an
 * "Action" marker, a detail table for each "detail"-prefixed entry, and formatted eigenvalues.
 * Each table pairs the raw value with the component configuration for its key, loaded for the
 * model through DesignerUtils. That configuration supplies the page size, style, hide flag and a
 * map of field names to aliases. The field configuration is a serialized phm_field_set object;
 * rows of its first element give the names and aliases.
 */
package kd.mmc.phm.webapi;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.mmc.phm.common.bizmodel.DetailStyle;
import kd.mmc.phm.common.bizmodel.DetailTable;
import kd.mmc.phm.common.info.ComponentInfo;
import kd.mmc.phm.common.util.DesignerUtils;
import kd.mmc.phm.common.util.TableUtils;

public class ModelApiUtils {

    /**
     * 结果数据处理，返回展示结果
     * @param bizmodeid 业务模型ID
     * @param result 计算结果
     * @return resultJson 结果
     */
    public static String dealData(Object bizmodeid, Object result) {
        // A result that is not a Map yields null, and callers pass that straight into their
        // success response.
        if (result instanceof Map) {
            Map<String, Serializable> datas = ((Map<String, Serializable>)result);
            //展示所需数据准备
            //存放所有数据
            Map<String, Object> params = Maps.newHashMapWithExpectedSize(3);
            //为标签控制
            params.put("Action", "showAll");
            //为表格标签准备
            List<DetailTable> detailTables = getDetailTable(datas,bizmodeid);
            params.put("details",detailTables);
            Map<String, DetailTable> details =
                detailTables.stream().collect(Collectors.toMap(DetailTable::getId, detailTable -> detailTable));
            //为报警灯标签准备
            Map<String, Object> handledEigenvalue = DesignerUtils.getHandledEigenvalue(datas,bizmodeid);
            Map<String, Object> formatEigenvalue = DesignerUtils.getFormatEigenvalue(handledEigenvalue);
            params.put("eigenvalues", JSONObject.toJSONString(formatEigenvalue));
            return SerializationUtils.toJsonString(params);
        } else {
            return null;
        }
    }

    /**
     * 获取表格
     * @param datas 原始数据
     * @param bizmodeid 业务模型ID
     * @return 表格集合
     */
    private static List<DetailTable> getDetailTable(Map<String, Serializable> datas, Object bizmodeid) {
        // The id must parse as a long, e.g. "123456" becomes 123456L; a non-numeric id throws
        // NumberFormatException.
        long bizModelId = Long.parseLong(bizmodeid.toString());
        //解析表格组件配置信息
        Map<String, ComponentInfo> componentInfoMap = DesignerUtils.wrapperComponentInfo(bizModelId);
        return datas
                .entrySet()
                .stream()
                .filter(entry -> StringUtils.startsWith(entry.getKey(), "detail"))
                .map(entry -> {
                    // Every detail key needs a matching component entry; a missing one gives null,
                    // and wrapperDetailTable then fails on getProperties.
                    ComponentInfo componentInfo = componentInfoMap.get(entry.getKey());
                    return wrapperDetailTable(entry.getValue(), componentInfo, false);
                }).collect(Collectors.toList());
    }

    /**
     * 封装表格数据
     * @param value 原始数据
     * @param componentInfo 组件信息
     * @param isDrilling 是否为钻取
     * @return 表格
     */
    private static DetailTable wrapperDetailTable(Serializable value, ComponentInfo componentInfo, boolean isDrilling) {
        Map<String, Object> properties = componentInfo.getProperties();
        //组装模型字段和字段对应别名
        Tuple<Map<String, String>, Set<String>> detailConfiguration = getDetailConfiguration(properties, isDrilling);
        DetailStyle detailStyle = DesignerUtils.wrapperDetailStyle(properties);
        DetailTable detailTable =
            TableUtils.initDetailTable(detailStyle.getPageSize(), (JSONObject)value, detailConfiguration);
        // dealData keys its map on this id, so two tables with the same component id make
        // Collectors.toMap throw IllegalStateException.
        detailTable.setId(componentInfo.getComponentId());
        //运行detailTable
        detailTable.setRunning(true);
        //设置在运行态是否需要隐藏Detail
        boolean hide = (boolean)properties.get("hide_runtime");
        detailTable.setHide(hide);
        detailTable.setStyle(detailStyle);
        return detailTable;
    }

    /**
     * 取得表格字段配置依赖项
     * @param properties 组件属性
     * @param isDrilling 是否为钻取
     * @return 字段名与别名的映射及钻取关联字段集合
     */
    private static Tuple<Map<String, String>, Set<String>> getDetailConfiguration(Map<String, Object> properties,
        boolean isDrilling) {
        // 构造模型字段和字段说明的map
        Map<String, String> fieldNameMap = new LinkedHashMap<>(16);

        //钻取字段的关联字段集合
        Set<String> relationFields = new HashSet<>();
        // 取出字段配置数据标记
        String dataJson = (String)properties.get("field_set_data_tag");
        // A blank or missing field_set_data_tag returns an empty map and an empty set.
        if (StringUtils.isNotBlank(dataJson)) {
            String entryentity = "field_entryentity";
            String nameField = "field_name";
            String aliasField = "field_alias";
            // Drilling tables read the drilling entry and its name and alias fields instead of the
            // main field entry.
            if (isDrilling) {
                entryentity = "drilling_entryentity";
                nameField = "drilling_name";
                aliasField = "drilling_alias";
            }
            // 解析dataJson
            Object[] fieldSets = DynamicObjectSerializeUtil.deserialize(dataJson,
                EntityMetadataCache.getDataEntityType("phm_field_set"));
            // 取出fieldSet单据
            DynamicObject detailFieldSet = (DynamicObject)fieldSets[0];
            // 明细字段fieldEntity集合数据
            DynamicObjectCollection entryColls = detailFieldSet.getDynamicObjectCollection(entryentity);
            // LinkedHashMap keeps the configured row order for columns. If a name repeats, e.g.
            // rows (qty,"A") then (qty,"B"), it keeps its first position but takes the alias "B".
            for (DynamicObject entryData : entryColls) {
                fieldNameMap.put(entryData.getString(nameField), entryData.getString(aliasField));
            }

            //主分录下才会有钻取字段
            if (!isDrilling) {
                // 钻取字段关联模型字段的字段名称集合
                DynamicObjectCollection drillingEntryentity =
                    detailFieldSet.getDynamicObjectCollection("drilling_entryentity");
                // Only non-blank drilling_relation values are kept, and the set drops duplicates.
                for (DynamicObject entry : drillingEntryentity) {
                    String relationField = entry.getString("drilling_relation");
                    if (StringUtils.isNotBlank(relationField)) {
                        relationFields.add(relationField);
                    }
                }
            }

        }
        return Tuple.create(fieldNameMap, relationFields);
    }
}
