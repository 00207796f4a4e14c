package kd.mmc.phm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.phm.common.info.EigenCalModelInfo;

/**
 * 特征值工具：读取特征值的查询、计算公式设置（节点 id -> 节点设置的 JSON）
 */
public class EigenValueUtils {

    private EigenValueUtils() {
    }

    /** 节点的查询语句（查询设计测试通过后保存的 sql_tag），没有该节点时为 null */
    public static String getParamSQLSentence(String value, String nodeId) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        Map<String, Object> cellsMap = JSONObject.parseObject(value);
        Object cellData = cellsMap.get(nodeId);
        if (cellData == null) {
            return null;
        }
        return JSONObject.parseObject(JSONObject.toJSONString(cellData), EigenCalModelInfo.class).getSql_tag();
    }

    /** 各节点设置的参数列（params_tag，字段名的 JSON 列表），依次合在一起；值不是节点设置时为空 */
    public static List<String> getParamsColList(String value) {
        List<String> params = new ArrayList<>(4);
        if (StringUtils.isBlank(value) || !value.trim().startsWith("{")) {
            return params;
        }
        for (Object cell : JSONObject.parseObject(value).values()) {
            String paramsTag = cell instanceof JSONObject ? ((JSONObject) cell).getString("params_tag") : null;
            if (StringUtils.isNotBlank(paramsTag)) {
                params.addAll(JSON.parseArray(paramsTag, String.class));
            }
        }
        return params;
    }
}
