/*
 * Computes one run's results from the saved components of a business model; the static queryRows
 * instead runs only the query entry rows of an eigenvalue bill. calculate goes through the
 * eigenvalue and detail components in the map's order and reports progress before each one.
 * Eigenvalue values are memoised in results, so a formula that refers to another eigenvalue
 * computes it on demand, and the main loop later finds it cached. A formula is evaluated down its
 * calculation tree; calculating catches circular references and library caches values taken from
 * eigenvalue bills. Every query goes through DB.query on the phm route and becomes a table of
 * {sortedColLabels, colTypes, datas: {rows}}.
 */
package kd.mmc.phm.mservice;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.mmc.phm.common.bizmodel.ComponentType;
import kd.mmc.phm.common.bizmodel.ValueTypeEnums;
import kd.mmc.phm.common.enums.VType;
import kd.mmc.phm.common.info.ComponentInfo;
import kd.mmc.phm.common.util.CalculationTreeNode;
import kd.mmc.phm.common.util.CalculationTreeUtils;
import kd.mmc.phm.common.util.DesignerUtils;
import kd.mmc.phm.common.util.EigenValueUtils;
import kd.mmc.phm.common.util.PHMUtils;

/**
 * 一次模型运行：按 phm_component 中保存的组件计算结果。
 * 特征值：文本为录入的值，查询为其查询语句的结果表，公式为算子对其他特征值（模型的，或特征值库的）或自定义查询的运算；
 * 明细：字段配置中查询字段取各自查询的结果列（按行对齐），公式字段由公式引擎按行计算；钻取字段同样计算，记为 "drilling-明细 id"。
 * 特征值单据（phm_eigenvalue）的运行只算其查询类分录行。
 */
class ModelCalculator {

    static final String DRILLING = "drilling-";

    static final String EIGENVALUE = "phm_eigenvalue";

    /**
     * The model's components by component id, as DesignerUtils builds them.
     */
    private final Map<String, ComponentInfo> components;
    /**
     * Changed values by component id; they replace computation of that eigenvalue.
     */
    private final Map<String, Serializable> changes;
    /**
     * Kept in insertion order. It holds eigenvalue values by id, detail tables by id and drilling
     * tables under DRILLING plus id, and it doubles as the eigenvalue memo.
     */
    private final JSONObject results = new JSONObject(new LinkedHashMap<>());
    /**
     * Keys of the eigenvalues now being evaluated; meeting a key again means a formula leads back
     * to itself.
     */
    private final Set<String> calculating = new HashSet<>();
    /**
     * Eigenvalue bill entries already evaluated in this run, by entry id, so repeated references
     * load and query them only once.
     */
    private final Map<String, Object> library = new HashMap<>(4);

    ModelCalculator(long bizModelId, Map<String, Serializable> changes) {
        this.components = DesignerUtils.wrapperComponentInfo(bizModelId);
        // A null change map is treated as no changes.
        this.changes = changes == null ? new HashMap<>(0) : changes;
    }

    /** 按组件计算，每个特征值、明细组件之前把已算的百分比交给 progress（它可抛出异常以停止计算） */
    JSONObject calculate(IntConsumer progress) {
        List<ComponentInfo> parts = new ArrayList<>();
        for (ComponentInfo info : components.values()) {
            if (info.getComponentType() == ComponentType.EIGENVALUE || info.getComponentType() == ComponentType.DETAIL) {
                parts.add(info);
            }
        }
        for (int i = 0; i < parts.size(); i++) {
            // Integer percentage of the parts already done: with 4 parts it reports 0, 25, 50 and
            // 75. With no parts it never reports and returns an empty result.
            progress.accept(i * 100 / parts.size());
            // An eigenvalue already computed through an earlier formula is only read back from
            // results here.
            if (parts.get(i).getComponentType() == ComponentType.EIGENVALUE) {
                eigenvalue(parts.get(i).getComponentId());
            } else {
                detail(parts.get(i));
            }
        }
        return results;
    }

    /** 特征值的值（变更值优先），每个特征值只算一次 */
    private Object eigenvalue(String id) {
        // containsKey rather than a null check, so an eigenvalue whose value is null still counts
        // as computed.
        if (results.containsKey(id)) {
            return results.get(id);
        }
        ComponentInfo info = components.get(id);
        if (info == null || info.getComponentType() != ComponentType.EIGENVALUE) {
            throw new KDBizException(String.format("特征值[%s]不存在", id));
        }
        // A changed value replaces the whole computation, even for query and formula types, and
        // skips the loop check.
        Object value = changes.containsKey(id) ? changes.get(id) : value(id, info.getProperties(), name(info));
        results.put(id, value);
        return value;
    }

    /** 按值类型算特征值（模型的组件，或特征值库的分录行）：查询为其查询语句的结果表，公式为其公式的值，其他为录入的值 */
    private Object value(String key, Map<String, Object> properties, String name) {
        // Set.add returns false when the key is already present, meaning this eigenvalue's
        // evaluation has reached itself again.
        if (!calculating.add(key)) {
            throw new KDBizException(String.format("特征值[%s]的公式循环引用", name));
        }
        String valueType = (String) properties.get("valuetype");
        Object value;
        if ("query".equals(valueType)) {
            // Uses the first node in storevalue_tag that has SQL; eigenTable moves the rows up to
            // the top level.
            value = eigenTable(query(sql((String) properties.get("storevalue_tag"), name)));
        } else if ("cal".equals(valueType)) {
            value = formula(properties, name);
        } else {
            // value_tag wins over value when both are set.
            value = properties.get("value_tag") == null ? properties.get("value") : properties.get("value_tag");
        }
        // Cleared after evaluation, so an eigenvalue reached through two separate branches of one
        // formula is not taken for a loop.
        calculating.remove(key);
        return value;
    }

    /** 公式特征值：公式设计器保存的树（storevalue_tag 为图形 xml，value_tag 为节点 id -> 节点设置）自根节点求值 */
    private BigDecimal formula(Map<String, Object> properties, String name) {
        String xml = (String) properties.get("storevalue_tag");
        String cells = (String) properties.get("value_tag");
        // A blank xml or a blank node map gives no tree and so the error below.
        CalculationTreeNode root = StringUtils.isBlank(xml) || StringUtils.isBlank(cells) ? null : CalculationTreeUtils.getTreeNodeByXml(xml);
        if (root == null) {
            throw new KDBizException(String.format("特征值[%s]没有公式", name));
        }
        // The formula's value is the first number the root yields. An operator root yields exactly
        // one number.
        return operands(root, cells, name).get(0);
    }

    /**
     * 节点的值：算子（A）对其下级节点的值运算；参数（B）取所选特征值的值，或自定义查询的结果，结果表的每个数值各为一个值
     */
    private List<BigDecimal> operands(CalculationTreeNode node, String cells, String owner) {
        // Node settings are looked up by the tree node's id in value_tag; the JSON is parsed again
        // for each node.
        JSONObject cell = JSONObject.parseObject(cells).getJSONObject(node.getId());
        String nodeName = cell == null || StringUtils.isBlank(cell.getString("modelname")) ? node.getName() : cell.getString("modelname");
        if (cell == null) {
            throw new KDBizException(String.format("特征值[%s]公式的节点[%s]没有设置", owner, nodeName));
        }
        // Type A: the children's numbers are joined in child order and passed to the operator
        // picked by the node's name. For example, children 2 and a table with cells 3 and 4 give
        // it [2, 3, 4].
        if ("A".equals(cell.getString("type"))) {
            List<BigDecimal> values = new ArrayList<>();
            for (CalculationTreeNode child : node.getChilds()) {
                values.addAll(operands(child, cells, owner));
            }
            return Collections.singletonList(Operator.of(nodeName, owner).apply(values));
        }
        Object value;
        // Any other setway runs the node's own query. When the node has no SQL, sql(null,
        // nodeName) throws its "no query statement" error.
        if ("eigen".equals(cell.getString("setway"))) {
            value = picked(cell, owner);
        } else {
            String sql = EigenValueUtils.getParamSQLSentence(cells, node.getId());
            value = eigenTable(query(StringUtils.isBlank(sql) ? sql(null, nodeName) : sql));
        }
        return numbers(value, nodeName);
    }

    /**
     * 公式中所选特征值的值：本模型中代表它的特征值组件（组件 id，或引用该特征值 eigenid 的组件）的值；
     * 没有这样的组件时，为特征值库中所选的分录行（特征值 eigenid 的分录 eigenentry）按其值类型算出的值
     */
    private Object picked(JSONObject cell, String owner) {
        String eigenId = cell.getString("eigenid");
        // The first component matching either by id or by its eigenid property wins; going through
        // eigenvalue() keeps it memoised and loop-checked.
        for (ComponentInfo info : components.values()) {
            if (info.getComponentType() == ComponentType.EIGENVALUE && eigenId != null
                    && (eigenId.equals(info.getComponentId()) || eigenId.equals(String.valueOf(info.getProperties().get("eigenid"))))) {
                return eigenvalue(info.getComponentId());
            }
        }
        String entryId = cell.getString("eigenentry");
        if (library.containsKey(entryId)) {
            return library.get(entryId);
        }
        // The bill is loaded only when both ids are present; a missing bill or entry falls through
        // to the error below.
        DynamicObject eigenvalue = eigenId == null || entryId == null ? null : BusinessDataServiceHelper.loadSingle(eigenId, EIGENVALUE);
        for (DynamicObject entry : eigenvalue == null ? Collections.<DynamicObject>emptyList() : eigenvalue.getDynamicObjectCollection("entryentity")) {
            if (entryId.equals(String.valueOf(entry.getPkValue()))) {
                Map<String, Object> properties = new HashMap<>(4);
                for (String field : new String[] {"valuetype", "value", "value_tag", "storevalue_tag"}) {
                    properties.put(field, entry.get(field));
                }
                // The key is prefixed with EIGENVALUE so that bill entries share the loop check
                // with components without clashing with component ids.
                library.put(entryId, value(EIGENVALUE + entryId, properties, entry.getString("valuename")));
                return library.get(entryId);
            }
        }
        String eigenName = cell.getString("eigen");
        throw new KDBizException(String.format("特征值[%s]公式中的特征值[%s]不在模型中", owner, eigenName == null ? eigenId : eigenName));
    }

    /** 值中的数值：结果表为其全部单元格 */
    private static List<BigDecimal> numbers(Object value, String owner) {
        List<BigDecimal> numbers = new ArrayList<>();
        // A result table contributes every cell in row order, handled one cell at a time; null or
        // blank cells add nothing. For example, rows [[1, "2"], [null]] give [1, 2].
        if (value instanceof Map) {
            for (Object row : ((JSONObject) value).getJSONArray("rows")) {
                for (Object cell : (JSONArray) row) {
                    numbers.addAll(numbers(cell, owner));
                }
            }
        } else if (value != null && StringUtils.isNotBlank(value.toString())) {
            try {
                numbers.add(new BigDecimal(value.toString().trim()));
            } catch (NumberFormatException e) {
                throw new KDBizException(String.format("[%s]的值[%s]不是数值", owner, value));
            }
        }
        return numbers;
    }

    /** 特征值单据的运行：各查询类分录行为其查询的结果表，按分录行 id；每行之前把已算的百分比交给 progress */
    static JSONObject queryRows(DynamicObject bill, IntConsumer progress) {
        JSONObject results = new JSONObject(new LinkedHashMap<>());
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (ValueTypeEnums.QUERY.getValue().equals(row.getString("valuetype"))) {
                // The percentage is by position among all entry rows, so rows of other types count
                // without reporting. With 4 rows and query rows at positions 1 and 3, it reports
                // 25 and 75.
                progress.accept(i * 100 / rows.size());
                // Stored by the entry's primary key as text, keeping the datas wrapper.
                results.put(row.getPkValue().toString(), query(sql(row.getString("storevalue_tag"), row.getString("valuename"))));
            }
        }
        return results;
    }

    private static String name(ComponentInfo info) {
        Object name = info.getProperties().get("name");
        // Falls back to the component id when the name is missing or blank.
        return name == null || StringUtils.isBlank(name.toString()) ? info.getComponentId() : name.toString();
    }

    /** 查询设置（节点 id -> 节点设置）中第一个有查询语句的节点的语句 */
    private static String sql(String cells, String owner) {
        if (StringUtils.isNotBlank(cells)) {
            // Nodes are tried in the JSON's key order, and the first non-blank SQL is used.
            for (String node : JSONObject.parseObject(cells).keySet()) {
                String sql = EigenValueUtils.getParamSQLSentence(cells, node);
                if (StringUtils.isNotBlank(sql)) {
                    return sql;
                }
            }
        }
        throw new KDBizException(String.format("[%s]没有查询语句", owner));
    }

    /** 查询结果：列名（大写）、列类型（VType 名）和行 */
    private static JSONObject query(String sql) {
        return DB.query(PHMUtils.phmDBRoute, sql, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            JSONArray labels = new JSONArray();
            JSONObject types = new JSONObject(new LinkedHashMap<>());
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                // Labels are upper-cased; indexOf also compares without case.
                String label = meta.getColumnLabel(i).toUpperCase();
                labels.add(label);
                types.put(label, vType(meta.getColumnType(i)).name());
            }
            JSONArray rows = new JSONArray();
            while (rs.next()) {
                JSONArray row = new JSONArray();
                for (int i = 1; i <= labels.size(); i++) {
                    Object value = rs.getObject(i);
                    // java.sql date and timestamp values are java.util.Date subclasses, so they
                    // too become epoch milliseconds.
                    row.add(value instanceof Date ? (Object) ((Date) value).getTime() : value);
                }
                rows.add(row);
            }
            return table(labels, types, rows);
        });
    }

    /**
     * Any JDBC type not listed, such as CHAR, VARCHAR, TIME or BOOLEAN, becomes STRING.
     */
    private static VType vType(int sqlType) {
        switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return VType.BIGINT;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return VType.DECIMAL;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return VType.TIMESTAMP;
            case Types.DATE:
                return VType.DATE;
            default:
                return VType.STRING;
        }
    }

    /** 明细的数据：{sortedColLabels, colTypes, datas: {rows}} */
    private static JSONObject table(JSONArray labels, JSONObject types, JSONArray rows) {
        JSONObject table = new JSONObject(new LinkedHashMap<>());
        table.put("sortedColLabels", labels);
        table.put("colTypes", types);
        JSONObject datas = new JSONObject();
        datas.put("rows", rows);
        table.put("datas", datas);
        return table;
    }

    /** 特征值的结果表：{sortedColLabels, colTypes, rows} */
    private static JSONObject eigenTable(JSONObject table) {
        // The same object is changed in place and returned.
        table.put("rows", table.getJSONObject("datas").getJSONArray("rows"));
        table.remove("datas");
        return table;
    }

    private void detail(ComponentInfo info) {
        String dataJson = (String) info.getProperties().get("field_set_data_tag");
        // A detail with no field configuration still gets an empty table under its id.
        if (StringUtils.isBlank(dataJson)) {
            results.put(info.getComponentId(), table(new JSONArray(), new JSONObject(), new JSONArray()));
            return;
        }
        DynamicObject fieldSet = (DynamicObject) DynamicObjectSerializeUtil.deserialize(dataJson,
                EntityMetadataCache.getDataEntityType("phm_field_set"))[0];
        results.put(info.getComponentId(), rows(fieldSet.getDynamicObjectCollection("field_entryentity"), "field_", name(info)));
        DynamicObjectCollection drillings = fieldSet.getDynamicObjectCollection("drilling_entryentity");
        if (!drillings.isEmpty()) {
            JSONObject drilling = rows(drillings, "drilling_", name(info));
            JSONObject relations = new JSONObject();
            for (DynamicObject row : drillings) {
                if (StringUtils.isNotBlank(row.getString("drilling_relation"))) {
                    // Only drilling rows with a relation are recorded. CalcRuntimeService.drill
                    // matches a drilled field against this relation, or against the label when
                    // there is none.
                    relations.put(row.getString("drilling_name"), row.getString("drilling_relation"));
                }
            }
            drilling.put("relations", relations);
            results.put(DRILLING + info.getComponentId(), drilling);
        }
    }

    /**
     * 字段行的数据：查询字段取其查询结果中同名的列，不同查询的结果按行对齐；公式字段（以 @字段 引用查询字段）由公式引擎按行计算
     */
    private static JSONObject rows(DynamicObjectCollection fields, String prefix, String owner) {
        Map<String, JSONObject> queries = new LinkedHashMap<>();
        JSONArray labels = new JSONArray();
        JSONObject types = new JSONObject(new LinkedHashMap<>());
        Map<String, Object[]> sources = new LinkedHashMap<>();
        int count = 0;
        for (DynamicObject field : fields) {
            String name = field.getString(prefix + "name");
            String config = field.getString(prefix + "configuration_tag");
            if (StringUtils.isBlank(name)) {
                continue;
            }
            if ("query".equals(field.getString(prefix + "source"))) {
                // Fields with the same configuration text share one query run, whose columns are
                // renamed by fieldNames.
                JSONObject table = queries.computeIfAbsent(config, c -> fieldNames(query(sql(c, owner)), c));
                int index = indexOf(table.getJSONArray("sortedColLabels"), name);
                if (index < 0) {
                    throw new KDBizException(String.format("明细[%s]的字段[%s]不在查询结果中", owner, name));
                }
                JSONArray rows = table.getJSONObject("datas").getJSONArray("rows");
                // The row count is the longest query column; shorter columns are padded with null
                // further down.
                count = Math.max(count, rows.size());
                types.put(name, table.getJSONObject("colTypes").get(table.getJSONArray("sortedColLabels").get(index)));
                sources.put(name, new Object[] {rows, index});
            } else {
                // A non-query field is treated as a formula: it is typed DECIMAL and its
                // configuration holds the formula text.
                types.put(name, VType.DECIMAL.name());
                sources.put(name, new Object[] {config});
            }
            labels.add(name);
        }
        JSONArray rows = new JSONArray();
        // With no query fields count stays 0, so the table has no rows even when it has formula
        // fields.
        for (int r = 0; r < count; r++) {
            Map<String, Object> row = new HashMap<>(16);
            for (Map.Entry<String, Object[]> source : sources.entrySet()) {
                Object[] from = source.getValue();
                // Two elements mark a query source, one a formula.
                if (from.length == 2) {
                    JSONArray queryRows = (JSONArray) from[0];
                    row.put(source.getKey(), r < queryRows.size() ? queryRows.getJSONArray(r).get((Integer) from[1]) : null);
                }
            }
            JSONArray line = new JSONArray();
            for (Map.Entry<String, Object[]> source : sources.entrySet()) {
                Object[] from = source.getValue();
                // Formulas see only the row's query values, keyed by field name. For example,
                // "@QTY*@PRICE" runs as "QTY*PRICE" with QTY and PRICE taken from the same row.
                line.add(from.length == 2 ? row.get(source.getKey()) : FormulaEngine.execExcelFormula(((String) from[0]).replace("@", ""), row));
            }
            rows.add(line);
        }
        return table(labels, types, rows);
    }

    /**
     * 查询结果的列按查询设置的输出字段（params_tag，"表别名.字段"，与查询语句的列同序）命名为字段名（大写），
     * 与字段配置中查询字段的名称一致
     */
    private static JSONObject fieldNames(JSONObject table, String cells) {
        // Only the first node with a params_tag renames columns; the break ends the loop.
        for (Object cell : JSONObject.parseObject(cells).values()) {
            String params = ((JSONObject) cell).getString("params_tag");
            if (StringUtils.isNotBlank(params)) {
                JSONArray fields = JSONArray.parseArray(params);
                JSONArray labels = table.getJSONArray("sortedColLabels");
                JSONObject types = new JSONObject(new LinkedHashMap<>());
                for (int i = 0; i < labels.size(); i++) {
                    String field = i < fields.size() ? fields.getString(i) : null;
                    // The part after the first dot, upper-cased: "t.qty" gives "QTY". With no dot,
                    // indexOf gives -1, so the whole name is kept. Columns beyond the listed
                    // fields keep their query labels.
                    String label = field == null ? labels.getString(i) : field.substring(field.indexOf('.') + 1).toUpperCase();
                    // The type is read under the old label before set renames that column.
                    types.put(label, table.getJSONObject("colTypes").get(labels.getString(i)));
                    labels.set(i, label);
                }
                table.put("colTypes", types);
                break;
            }
        }
        return table;
    }

    private static int indexOf(JSONArray labels, String name) {
        for (int i = 0; i < labels.size(); i++) {
            if (labels.getString(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    static boolean sameValue(Object cell, Object value) {
        if (cell == null || value == null) {
            // Two nulls are equal; a null is never equal to a value.
            return cell == value;
        }
        if (cell.toString().equals(value.toString())) {
            return true;
        }
        try {
            // Compares numbers regardless of scale, so "1.0" equals "1"; any text that is not a
            // number matches only by identical text, checked above.
            return new BigDecimal(cell.toString().trim()).compareTo(new BigDecimal(value.toString().trim())) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
