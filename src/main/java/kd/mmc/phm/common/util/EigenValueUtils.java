/*
 * Reads eigenvalue calculation settings, a JSON object that maps node ids to node settings, and
 * pulls out the query-related parts. The two table readers take each node's alias-qualified output
 * fields and map them back to table names. getTableNames supplies that mapping by walking the
 * node's link tree. The other two methods read one node's saved SQL or collect parameter columns
 * from all nodes. Blank input gives an empty result or null rather than an error.
 */
package kd.mmc.phm.common.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.phm.common.info.EigenCalModelInfo;

/**
 * 特征值工具：读取特征值的查询、计算公式设置（节点 id -> 节点设置的 JSON）
 */
public class EigenValueUtils {

    private EigenValueUtils() {
    }

    /** 各节点中用查询器设置（isqueryset）的表与输出字段：表名 -> 字段名 */
    public static Map<String, List<String>> getQueryTableAndOutputFields(String value) {
        return getTableAndOutputFields(value, true);
    }

    /** 各节点设置的表与输出字段（outputinfo_tag 中的 别名.字段）：表名 -> 字段名 */
    public static Map<String, List<String>> getTableAndOutputFields(String value) {
        return getTableAndOutputFields(value, false);
    }

    private static Map<String, List<String>> getTableAndOutputFields(String value, boolean querySetOnly) {
        Map<String, List<String>> tableFields = new LinkedHashMap<>(4);
        if (StringUtils.isBlank(value)) {
            return tableFields;
        }
        for (Object cellData : JSONObject.parseObject(value).values()) {
            // Each node value is serialised back to text and bound to EigenCalModelInfo, so its
            // keys map onto that class's properties.
            EigenCalModelInfo info = JSONObject.parseObject(JSONObject.toJSONString(cellData), EigenCalModelInfo.class);
            // Nodes without outputs are skipped, and when only query-set nodes are wanted, nodes
            // whose isqueryset is false are skipped too.
            if ((querySetOnly && !info.isIsqueryset()) || StringUtils.isBlank(info.getOutputinfo_tag())) {
                continue;
            }
            Map<String, String> tableNames = getTableNames(info.getLinkinfo_tag());
            for (String output : JSON.parseArray(info.getOutputinfo_tag(), String.class)) {
                // lastIndexOf splits at the final dot, so "t1.fnumber" gives alias "t1" and field
                // "fnumber"; with no dot the alias is empty and the whole text is the field.
                int dot = output.lastIndexOf('.');
                String alias = output.substring(0, Math.max(dot, 0));
                // An alias missing from the link tree is used as the table key itself; fields are
                // appended in order and duplicates are kept.
                tableFields.computeIfAbsent(tableNames.getOrDefault(alias, alias), k -> new ArrayList<>(4)).add(output.substring(dot + 1));
            }
        }
        return tableFields;
    }

    /** 连接设置（表的树，节点的 longNumber 为表信息的 JSON）中表的别名 -> 表名 */
    private static Map<String, String> getTableNames(String linkinfo) {
        Map<String, String> tableNames = new HashMap<>(4);
        if (StringUtils.isBlank(linkinfo)) {
            return tableNames;
        }
        // The tree is walked with an explicit stack instead of recursion; when two nodes share an
        // alias, the one popped last wins.
        Deque<JSONObject> nodes = new ArrayDeque<>();
        nodes.push(JSONObject.parseObject(linkinfo));
        while (!nodes.isEmpty()) {
            JSONObject node = nodes.pop();
            String longNumber = node.getString("longNumber");
            // Only a longNumber that looks like a JSON object carries table information; other
            // nodes just contribute their children.
            if (StringUtils.isNotBlank(longNumber) && longNumber.trim().startsWith("{")) {
                JSONObject table = JSONObject.parseObject(longNumber);
                tableNames.put(table.getString("othername"), table.getString("tablename"));
            }
            JSONArray children = node.getJSONArray("children");
            if (children != null) {
                children.forEach(child -> nodes.push((JSONObject) child));
            }
        }
        return tableNames;
    }

    /** 节点的查询语句（查询设计测试通过后保存的 sql_tag），没有该节点时为 null */
    public static String getParamSQLSentence(String value, String nodeId) {
        // Only a null or empty value returns null here; a node id missing from the settings also
        // gives null below.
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
        // Input that does not start with a brace after trimming is not treated as node settings
        // and yields an empty list.
        if (StringUtils.isBlank(value) || !value.trim().startsWith("{")) {
            return params;
        }
        for (Object cell : JSONObject.parseObject(value).values()) {
            // Cells that are not JSON objects are skipped, and each params_tag must be a JSON
            // array of strings.
            String paramsTag = cell instanceof JSONObject ? ((JSONObject) cell).getString("params_tag") : null;
            if (StringUtils.isNotBlank(paramsTag)) {
                params.addAll(JSON.parseArray(paramsTag, String.class));
            }
        }
        return params;
    }
}
