/*
 * Builds fixed sample inputs and hands them to utility classes and model types of the phm common
 * library, one button per target, on a form with two toolbars (one per tab). registerListener
 * subscribes the plugin to both toolbars, and itemClick maps each button key to one private
 * method. The methods share no fields and each builds its own data, so buttons can be pressed in
 * any order. Two of them do work with lasting effect: componentutil stores and then removes a
 * cache entry under a fixed page id, and datacopytaskutil calls the task-definition helper and
 * then deletes sch_taskdefine rows with the same number.
 */
package kd.mmc.phm.formplugin.basedata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mmc.phm.common.EnableEnum;
import kd.mmc.phm.common.ExecutionResult;
import kd.mmc.phm.common.StatusEnum;
import kd.mmc.phm.common.bizmodel.Column;
import kd.mmc.phm.common.bizmodel.ComponentType;
import kd.mmc.phm.common.command.SignStatusEnum;
import kd.mmc.phm.common.command.SourceEnum;
import kd.mmc.phm.common.command.VeidooSceneStatusEnum;
import kd.mmc.phm.common.consts.KDCloudMetaConsts;
import kd.mmc.phm.common.consts.SysConsts;
import kd.mmc.phm.common.enums.BizModelCalcStatus;
import kd.mmc.phm.common.enums.CType;
import kd.mmc.phm.common.enums.CompareOperator;
import kd.mmc.phm.common.enums.ExecutionStatus;
import kd.mmc.phm.common.enums.VType;
import kd.mmc.phm.common.info.CellInfo;
import kd.mmc.phm.common.info.ComponentInfo;
import kd.mmc.phm.common.info.ContentInfo;
import kd.mmc.phm.common.info.DetailGridInfo;
import kd.mmc.phm.common.info.DetailParamInfo;
import kd.mmc.phm.common.info.EigenCalModelInfo;
import kd.mmc.phm.common.info.FieldEntryInfo;
import kd.mmc.phm.common.info.TableEntryInfo;
import kd.mmc.phm.common.info.TableHeadInfo;
import kd.mmc.phm.common.info.TermEntryInfo;
import kd.mmc.phm.common.util.CalculationTreeNode;
import kd.mmc.phm.common.util.CalculationTreeUtils;
import kd.mmc.phm.common.util.CalculationUtils;
import kd.mmc.phm.common.util.ComponentUtil;
import kd.mmc.phm.common.util.DBUtils;
import kd.mmc.phm.common.util.DataCopyTaskUtil;
import kd.mmc.phm.common.util.DesignerUtils;
import kd.mmc.phm.common.util.EigenValueUtils;
import kd.mmc.phm.common.util.JsonUtil;
import kd.mmc.phm.common.util.LogUtils;
import kd.mmc.phm.common.util.PHMUtils;
import kd.mmc.phm.common.util.QueryUtils;
import kd.mmc.phm.common.util.ShowFormUtils;

/**
 * 工具类测试动态表单插件 工具类名称排序
 */
public class UnitClassesPlugin extends AbstractFormPlugin {
    /**
     * 注册事件
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(final EventObject e) {
        // 页签一
        Toolbar tbMain = this.getView().getControl("tbmain");
        // Subscribing to the first tab's toolbar routes its button clicks into itemClick; without
        // this subscription, pressing those buttons would not reach the plugin.
        tbMain.addItemClickListener(this);
        // 页签二
        Toolbar toolbarAp = this.getView().getControl("toolbarap");
        // The second toolbar is subscribed to the same listener, so one itemClick handles both
        // tabs and tells them apart only by item key.
        toolbarAp.addItemClickListener(this);
    }

    /**
     * 单击事件
     *
     * @param evt 事件对象
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        // The item key is the button's key as defined on the form, and the switch below compares
        // it case-sensitively.
        String key = evt.getItemKey();
        // A key that matches no case falls out of the switch with nothing done. A null key would
        // throw NullPointerException, because a switch on a String calls hashCode on it.
        switch (key) {
            // 页签一
            case "designerutils":   // DesignerUtils
                // Keys in this first group each name one utility class, and each calls the private
                // method of the same lowercase name.
                this.designerutils();
                break;
            case "componentutil":   // ComponentUtil
                this.componentutil();
                break;
            case "seatutils":   // SeatUtils
                this.seatutils();
                break;
            case "eigenvalueutils":   // EigenValueUtils
                this.eigenvalueutils();
                break;
            case "formopener":  // formOpener
                this.formopener();
                break;
            case "queryutils":  // QueryUtils
                this.queryutils();
                break;
            case "tableutils":  // TableUtils
                this.tableutils();
                break;
            case "calculationtreeutils":    // CalculationTreeUtils
                this.calculationtreeutils();
                break;
            case "datacopytaskutil":    // DataCopyTaskUtil
                this.datacopytaskutil();
                break;
            case "phmutils":    // PHMUtils
                this.phmutils();
                break;
            case "datamaputils":    // DataMapUtils
                this.datamaputils();
                break;
            case "professionfieldutils":    // ProfessionFieldUtils
                this.professionfieldutils();
                break;
            case "dbutils": // DBUtils
                this.dbutils();
                break;
            case "phmserviceutils": // PHMServiceUtils
                this.phmserviceutils();
                break;
            case "calculationtreenode": // CalculationTreeNode
                this.calculationtreenode();
                break;
            case "entryutils":  // EntryUtils
                this.entryutils();
                break;
            case "engdesignutils":  // EngDesignUtils
                this.engdesignutils();
                break;
            case "logutils":    // LogUtils
                this.logutils();
                break;
            case "jsonutil":    // JsonUtil
                this.jsonutil();
                break;
            case "calculationutils":    // CalculationUtils
                this.calculationutils();
                break;
            case "showformutils":   // ShowFormUtils
                this.showformutils();
                break;
            /* 页签二 */
            case "info":    //Info包
                // Keys from the second toolbar start here; each runs a test* method that exercises
                // the types of one package.
                this.testInfo();
                break;
            case "enums":   // Enums包
                this.testEnums();
                break;
            case "command": // command包
                this.testCommand();
                break;
            case "consts":  // consts包
                this.testConsts();
                break;
            case "common":  // common包
                this.testCommon();
                break;
            case "bizmodel":    // bizmodel包
                this.testBizmodel();
                break;
            case "basedata":    // basedata包
                this.testBasedata();
                break;
        }
    }

    /**
     * DesignerUtils.java类
     */
    private void designerutils() {
        /* 参数数据 */
        String componentId = "jm6phaoondk0000000";
        // The component id, element id and biz model id used here are the same three literals used
        // in componentutil and jsonutil, so these handlers describe one component.
        String elementId = "1155736409915530241";
        long bizModelId = 1155036858300882944L;
        // The ComponentInfo is marked as an eigenvalue component before its properties are
        // attached.
        ComponentInfo componentInfo = new ComponentInfo();
        componentInfo.setBizModelId(bizModelId);
        componentInfo.setComponentId(componentId);
        componentInfo.setComponentType(ComponentType.EIGENVALUE);
        componentInfo.setElementId(elementId);
        Map<String, Object> properties = new HashMap<>();
        properties.put("valuetype", "txt");
        properties.put("width", 50);
        properties.put("fontsize", 12);
        properties.put("source", "new");
        properties.put("height", 30);
        // pagerow is stored as the String "100", while width, height and fontsize are Integers, so
        // the wrapper receives mixed value types.
        properties.put("pagerow", "100");
        componentInfo.setProperties(properties);
        /* 包装器和获取 */
        DesignerUtils.wrapperDetailGridInfo(componentInfo);
        // Each key of dataMap is a type name. The same string is the lookup key into precinfoMap
        // and the key argument of deal, which ties one value to one precision setting.
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("Integer", 1);
        dataMap.put("BigDecimal", BigDecimal.ONE);
        Map<String, String> precinfoMap = new HashMap<>();
        Map<String, Object> settingsMap = new HashMap<>();
        // Every entry is given the same settings: percent display on and 2 decimals, serialized to
        // JSON.
        settingsMap.put("ispercent", Boolean.TRUE);
        settingsMap.put("decimal", 2);
        // The settings are stored as JSON text per key, so precinfoMap is a map of strings and is
        // serialized again as a whole when passed to deal.
        precinfoMap.put("Integer", SerializationUtils.toJsonString(settingsMap));
        precinfoMap.put("BigDecimal", SerializationUtils.toJsonString(settingsMap));
        // The JSONObject key gets precision settings now, although its data value is built and
        // added to dataMap only further down.
        precinfoMap.put("JSONObject", SerializationUtils.toJsonString(settingsMap));
        JSONObject json = new JSONObject();
        Map<String, String> colTypes = new HashMap<>();
        // colTypes maps each column name to a type code held as a string; the codes are passed
        // through as they are.
        colTypes.put("Integer", "1");
        colTypes.put("BigDecimal", "2");
        List<Object> row = new ArrayList<>();
        // The row holds 2 and BigDecimal.ONE, one value per colTypes entry. The same rows list is
        // reused for the eigenvalue map below.
        row.add(2);
        row.add(BigDecimal.ONE);
        List<Object> rows = new ArrayList<>();
        rows.add(row);
        json.put("colTypes", colTypes);
        json.put("rows", rows);
        // The table-shaped value goes in last, so all three dataMap entries exist before any deal
        // call runs.
        dataMap.put("JSONObject", json);
        // The three calls use the same dataMap and precision JSON but differ in key, covering an
        // Integer value, a BigDecimal value and a table-shaped JSONObject in turn.
        DesignerUtils.deal(dataMap, SerializationUtils.toJsonString(precinfoMap), "Integer", "Integer");
        DesignerUtils.deal(dataMap, SerializationUtils.toJsonString(precinfoMap), "BigDecimal", "BigDecimal");
        DesignerUtils.deal(dataMap, SerializationUtils.toJsonString(precinfoMap), "JSONObject", "JSONObject");
        // The eigenvalue input has empty colTypes and sortedColLabels but the same single row,
        // giving getFormatEigenvalue rows without column metadata.
        Map<String, Object> eigenvalueMap = new HashMap<>();
        Map<String, Object> map = new HashMap<>();
        JSONObject colType = new JSONObject();
        JSONArray sortedColLabels = new JSONArray();
        map.put("colTypes", colType);
        map.put("sortedColLabels", sortedColLabels);
        map.put("rows", rows);
        // Round-tripping through JSON turns the HashMap into a fastjson JSONObject, which is the
        // type stored under "map" for getFormatEigenvalue.
        JSONObject obj = (JSONObject) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(map), JSONObject.class);
        eigenvalueMap.put("map", obj);
        DesignerUtils.getFormatEigenvalue(eigenvalueMap);
    }

    /**
     * ComponentUtil.java类
     */
    private void componentutil() {
        // The page id is the cache key. Every ComponentUtil call below that takes a String first
        // argument uses this same value.
        String pageId = "d47ffab0ddf34961b1631713e096b5f9";
        String componentId = "jm6phaoondk0000000";
        String elementId = "1155736409915530241";
        long bizModelId = 1155036858300882944L;
        // The map is keyed by component id, so lookups by componentInfo.getComponentId() find the
        // one entry put in below.
        Map<String, ComponentInfo> componentInfoMap = new HashMap<>();
        ComponentInfo componentInfo = new ComponentInfo();
        componentInfo.setBizModelId(bizModelId);
        componentInfo.setComponentId(componentId);
        componentInfo.setComponentType(ComponentType.EIGENVALUE);
        componentInfo.setElementId(elementId);
        // Each required field maps its key to a display label. The label is loaded through
        // ResManager.loadKDString with resource ids UnitClassesPlugin_0 to _3 in the
        // mmc-phm-formplugin project.
        Map<String, String> mustInputFields = new HashMap<>();
        mustInputFields.put("number", ResManager.loadKDString("编码", "UnitClassesPlugin_0", "mmc-phm-formplugin"));
        mustInputFields.put("name", ResManager.loadKDString("名称", "UnitClassesPlugin_1", "mmc-phm-formplugin"));
        mustInputFields.put("valuetype", ResManager.loadKDString("值类型", "UnitClassesPlugin_2", "mmc-phm-formplugin"));
        mustInputFields.put("set", ResManager.loadKDString("值配置", "UnitClassesPlugin_3", "mmc-phm-formplugin"));
        // These properties match designerutils except that pagerow is absent.
        Map<String, Object> properties = new HashMap<>();
        properties.put("valuetype", "txt");
        properties.put("width", 50);
        properties.put("fontsize", 12);
        properties.put("source", "new");
        properties.put("height", 30);
        componentInfo.setMustInputFields(mustInputFields);
        componentInfo.setProperties(properties);
        componentInfoMap.put(componentId, componentInfo);
        /* 包装器和获取 */
        ComponentUtil.putComponentInfoMapCache(componentInfoMap, pageId);
        ComponentUtil.getComponentInfoMap(pageId);
        ComponentUtil.getComponentInfo(pageId, componentInfo.getComponentId());
        ComponentUtil.getEigenvalueInfoList(pageId, componentInfo.getElementId());
        ComponentUtil.getAllComponentInfoByType(pageId, componentInfo.getComponentType());
        // This overload takes the long biz model id instead of the page id, so the same type
        // lookup runs once per key kind.
        ComponentUtil.getAllComponentInfoByType(bizModelId, componentInfo.getComponentType());
        ComponentUtil.getEigenInfoNotInElement(pageId);
        List<String> list = new ArrayList<>();
        list.add(componentInfo.getComponentId());
        // A one-element id list is passed, holding the component stored above.
        ComponentUtil.getComponentInfoByIds(pageId, list);
        List<ComponentInfo> componentInfos = new ArrayList<>();
        componentInfos.add(componentInfo);
        // The validation is given a list with just the one component built above.
        ComponentUtil.refValidate(pageId, componentInfos);
        ComponentUtil.updateQueryComponent(pageId, componentId);
        ComponentUtil.getDetailFieldSet(bizModelId, componentId);
        ComponentUtil.getNameFromDetailSet(bizModelId, componentId);
        ComponentUtil.getDetailFromEigenvalue(pageId, componentId);
        // Like the call before it, but keyed by biz model id instead of page id.
        ComponentUtil.getDetailFromEigenvalueByBizId(bizModelId, componentId);
        ComponentUtil.mustValidate(pageId);
        ComponentUtil.getEigensFromDetail(pageId);
        // Removal is the last step and takes an array of ids. Putting it earlier would run the
        // reads above after the entry was removed.
        ComponentUtil.removeComponentInfo(pageId, new String[]{componentId});
    }

    /**
     * SeatUtils.java类
     */
    private void seatutils() {
    }

    /**
     * EigenValueUtils.java类
     */
    private void eigenvalueutils() {
        // The outer map is keyed by calculation node id; each value is the property map of one
        // EigenCalModelInfo.
        Map<String, Map<String, Object>> cellsDataMap = new HashMap<>();
        EigenCalModelInfo info = new EigenCalModelInfo();
        // The node id is both the key in cellsDataMap and the argument to getParamSQLSentence, so
        // that call looks up the one cell stored here.
        String nodeId = "c2443890-995e-4b77-9fd9-8024c4e27822";
        // Tags this query does not use are empty strings, and termentry is an empty list instead
        // of null.
        info.setDefsql_tag("");
        info.setOrderinfo_tag("");
        info.setTermentry(new ArrayList<>());
        // The output list is a JSON array with one qualified column, t_phm_test01.fqty, the same
        // text as params_tag below.
        info.setOutputinfo_tag("[\"t_phm_test01.fqty\"]");
        // The link tree is JSON: a root node with id "0" and one child for t_phm_test01, whose
        // table details are a JSON string nested inside longNumber, which is why its quotes are
        // escaped twice.
        info.setLinkinfo_tag("{\"id\":\"0\",\"text\":\"全部\",\"parentid\":\"\",\"children\":[{\"id\":\"d9a30a60-1c67-4b8f-bc72-fc326e0271b5\",\"text\":\"t_phm_test01 t_phm_test01\",\"parentid\":\"0\",\"children\":[],\"isOpened\":false,\"longNumber\":\"{\\\"tabletype\\\":\\\"maintable\\\",\\\"sourcetable\\\":\\\"\\\",\\\"sourcetableid\\\":\\\"\\\",\\\"othername\\\":\\\"t_phm_test01\\\",\\\"linktype\\\":null,\\\"tablename\\\":\\\"t_phm_test01\\\",\\\"table\\\":\\\"1144184557512501248\\\"}\",\"labelPara\":[],\"checkable\":false,\"leaf\":false,\"expend\":false}],\"isOpened\":true,\"labelPara\":[],\"checkable\":false,\"leaf\":false,\"expend\":false}");
        info.setFunctioninfo_tag("");
        info.setDescinfo_tag("");
        info.setParams_tag("[\"t_phm_test01.fqty\"]");
        // The SQL selects fqty from t_phm_test01 under the alias t_phm_test01. The output SQL
        // below is the same text.
        info.setSql_tag("select \nt_phm_test01.fqty\nfqty\nfrom\nt_phm_test01 t_phm_test01\n");
        info.setGroupinfo_tag("");
        // nameinfo maps each qualified column (fid and fqty) to its short name.
        info.setNameinfo_tag("{\"t_phm_test01.fid\":\"fid\",\"t_phm_test01.fqty\":\"fqty\"}");
        // The query-set flag is on and the defined-SQL flag is off.
        info.setIsqueryset(true);
        info.setOutputsql_tag("select \nt_phm_test01.fqty\nfqty\nfrom\nt_phm_test01 t_phm_test01\n");
        info.setIsdefsql(false);
        // Serializing the bean and reading it back as a Map gives a plain map of its properties,
        // which is the value type cellsDataMap needs.
        String str = SerializationUtils.toJsonString(info);
        Map<String, Object> cellsMap = (Map<String, Object>) SerializationUtils.fromJsonString(str, Map.class);
        cellsDataMap.put(nodeId, cellsMap);
        // The whole node map becomes one JSON string, and every EigenValueUtils call below
        // receives that same string.
        String value = SerializationUtils.toJsonString(cellsDataMap);
        EigenValueUtils.getParamsColList(value);
        EigenValueUtils.getParamSQLSentence(value, nodeId);
        EigenValueUtils.getQueryTableAndOutputFields(value);
        EigenValueUtils.getTableAndOutputFields(value);
    }

    /**
     * formOpener.java类
     */
    private void formopener() {
    }

    /**
     * QueryUtils.java类
     */
    private void queryutils() {
        // All three queries read the phm_datatable entity for the same one-id set.
        String entityName = "phm_datatable";
        Set<Long> ids = new HashSet<>();
        ids.add(919592013794503680L);
        QueryUtils.getId2PropertyValueForSingle(entityName, ids, "number");
        // The Double variant is given two properties as one comma-separated string, "number,name";
        // the Single variants get one name.
        QueryUtils.getPropertyValuesForDouble(entityName, ids, "number,name");
        QueryUtils.getPropertyValuesForSingle(entityName, ids, "number");
    }

    /**
     * TableUtils.java类
     */
    private void tableutils() {
    }

    /**
     * CalculationTreeUtils.java类
     */
    private void calculationtreeutils() {
        // The XML holds three vertex cells, a sum cell and two parameter cells, plus two edges
        // (ids "2" and "3") that both start at the sum cell and point to one parameter cell each.
        // Each vertex's opening tag is loaded as a resource text, ids UnitClassesPlugin_4 to _6.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<root>"
                + ResManager.loadKDString("<mxCell id=\"ae1a102b-bb48-4c9b-a773-9499c178b8d5\" value=\"求和\" vertex=\"1\" parent=\"1\">", "UnitClassesPlugin_4", "mmc-phm-formplugin")
                + "<mxGeometry x=\"80\" y=\"20\" width=\"100\" height=\"40\" as=\"geometry\"/>"
                + "</mxCell>"
                + ResManager.loadKDString("<mxCell id=\"a6165847-02db-4128-b806-ecfac30cfe22\" value=\"参数1\" vertex=\"1\" parent=\"1\">", "UnitClassesPlugin_5", "mmc-phm-formplugin")
                + "<mxGeometry x=\"260\" y=\"20\" width=\"100\" height=\"40\" as=\"geometry\"/>"
                + "</mxCell>"
                + ResManager.loadKDString("<mxCell id=\"ee57bc72-14b2-44e0-8973-98aa1b94dd75\" value=\"参数2\" vertex=\"1\" parent=\"1\">", "UnitClassesPlugin_6", "mmc-phm-formplugin")
                + "<mxGeometry x=\"260\" y=\"80\" width=\"100\" height=\"40\" as=\"geometry\"/>"
                + "</mxCell><mxCell id=\"2\" edge=\"1\" parent=\"1\" source=\"ae1a102b-bb48-4c9b-a773-9499c178b8d5\" target=\"a6165847-02db-4128-b806-ecfac30cfe22\">"
                + "<mxGeometry relative=\"1\" as=\"geometry\"/>"
                + "</mxCell>"
                + "<mxCell id=\"3\" edge=\"1\" parent=\"1\" source=\"ae1a102b-bb48-4c9b-a773-9499c178b8d5\" target=\"ee57bc72-14b2-44e0-8973-98aa1b94dd75\">"
                + "<mxGeometry relative=\"1\" as=\"geometry\"/>"
                + "</mxCell>"
                + "</root>";
        // Parsing builds the node tree from the cells and edges; every later call works on this
        // root.
        CalculationTreeNode root = CalculationTreeUtils.getTreeNodeByXml(xml);
        // The null check runs only when the JVM has assertions enabled.
        assert root != null;
        // Writing the parsed tree back to XML runs the reverse of the parse above.
        CalculationTreeUtils.treeNodeToXml(root);
        // The new node is a non-root node with its own id. Its x and y positions are given as the
        // strings "100".
        CalculationTreeNode newTreeNode = new CalculationTreeNode();
        newTreeNode.setId("65828d0b-e316-4884-9acd-c1091a84e86a");
        newTreeNode.setName(ResManager.loadKDString("测试", "UnitClassesPlugin_7", "mmc-phm-formplugin"));
        newTreeNode.setRootNode(false);
        newTreeNode.setX("100");
        newTreeNode.setY("100");
        // The node is inserted under the cell with the first parameter's id, one of the two edge
        // targets in the XML.
        CalculationTreeUtils.insertTreeNode(root, newTreeNode, "a6165847-02db-4128-b806-ecfac30cfe22");
        // The first argument is null, and the tree walk starts from the parsed root.
        CalculationTreeUtils.getCalculationTreeNodeIdMapAndRelation(null, root);
        // The delete targets the node inserted above, found by the same id.
        CalculationTreeUtils.deleteTreeNodeById(root, "65828d0b-e316-4884-9acd-c1091a84e86a");
        // The lookup uses the first parameter cell's id, which stays in the tree after the
        // inserted node is deleted.
        CalculationTreeUtils.getTreeNodeById(root, "a6165847-02db-4128-b806-ecfac30cfe22");
    }

    /**
     * DataCopyTaskUtil.java类
     */
    private void datacopytaskutil() {
        // DataCopyTaskUtil
        DataCopyTaskUtil.innerCreateUpdateTaskDefine("UtilClasses");
        // This deletes sch_taskdefine rows whose number equals "UtilClasses", the same string
        // passed to innerCreateUpdateTaskDefine just above, so the delete runs after that call and
        // is keyed by the same value.
        DeleteServiceHelper.delete("sch_taskdefine", new QFilter[]{new QFilter("number", "=", "UtilClasses")});
    }

    /**
     * PHMUtils.java类
     */
    private void phmutils() {
        // These form id, show type, status, id, custom-parameter map and callback values are the
        // same ones showformutils uses.
        String formId = "phm_component";
        ShowType showType = ShowType.Modal;
        OperationStatus os = OperationStatus.VIEW;
        long id = 1155736409915530240L;
        // A raw Map is passed as the custom parameters, so its entry types are unchecked.
        Map cp = new HashMap<>();
        CloseCallBack ccb = new CloseCallBack();

        // The bill variant gets the record id and VIEW status; the form variant below takes
        // neither.
        PHMUtils.createBillShowParameter(formId, showType, os, id, cp, ccb);
        PHMUtils.createFormShowParameter(formId, showType, cp, ccb);
        // The data-model getters are all called with null for both arguments. The three-argument
        // overloads add a default value.
        PHMUtils.getDataModelBigDecimalData(null, null);
        PHMUtils.getDataModelBigDecimalData(null, null, BigDecimal.ZERO);
        PHMUtils.getDataModelBooleanData(null, null);
        PHMUtils.getDataModelData(null, null);
        PHMUtils.getDataModelIntegerData(null, null);
        // Integer.getInteger looks up the system property named "0", so the default passed here is
        // that property's value, or null when it is not set.
        PHMUtils.getDataModelIntegerData(null, null, Integer.getInteger("0"));
        PHMUtils.getDataModelStringData(null, null);
        PHMUtils.getDataModelStringData(null, null, "0");
        PHMUtils.getDataModelTimestampData(null, null);
        // The list getters get an empty list and index 0, which is outside the list's bounds.
        PHMUtils.getListData(new ArrayList<>(), 0);
        PHMUtils.getListMapData(new ArrayList(), 0);
        PHMUtils.getListMapData(new ArrayList(), 0, new HashMap());
        // Each map getter is called on an empty map with a null key, first in its two-argument
        // form and then, where one exists, with a third default argument.
        PHMUtils.getMapBigDecimalData(new HashMap(), null);
        PHMUtils.getMapBigDecimalData(new HashMap(), null, BigDecimal.ZERO);
        PHMUtils.getMapBooleanData(new HashMap(), null);
        PHMUtils.getMapBooleanData(new HashMap(), null, Boolean.TRUE);
        PHMUtils.getMapData(new HashMap<>(), null);
        PHMUtils.getMapDateData(new HashMap<>(), null);
        PHMUtils.getMapIntegerData(new HashMap(), null);
        PHMUtils.getMapIntegerData(new HashMap(), null, null);
        PHMUtils.getMapListData(new HashMap(), null);
        PHMUtils.getMapListData(new HashMap(), null, null);
        PHMUtils.getMapLongData(new HashMap<>(), null);
        PHMUtils.getMapMapData(new HashMap(), null);
        PHMUtils.getMapMapData(new HashMap(), null, null);
        PHMUtils.getMapSetData(new HashMap(), null);
        PHMUtils.getMapSetData(new HashMap(), null, null);
        PHMUtils.getMapStringData(new HashMap(), null);
        PHMUtils.getMapStringData(new HashMap(), null, null);
        PHMUtils.getMapTimeData(new HashMap<>(), null);
        PHMUtils.getMapTimestampData(new HashMap<>(), null);
    }

    /**
     * DataMapUtils.java类
     */
    private void datamaputils() {
    }

    /**
     * ProfessionFieldUtils.java类
     */
    private void professionfieldutils() {
    }

    /**
     * DBUtils.java类
     */
    private void dbutils() {
        // The statement deletes business models by number and has one placeholder, so each
        // parameter row must hold exactly one value.
        String sql = "DELETE FROM t_phm_bizmodel WHERE fnumber = ? ";
        // The list starts with capacity 8 and ArrayList grows it as the 60000 rows are added.
        List<Object[]> values = new ArrayList<>(8);
        // The loop makes 60000 rows, binding the strings "0" through "59999" in turn. For example,
        // i = 42 gives the row {"42"}.
        for (int i = 0; i < 60000; i++) {
            Object[] objs = {Integer.toString(i)};
            values.add(objs);
        }
        // The whole list goes to one executeBatch call rather than one call per row.
        DBUtils.executeBatch(sql, values);
    }

    /**
     * PHMServiceUtils.java类
     */
    private void phmserviceutils() {
    }

    /**
     * CalculationTreeNode.java类
     */
    private void calculationtreenode() {
    }

    /**
     * EntryUtils.java类
     */
    private void entryutils() {
    }

    /**
     * EngDesignUtils.java类
     */
    private void engdesignutils() {
    }

    /**
     * LogUtils.java类
     */
    private void logutils() {
        // The logger is named after this class, and each LogUtils call below writes the same
        // localized message once.
        Log log = LogFactory.getLog(UnitClassesPlugin.class);
        String msg = ResManager.loadKDString("运营大脑工具类测试", "UnitClassesPlugin_8", "mmc-phm-formplugin");
        LogUtils.debug(log, msg);
        // The error variant is given null as its third argument.
        LogUtils.error(log, msg, null);
        LogUtils.info(log, msg);
        LogUtils.warn(log, msg);
    }

    /**
     * JsonUtil.java类
     */
    private void jsonutil() {
        String componentId = "jm6phaoondk0000000";
        String elementId = "1155736409915530241";
        long bizModelId = 1155036858300882944L;
        ComponentInfo componentInfo = new ComponentInfo();
        componentInfo.setBizModelId(bizModelId);
        componentInfo.setComponentId(componentId);
        componentInfo.setComponentType(ComponentType.EIGENVALUE);
        componentInfo.setElementId(elementId);
        Map<String, ComponentInfo> componentInfoMap = new HashMap<>();
        componentInfoMap.put(componentId, componentInfo);
        // One ComponentInfo and a map holding it under its id are serialized, so the two parse
        // calls below read JSON from the same object.
        String componentJson = JsonUtil.toJsonString(componentInfo);
        String componentMapJson = JsonUtil.toJsonString(componentInfoMap);
        JsonUtil.fromJsonString(componentJson, ComponentInfo.class);
        // The map's JSON goes to the ComponentInfo-specific parser, which takes only the string
        // and no target type.
        JsonUtil.fromJsonStringByComponentInfo(componentMapJson);
    }

    /**
     * CalculationUtils.java类
     */
    private void calculationutils() {
        // The input is all digits: "123456".
        String str = "123456";
        CalculationUtils.isNumeric(str);
    }

    /**
     * ShowFormUtils.java类
     */
    private void showformutils() {
        String formId = "phm_component";
        ShowType showType = ShowType.Modal;
        OperationStatus os = OperationStatus.VIEW;
        long id = 1155736409915530240L;
        Map cp = new HashMap<>();
        CloseCallBack ccb = new CloseCallBack();
        // The bill variant takes the record id; the form variant does not. In both, the show type
        // comes last, unlike the PHMUtils calls, where it is second.
        ShowFormUtils.assembleShowBillParam(formId, id, cp, ccb, showType);
        ShowFormUtils.assembleShowFormParam(formId, cp, ccb, showType);
    }

    /**
     * 测试Info包（含其中的方法）
     */
    private void testInfo() {
        // Each property is set and then read back through its getter, once per property.
        ComponentInfo componentInfo = new ComponentInfo();
        componentInfo.setBizModelId(1000L);
        componentInfo.setComponentId("123456");
        componentInfo.setComponentType(ComponentType.EIGENVALUE);
        componentInfo.setElementId("123456");
        componentInfo.setMustInputFields(new HashMap<>());
        componentInfo.setProperties(new HashMap<>());
        componentInfo.getBizModelId();
        componentInfo.getComponentId();
        componentInfo.getComponentType();
        componentInfo.getElementId();
        componentInfo.getMustInputFields();
        componentInfo.getProperties();

        // The head is built with a localized label and 1, then its value is set to "123" and its
        // width to 2.
        TableHeadInfo tableHeadInfo = new TableHeadInfo(ResManager.loadKDString("测试", "UnitClassesPlugin_7", "mmc-phm-formplugin"), 1);
        tableHeadInfo.setValue("123");
        tableHeadInfo.setWidth(2);
        tableHeadInfo.getValue();
        tableHeadInfo.getWidth();

        List<TableHeadInfo> tableHeadInfos = new ArrayList<>();
        tableHeadInfos.add(tableHeadInfo);

        // The cell is built with "test", and its value is then replaced by the localized label.
        CellInfo cellInfo = new CellInfo("test");
        cellInfo.getValue();
        cellInfo.setValue(ResManager.loadKDString("测试", "UnitClassesPlugin_7", "mmc-phm-formplugin"));

        List<CellInfo> cellInfos = new ArrayList<>();
        cellInfos.add(cellInfo);

        // The body is a list of rows, each row a list of cells, so here it is one row with one
        // cell.
        List<List<CellInfo>> tableBodyInfos = new ArrayList<>();
        tableBodyInfos.add(cellInfos);

        // The content is built from the one head and the one-by-one body; the column and row
        // counts set below are both 1 to match.
        ContentInfo contentInfo = new ContentInfo(tableHeadInfos, tableBodyInfos);
        contentInfo.setColumnCount(1);
        contentInfo.setRowCount(1);
        contentInfo.setTableBodyInfos(tableBodyInfos);
        contentInfo.setTableHeadInfos(tableHeadInfos);
        contentInfo.getColumnCount();
        contentInfo.getRowCount();
        contentInfo.getTableBodyInfos();
        contentInfo.getTableHeadInfos();

        // Colors are the placeholder "123" and every size is 1.
        DetailGridInfo detailGridInfo = new DetailGridInfo();
        detailGridInfo.setBackColor("123");
        detailGridInfo.setFieldCount(1);
        detailGridInfo.setFontColor("123");
        detailGridInfo.setFontSize(1);
        detailGridInfo.setHeight(1);
        detailGridInfo.setKey("test");
        detailGridInfo.setPageRow(1);
        detailGridInfo.setWidth(1);
        detailGridInfo.getBackColor();
        detailGridInfo.getFieldCount();
        detailGridInfo.getFontColor();
        detailGridInfo.getFontSize();
        detailGridInfo.getHeight();
        detailGridInfo.getKey();
        detailGridInfo.getPageRow();
        detailGridInfo.getWidth();

        // data and detailData are set to null; the grid built above is attached.
        DetailParamInfo detailParamInfo = new DetailParamInfo();
        detailParamInfo.setBizModelId(123456);
        detailParamInfo.setBizModelPageId("123456");
        detailParamInfo.setComponentId("123456");
        detailParamInfo.setData(null);
        detailParamInfo.setDetailData(null);
        detailParamInfo.setDetailGridInfo(detailGridInfo);
        detailParamInfo.setDrilling(true);
        detailParamInfo.setHide(true);
        detailParamInfo.setRun(true);
        detailParamInfo.getBizModelId();
        detailParamInfo.getBizModelPageId();
        detailParamInfo.getComponentId();
        detailParamInfo.getData();
        detailParamInfo.getDetailData();
        detailParamInfo.getDetailGridInfo();
        detailParamInfo.isDrilling();
        detailParamInfo.isHide();
        detailParamInfo.isRun();
        // Both factories get the same ids, null data and grid. The second builds the run variant
        // of the detail parameter.
        DetailParamInfo.createDetailParam("123456", "123456", null, detailGridInfo);
        DetailParamInfo.createRunDetailParam("123456", "123456", null, detailGridInfo);

        // Each string setter on the entry types is given its own setter name as the value.
        FieldEntryInfo fieldEntryInfo = new FieldEntryInfo();
        fieldEntryInfo.setFieldname("setFieldname");
        fieldEntryInfo.setFieldtype("setFieldtype");
        fieldEntryInfo.setIsparam(true);
        fieldEntryInfo.setMaintable("setMaintable");
        fieldEntryInfo.getFieldname();
        fieldEntryInfo.getFieldtype();
        fieldEntryInfo.getMaintable();
        fieldEntryInfo.isIsparam();

        TableEntryInfo tableEntryInfo = new TableEntryInfo();
        tableEntryInfo.setCondition("setCondition");
        tableEntryInfo.setLinkfield("setLinkfield");
        tableEntryInfo.setMainfield("setMainfield");
        tableEntryInfo.getCondition();
        tableEntryInfo.getLinkfield();
        tableEntryInfo.getMainfield();

        TermEntryInfo termEntryInfo = new TermEntryInfo();
        termEntryInfo.setField("setField");
        termEntryInfo.setIsgroup(true);
        termEntryInfo.setLeftterm("setLeftterm");
        termEntryInfo.setLevel(1);
        termEntryInfo.setLinkterm("setLinkterm");
        termEntryInfo.setRightterm("setRightterm");
        termEntryInfo.setTerm("setTerm");
        termEntryInfo.setValue("setValue");
        termEntryInfo.setValuetype("setValuetype");
        termEntryInfo.getField();
        termEntryInfo.isIsgroup();
        termEntryInfo.getLeftterm();
        termEntryInfo.getLevel();
        termEntryInfo.getLinkterm();
        termEntryInfo.getRightterm();
        termEntryInfo.getTerm();
        termEntryInfo.getValue();
        termEntryInfo.getValuetype();

        // The model is given one-element lists holding the field, table and term entries built
        // above.
        EigenCalModelInfo eigenCalModelInfo = new EigenCalModelInfo();
        List<FieldEntryInfo> fieldentry = new ArrayList<>();
        fieldentry.add(fieldEntryInfo);
        List<TableEntryInfo> tableentry = new ArrayList<>();
        tableentry.add(tableEntryInfo);
        List<TermEntryInfo> termentry = new ArrayList<>();
        termentry.add(termEntryInfo);
        eigenCalModelInfo.setBelong("setBelong");
        eigenCalModelInfo.setCellseq("setCellseq");
        eigenCalModelInfo.setDefsql_tag("setDefsql_tag");
        eigenCalModelInfo.setDescinfo_tag("setDescinfo_tag");
        eigenCalModelInfo.setEigen("setEigen");
        eigenCalModelInfo.setEigenentry("setEigenentry");
        eigenCalModelInfo.setEigenid("setEigenid");
        eigenCalModelInfo.setFieldentry(fieldentry);
        eigenCalModelInfo.setFunctioninfo_tag("setFunctioninfo_tag");
        eigenCalModelInfo.setGrade("setGrade");
        eigenCalModelInfo.setGroupinfo_tag("setGroupinfo_tag");
        eigenCalModelInfo.setIsdefsql(true);
        eigenCalModelInfo.setIsdoubles(true);
        eigenCalModelInfo.setIsflot(true);
        eigenCalModelInfo.setIsint(true);
        eigenCalModelInfo.setIsmatrix(true);
        eigenCalModelInfo.setIsqueryset(true);
        eigenCalModelInfo.setIssingle(true);
        eigenCalModelInfo.setLinkinfo_tag("setLinkinfo_tag");
        eigenCalModelInfo.setModel("setModel");
        eigenCalModelInfo.setModelname("setModelname");
        eigenCalModelInfo.setModelremark("setModelremark");
        eigenCalModelInfo.setNameinfo_tag("setNameinfo_tag");
        eigenCalModelInfo.setOrderinfo_tag("setOrderinfo_tag");
        eigenCalModelInfo.setOutputinfo_tag("setOutputinfo_tag");
        eigenCalModelInfo.setOutputsql_tag("setOutputsql_tag");
        eigenCalModelInfo.setParams_tag("setParams_tag");
        eigenCalModelInfo.setSelectid("setSelectid");
        eigenCalModelInfo.setSetway("setSetway");
        eigenCalModelInfo.setSql_tag("setSql_tag");
        eigenCalModelInfo.setTableentry(tableentry);
        eigenCalModelInfo.setTermentry(termentry);
        eigenCalModelInfo.setType("setType");
        eigenCalModelInfo.getBelong();
        eigenCalModelInfo.getCellseq();
        eigenCalModelInfo.getDefsql_tag();
        eigenCalModelInfo.getDescinfo_tag();
        eigenCalModelInfo.getEigen();
        eigenCalModelInfo.getEigenentry();
        eigenCalModelInfo.getEigenid();
        eigenCalModelInfo.getFieldentry();
        eigenCalModelInfo.getFunctioninfo_tag();
        eigenCalModelInfo.getGrade();
        eigenCalModelInfo.getGroupinfo_tag();
        eigenCalModelInfo.isIsdefsql();
        eigenCalModelInfo.isIsdoubles();
        eigenCalModelInfo.isIsflot();
        eigenCalModelInfo.isIsint();
        eigenCalModelInfo.isIsmatrix();
        eigenCalModelInfo.isIsqueryset();
        eigenCalModelInfo.isIssingle();
        eigenCalModelInfo.getLinkinfo_tag();
        eigenCalModelInfo.getModel();
        eigenCalModelInfo.getModelname();
        eigenCalModelInfo.getModelremark();
        eigenCalModelInfo.getNameinfo_tag();
        eigenCalModelInfo.getOrderinfo_tag();
        eigenCalModelInfo.getOutputinfo_tag();
        eigenCalModelInfo.getOutputsql_tag();
        eigenCalModelInfo.getParams_tag();
        eigenCalModelInfo.getSelectid();
        eigenCalModelInfo.getSetway();
        eigenCalModelInfo.getSql_tag();
        eigenCalModelInfo.getTableentry();
        eigenCalModelInfo.getTermentry();
        eigenCalModelInfo.getType();
    }

    /**
     * 测试Enums包（含其中的方法）
     */
    private void testEnums() {
        BizModelCalcStatus.CALCULATING.getValue();
        BizModelCalcStatus.CRUSHED.getValue();
        BizModelCalcStatus.FINISHED.getValue();
        BizModelCalcStatus.STARTED.getValue();
        BizModelCalcStatus.UNREGIST.getValue();
        BizModelCalcStatus.UNSTART.getValue();
        // The fromValue and fromName lookups in these tests are passed the code "A" or a localized
        // label.
        BizModelCalcStatus.fromValue("A");

        // Nine operator codes are parsed, including "null" and "notnull" as text rather than a
        // null reference.
        CompareOperator.parseStr("neq");
        CompareOperator.parseStr("gt");
        CompareOperator.parseStr("lt");
        CompareOperator.parseStr("equ");
        CompareOperator.parseStr("le");
        CompareOperator.parseStr("ge");
        CompareOperator.parseStr("null");
        CompareOperator.parseStr("notnull");
        CompareOperator.parseStr("like");

        // The local is reassigned to a second constant, and values() is called after each
        // assignment.
        CType cType = CType.CALCULATOR;
        CType.values();
        cType = CType.FILTER;
        CType.values();

        ExecutionStatus.COMPLETED.getValue();
        ExecutionStatus.ERROR.getValue();
        ExecutionStatus.EXECUTING.getValue();
        ExecutionStatus.FAILED.getValue();

        VType vType = VType.BIGINT;
        // contains is called with 1 on one constant, and fromValue with 200.
        vType.contains(1);
        VType.fromValue(200);
    }

    /**
     * 测试Command包（含其中的方法）
     */
    private void testCommand() {
        SignStatusEnum.UNSIGN.getValue();
        SignStatusEnum.UNSIGN.getName();
        SignStatusEnum.fromValue("A");
        // Each fromName lookup is given a localized label, UnitClassesPlugin_9 to _11, instead of
        // a literal name.
        SignStatusEnum.fromName(ResManager.loadKDString("未收藏", "UnitClassesPlugin_9", "mmc-phm-formplugin"));

        VeidooSceneStatusEnum.HIDE.getValue();
        VeidooSceneStatusEnum.HIDE.getName();
        VeidooSceneStatusEnum.fromValue("A");
        VeidooSceneStatusEnum.fromName(ResManager.loadKDString("可见", "UnitClassesPlugin_10", "mmc-phm-formplugin"));

        SourceEnum.BIZMODEL.getValue();
        SourceEnum.BIZMODEL.getTitle();
        SourceEnum.fromValue("A");
        SourceEnum.fromTitle(ResManager.loadKDString("业务模型", "UnitClassesPlugin_11", "mmc-phm-formplugin"));
    }

    /**
     * 测试Consts包（含其中的方法）
     */
    private void testConsts() {
        // Each key builder gets placeholder strings named after its parameters.
        KDCloudMetaConsts.createResCalcId("nodeId", "resId");
        KDCloudMetaConsts.createResUserKey("userId", "resId");
        KDCloudMetaConsts.createSnapshotFailedKey("key");
        KDCloudMetaConsts.createSnapshotStatusKey("key");

        SysConsts.createCtrlMQId("nodeId", "resId");
        SysConsts.createCtrlQueueName("nodeId", "resId");
    }

    /**
     * 测试common包（含其中的方法）
     */
    private void testCommon() {
        StatusEnum.AUDIT.getValue();
        StatusEnum.AUDIT.getName();

        EnableEnum.DISABLE.getValue();
        EnableEnum.DISABLE.getName();

        Set<String> set = new HashSet<>();
        set.add("S");
        // The result is built from four 1s and a one-element set holding "S", and each status and
        // count getter is then read.
        ExecutionResult executionResult = new ExecutionResult(1, 1, 1, 1, set);
        executionResult.isCompleted();
        executionResult.isCancel();
        executionResult.isFailed();
        executionResult.getTotalCount();
        executionResult.getIgnoredCount();
        executionResult.getSuccessCount();
        executionResult.getFailedCount();
    }

    /**
     * 测试bizmodel中的方法
     */
    private void testBizmodel() {
        ComponentType.ADJUSTMENT.getName();
        // The lookup is given the value "phm_bizmodel_element".
        ComponentType.fromValue("phm_bizmodel_element");
        ComponentType.getAll();

        // A Column is constructed from a title and a field name and not kept.
        new Column("title", "field");
    }

    /**
     * 测试basedata中的方法
     */
    private void testBasedata() {

    }
}
