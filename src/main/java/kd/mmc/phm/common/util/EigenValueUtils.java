package kd.mmc.phm.common.util;

import java.util.Map;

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
}
