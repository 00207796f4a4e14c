/*
 * Connects a process-definition bill form to an embedded graph designer control ("cc_designer")
 * and a side panel that shows the selected node's property form. On create, copy or load, it
 * queues several designer actions (toolbox node types, saved XML content, editability, toolbox
 * display count) in the shared requestList and sends them as one "initial" action. The designer
 * reports back through custom events: a single selection opens a property page in "fp_prop", a
 * multi-selection or no selection shows a message label, and XML changes are written to
 * "content_tag". When the version-upgrade flag is set, save and submit are cancelled and a new
 * record with the next "V" version number is saved in their place.
 */
package kd.mmc.phm.formplugin.bizmodel;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.phm.common.EnableEnum;
import kd.mmc.phm.common.StatusEnum;
import kd.mmc.phm.common.util.PHMUtils;

/**
 * Project: 生产健康管理平台
 * Module: 健康管理，建模模块
 * Description: 流程定义编辑表单插件类
 */
public class ProcDefEdit extends AbstractBillPlugIn {
    /**
     * Pending designer actions, each a map with "action" and "data" keys. Load and create clear
     * it, helpers append to it, and sendRequestList delivers it as one batch; "clear-control-data"
     * also empties it.
     */
    protected final List requestList = new ArrayList();//请求集合

    /**
     * 复制新增数据事件
     *
     * @param e
     */
    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill goes through the same designer setup as a new one, so its toolbox, content
        // and editability are built the same way.
        super.afterCopyData(e);
        afterCreateNewData(e);
    }

    /**
     * 新增数据事件
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without an event there is nothing to set up, so the designer is left unchanged.
        if (e == null) {
            return;
        }
        // Clears requests from any earlier load so they are not sent again with this batch.
        requestList.clear();
        // With no property form given, the panel shows the "no node selected" message until the
        // designer reports a selection.
        loadPropPage(null, null);
        // Each helper gets the shared list, so it queues its action instead of calling the
        // designer at once.
        loadDesignerToolboxCells(requestList);
        loadDesignerContent(requestList);
        setDesignerEditable(requestList);
        // The toolbox shows at most 5 child items at a time.
        setDesignerToolboxMaxDisplayChildren(5, requestList);
        // Sent last so the designer gets every queued action in order in one "initial" call:
        // toolbox cells, XML import, editability, display count.
        sendRequestList();
    }

    /**
     * 操作后事件
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e == null) {
            return;
        }
        OperationResult or = e.getOperationResult();
        // A null result counts as an empty error list, so the step below still runs.
        List evInfoList = or == null ? null : or.getAllErrorOrValidateInfo();
        // Any error or validation message means the operation did not fully succeed, so the
        // designer is left as it was.
        if (!PHMUtils.isEmptyList(evInfoList)) {
            return;
        }
        String opKey = e.getOperateKey();
        if (StringUtils.isEmpty(opKey)) {
            return;
        }
        // After "update-prop", the values the property page left in its page cache are pushed to
        // the selected designer node.
        if ("update-prop".equalsIgnoreCase(opKey)) {
            updateProp();
        } else if ("save".equalsIgnoreCase(opKey)
                   || "submit".equalsIgnoreCase(opKey)
                   || "unsubmit".equalsIgnoreCase(opKey)
                   || "audit".equalsIgnoreCase(opKey)
                   || "unaudit".equalsIgnoreCase(opKey)
                   || "enable".equalsIgnoreCase(opKey)
                   || "disable".equalsIgnoreCase(opKey)) {
            // These operations can change status (for example submit makes the bill read-only), so
            // editability is recomputed; the null list sends the action to the designer at once.
            setDesignerEditable(null);
        }
    }

    /**
     * 加载数据事件
     *
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        if (e == null) {
            return;
        }
        requestList.clear();
        loadPropPage(null, null);
        loadDesignerToolboxCells(requestList);
        loadDesignerContent(requestList);
        setDesignerEditable(requestList);
        setDesignerToolboxMaxDisplayChildren(5, requestList);//设置工具箱一次性最多显示的子项的数量
        sendRequestList();
    }

    /**
     * 操作前事件
     *
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        if (e == null) {
            return;
        }
        Object srcObj = e.getSource();
        // Only operations started from a FormOperate carry an operate key to check; other sources
        // pass through.
        FormOperate srcFO =
                srcObj == null ? null : srcObj instanceof FormOperate ? (FormOperate) srcObj : null;
        if (srcFO == null) {
            return;
        }
        String opKey = srcFO.getOperateKey();
        if (StringUtils.isEmpty(opKey)) {
            return;
        }
        IFormView fv = getView();
        if (fv == null) {
            return;
        }
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return;
        }
        // Only save and submit are intercepted, and only when the "isversionupgrade" field is set;
        // otherwise they run normally.
        if ("save".equalsIgnoreCase(opKey) || "submit".equalsIgnoreCase(opKey)) {
            Boolean isVerUpgrade =
                    PHMUtils.getDataModelBooleanData(dm, "isversionupgrade");
            if (!isVerUpgrade) {
                return;
            }
            // A new record is written here; the bill being edited is not changed.
            String newVer = generateNewVersion();
            if (StringUtils.isEmpty(newVer)) {
                fv.showErrorNotification(
                        ResManager.loadKDString("生成新版本失败", "ProcDefEdit_0",
                                "mmc-phm-formplugin", new Object[0]));//生成新版本失败
            } else {
                fv.showTipNotification(
                        ResManager.loadKDString("已另存为新版本，版本号：",
                                "ProcDefEdit_1", "mmc-phm-formplugin", new Object[0])
                        + newVer);//"已另存为新版本，版本号："
            }
            // The original save or submit is cancelled whether or not the new version was created,
            // so the current record stays as it was in the database.
            e.setCancel(true);
        }
    }

    /**
     * 自定义控件事件
     *
     * @param e
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (e == null) {
            return;
        }
        IFormView fv = getView();
        if (fv == null) {
            return;
        }
        String key = e.getKey();
        String evtName = e.getEventName();
        String evtArgs = e.getEventArgs();
        // All three parts must be non-empty, so the designer has to send a non-empty argument even
        // for events that do not use it (the test button sends "0").
        if (StringUtils.isEmpty(key)
            || StringUtils.isEmpty(evtName)
            || StringUtils.isEmpty(evtArgs)) {
            return;
        }
        CustomControl ccDesigner = getDesigner();
        if (ccDesigner == null) {
            return;
        }
        if ("clear-control-data".equalsIgnoreCase(evtName)) {
            // Clears the control's data and drops queued requests, so a later sendRequestList has
            // nothing stale to send.
            ccDesigner.setData(null);
            requestList.clear();
        } else if ("update-prop".equalsIgnoreCase(evtName)) {
            // A single selected node: the argument is the node's properties as a JSON object.
            updateProp(evtArgs);
        } else if ("update-props".equalsIgnoreCase(evtName)) {
            // Several nodes selected: the argument is shown as the count in the message label.
            updateProps(evtArgs);
        } else if ("update-xml".equalsIgnoreCase(evtName)) {
            // The designer's whole graph as XML, stored in the bill's "content_tag" field.
            updateXML(evtArgs);
        } else if ("selected-none".equalsIgnoreCase(evtName)) {
            selectedNone();
        }
    }

    /**
     * 生成新版本。
     */
    protected String generateNewVersion() {
        IDataModel dm = getModel();
        if (dm == null) {
            return null;
        }
        String number = PHMUtils.getDataModelStringData(dm, "number");
        if (StringUtils.isEmpty(number)) {
            return null;
        }
        ORM orm = ORM.create();
        if (orm == null) {
            return null;
        }
        DynamicObject doNew = orm.newDynamicObject("phm_procdef");
        if (doNew == null) {
            return null;
        }
        doNew.set("number", number);
        doNew.set("name", PHMUtils.getDataModelStringData(dm, "name"));
        doNew.set("status", StatusEnum.SAVE.getValue());
        doNew.set("enable", EnableEnum.ENABLE.getValue());
        // Reference fields are stored by primary key; a null reference stays null.
        doNew.set("createorg", PHMUtils.getDataModelData(dm, "createorg") == null ? null
                : ((DynamicObject) PHMUtils.getDataModelData(dm, "createorg")).getPkValue());
        doNew.set("useorg", PHMUtils.getDataModelData(dm, "useorg") == null ? null
                : ((DynamicObject) PHMUtils.getDataModelData(dm, "useorg")).getPkValue());
        doNew.set("isversionupgrade", false);
        doNew.set("content_tag", PHMUtils.getDataModelStringData(dm, "content_tag"));
        doNew.set("industry", PHMUtils.getDataModelData(dm, "industry") == null ? null
                : ((DynamicObject) PHMUtils.getDataModelData(dm, "industry")).getPkValue());
        doNew.set("description", PHMUtils.getDataModelStringData(dm, "description"));
        doNew.set("remark", PHMUtils.getDataModelStringData(dm, "description"));

        // Loads the "version" field of every record with the same number, which includes the bill
        // being edited if it is already saved.
        DynamicObject[] doVerArray =
                BusinessDataServiceHelper.load("phm_procdef", "version", new QFilter[] {
                        new QFilter("number", "=", number) });
        // Starting at zero means a number with no valid versions gets "V1".
        BigDecimal maxVer = BigDecimal.ZERO;
        if (!ArrayUtils.isEmpty(doVerArray)) {
            for (DynamicObject doVer : doVerArray) {
                if (doVer == null) {
                    continue;
                }
                String ver = doVer.getString("version");
                // Only versions of the form "V", digits, then an optional dot and digits count
                // toward the maximum. Anything else, such as an empty value, is skipped.
                if (StringUtils.isEmpty(ver) || !ver.matches("V[0-9]+(\\.[0-9]+)?")) {
                    continue;
                }
                String verNum = ver.substring(1);
                // The regex check above ensures this text is a plain decimal, so parsing it does
                // not fail.
                BigDecimal verNumDec = new BigDecimal(verNum);
                if (verNumDec.compareTo(maxVer) > 0) {
                    maxVer = verNumDec;
                }
            }
        }
        // Example: versions "V1", "V2.5" and "X3" give a maximum of 2.5 ("X3" fails the pattern),
        // so the result is "V3.5"; a maximum of "V1.0" gives "V2.0" because BigDecimal keeps the
        // scale.
        String newVer = "V" + maxVer.add(BigDecimal.ONE).toPlainString();
        doNew.set("version", newVer);
        // The new record is saved right away, apart from the cancelled save of the current bill.
        SaveServiceHelper.save(new DynamicObject[] { doNew });
        return newVer;
    }

    /**
     * 获取设计器。
     */
    protected CustomControl getDesigner() {
        IFormView fv = getView();
        if (fv == null) {
            return null;
        }
        // The designer is expected at key "cc_designer" as a CustomControl; the cast fails if
        // another control type is placed there.
        CustomControl ccDesigner = (CustomControl) fv.getControl("cc_designer");
        return ccDesigner;
    }

    /**
     * 调用设计器。
     *
     * @param action
     * @param obj
     */
    protected void invokeDesigner(String action, Object obj) {
        // A null payload means nothing is sent; for example set-editable with a null flag is
        // dropped.
        if (StringUtils.isEmpty(action) || obj == null) {
            return;
        }
        IFormView fv = getView();
        if (fv == null) {
            return;
        }
        CustomControl ccDesginer = getDesigner();
        if (ccDesginer == null) {
            return;
        }
        // The payload has the same {action, data} shape as queued entries. Each call replaces the
        // control's data, which is why batches are sent as one "initial" action.
        Map params = new HashMap();
        params.put("action", action);
        params.put("data", obj);
        ccDesginer.setData(params);
    }

    /**
     * 点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (evt == null) {
            return;
        }
        IFormView fv = getView();
        if (fv == null) {
            return;
        }
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return;
        }
        String itemKey = evt.getItemKey();
        if (StringUtils.isEmpty(itemKey)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        if ("bar_test".equalsIgnoreCase(itemKey)) {
            // The test button reruns the full designer load, reads several model fields through
            // PHMUtils, and builds text in the buffer that is reset before use.
            afterLoadData(new EventObject(this));
            PHMUtils.test();
            PHMUtils.getDataModelIntegerData(dm, "id");
            PHMUtils.getDataModelBigDecimalData(dm, "id");
            PHMUtils.getDataModelTimestampData(dm, "status");
            PHMUtils.getDataModelBigDecimalData(dm, "status", BigDecimal.ONE);
            PHMUtils.getDataModelIntegerData(dm, "id", 0);
            PHMUtils.getDataModelStringData(dm, "id", "enable");
            sb.setLength(0);
            sb.append(86400000L);
            sb.append("phm_nodetype");
            sb.append("phm_procdef");
            sb.append(3600000L);
            sb.append(60000L);
            sb.append(PHMUtils.phmDBRoute.getRouteKey());
            sb.append(1000L);
            sb.append(50);
            // Each designer event is then simulated in turn through customEvent with sample
            // arguments, starting with clearing the control and deselecting.
            CustomEventArgs ceaTestClearControlData =
                    new CustomEventArgs(fv, "cc_designer", "clear-control-data", "0");
            customEvent(ceaTestClearControlData);
            CustomEventArgs ceaTestSelectedNone =
                    new CustomEventArgs(fv, "cc_designer", "selected-none", "0");
            customEvent(ceaTestSelectedNone);
            sb.setLength(0);
            sb.append(ResManager.loadKDString(
                    "{\"graph-cell-id\":\"2\",\"graph-cell-type\":\"rounded-rect\",\"graph-cell-node-type\":\"开始/结束\",\"graph-cell-name\":\"开始/结束\",\"graph-cell-opacity\":\"100\",\"graph-cell-mg-id\":\"toolbox-cell_T01-bc358db9ee7844b4b02f3f7c71ddd46a2\"}",
                    "ProcDefEdit_2", "mmc-phm-formplugin", new Object[0]));

            // The sample is a JSON object with id and node type, so updateProp(String) opens the
            // default property page for it.
            CustomEventArgs ceaTestUpdateProp =
                    new CustomEventArgs(fv, "cc_designer", "update-prop", sb.toString());
            customEvent(ceaTestUpdateProp);
            // "0" as the argument makes the label report zero selected nodes.
            CustomEventArgs ceaTestUpdateProps =
                    new CustomEventArgs(fv, "cc_designer", "update-props", "0");
            customEvent(ceaTestUpdateProps);
            sb.setLength(0);
            // Builds a sample graph of two vertices, ids 2 and 3, joined by edge 4, in the same
            // per-cell properties layout the designer uses.
            sb.append("<root>\r\n");
            sb.append(ResManager.loadKDString(
                    "<mxCell id=\"2\" value=\"开始/结束\" style=\"vertex-style_toolbox-cell_T01-bc358db9ee7844b4b02f3f7c71ddd46a\" vertex=\"1\" parent=\"1\" designer-id=\"bc358db9ee7844b4b02f3f7c71ddd46a\">\r\n",
                    "ProcDefEdit_3", "mmc-phm-formplugin", new Object[0]));
            sb.append(
                    "<mxGeometry x=\"600.0000069141388\" y=\"260.0000046789646\" width=\"100\" height=\"40\" as=\"geometry\"/>\r\n");
            sb.append(
                    "<properties as=\"properties\" xmlns=\"http://www.w3.org/1999/xhtml\">\r\n");
            sb.append(
                    "<property graph-cell-property-key=\"graph-cell-id\" graph-cell-property-value=\"2\"/>\r\n");
            sb.append(
                    "<property graph-cell-property-key=\"graph-cell-type\" graph-cell-property-value=\"rounded-rect\"/>\r\n");
            sb.append(ResManager.loadKDString(
                    "<property graph-cell-property-key=\"graph-cell-node-type\" graph-cell-property-value=\"开始/结束\"/>\r\n",
                    "ProcDefEdit_4", "mmc-phm-formplugin", new Object[0]));
            sb.append(ResManager.loadKDString(
                    "<property graph-cell-property-key=\"graph-cell-name\" graph-cell-property-value=\"开始/结束\"/>\r\n",
                    "ProcDefEdit_5", "mmc-phm-formplugin", new Object[0]));
            sb.append(
                    "<property graph-cell-property-key=\"graph-cell-opacity\" graph-cell-property-value=\"100\"/>\r\n");
            sb.append(
                    "<property graph-cell-property-key=\"graph-cell-mg-id\" graph-cell-property-value=\"toolbox-cell_T01-bc358db9ee7844b4b02f3f7c71ddd46a2\"/>\r\n");
            sb.append(
                    "<property graph-cell-property-key=\"graph-cell-prop-form\"/>\r\n");
            sb.append("</properties>\r\n");
            sb.append("</mxCell>\r\n");
            sb.append(ResManager.loadKDString(
                    "<mxCell id=\"3\" value=\"流程\" style=\"vertex-style_toolbox-cell_T02-bc358db9ee7844b4b02f3f7c71ddd46a\" vertex=\"1\" parent=\"1\" designer-id=\"bc358db9ee7844b4b02f3f7c71ddd46a\">\r\n",
                    "ProcDefEdit_6", "mmc-phm-formplugin", new Object[0]));
            sb.append(
                    "<mxGeometry x=\"564.4000091552734\" y=\"402.00000628829\" width=\"100\" height=\"40\" as=\"geometry\"/>\r\n");
            sb.append(
                    "<properties as=\"properties\" xmlns=\"http://www.w3.org/1999/xhtml\">\r\n");
            sb.append(
                    "<property graph-cell-property-key=\"graph-cell-id\" graph-cell-property-value=\"3\"/>\r\n");
            sb.append(
                    "<property graph-cell-property-key=\"graph-cell-type\" graph-cell-property-value=\"rect\"/>\r\n");
            sb.append(ResManager.loadKDString(
                    "<property graph-cell-property-key=\"graph-cell-node-type\" graph-cell-property-value=\"流程\"/>\r\n",
                    "ProcDefEdit_7", "mmc-phm-formplugin", new Object[0]));
            sb.append(ResManager.loadKDString(
                    "<property graph-cell-property-key=\"graph-cell-name\" graph-cell-property-value=\"流程\"/>\r\n",
                    "ProcDefEdit_8", "mmc-phm-formplugin", new Object[0]));
            sb.append(
                    "<property graph-cell-property-key=\"graph-cell-opacity\" graph-cell-property-value=\"100\"/>\r\n");
            sb.append(
                    "<property graph-cell-property-key=\"graph-cell-mg-id\" graph-cell-property-value=\"toolbox-cell_T02-bc358db9ee7844b4b02f3f7c71ddd46a3\"/>\r\n");
            sb.append(
                    "<property graph-cell-property-key=\"graph-cell-prop-form\"/>\r\n");
            sb.append("</properties>\r\n");
            sb.append("</mxCell>\r\n");
            sb.append(
                    "<mxCell id=\"4\" value=\"123\" style=\"edgeStyle=topToBottomEdgeStyle\" edge=\"1\" parent=\"1\" source=\"2\" target=\"3\" designer-id=\"bc358db9ee7844b4b02f3f7c71ddd46a\">\r\n");
            sb.append(
                    "<mxGeometry relative=\"1\" as=\"geometry\"/>\r\n");
            sb.append(
                    "<properties as=\"properties\" xmlns=\"http://www.w3.org/1999/xhtml\">\r\n");
            sb.append(
                    "<property graph-cell-property-key=\"graph-cell-id\" graph-cell-property-value=\"4\"/>\r\n");
            sb.append(
                    "<property graph-cell-property-key=\"graph-cell-type\" graph-cell-property-value=\"connector\"/>\r\n");
            sb.append(ResManager.loadKDString(
                    "<property graph-cell-property-key=\"graph-cell-node-type\" graph-cell-property-value=\"连接线\"/>\r\n",
                    "ProcDefEdit_9", "mmc-phm-formplugin", new Object[0]));
            sb.append(
                    "<property graph-cell-property-key=\"graph-cell-name\" graph-cell-property-value=\"123\"/>\r\n");
            sb.append(
                    "<property graph-cell-property-key=\"graph-cell-opacity\" graph-cell-property-value=\"100\"/>\r\n");
            sb.append(
                    "<property graph-cell-property-key=\"graph-cell-connector-style\" graph-cell-property-value=\"auto\"/>\r\n");
            sb.append("</properties>\r\n");
            sb.append("</mxCell>\r\n");
            sb.append("</root>\r\n");
            CustomEventArgs ceaTestUpdateXML =
                    new CustomEventArgs(fv, "cc_designer", "update-xml", sb.toString());
            // This writes the sample XML into "content_tag", so the load below imports that sample
            // into the designer.
            customEvent(ceaTestUpdateXML);
            loadDesignerContent(null);
            // Saves a new phm_procdef record for the current number each time the button is used.
            generateNewVersion();
        }
    }

    /**
     * 加载设计器内容
     *
     * @param requestList
     */
    protected void loadDesignerContent(List requestList) {
        IFormView fv = getView();
        if (fv == null) {
            return;
        }
        // The designer error panel is hidden first, so it stays hidden even when there is no
        // content to import.
        fv.setVisible(false, "fp_designererror");
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return;
        }
        Object contentObj = dm.getValue("content_tag");
        String content = contentObj == null ? null : contentObj.toString();
        // An empty field means no import request at all, so the designer keeps whatever it already
        // shows.
        if (StringUtils.isEmpty(content)) {
            return;
        }
        Map params = new HashMap();
        params.put("action", "import-xml");
        params.put("data", content);
        if (requestList == null) {
            invokeDesigner("import-xml", content);
        } else {
            requestList.add(params);
        }
    }

    /**
     * 加载设计器工具箱单元节点。
     *
     * @param requestList
     */
    protected void loadDesignerToolboxCells(List requestList) {
        StringBuilder sb = new StringBuilder();
        DynamicObject[] doNodeTypeArray = null;
        sb.setLength(0);
        sb.append("masterid");
        sb.append(", number");
        sb.append(", ").append("name");
        sb.append(", ").append("icontype");
        sb.append(", status");
        sb.append(", enable");
        sb.append(", ").append("releasestate");
        sb.append(", remark");
        sb.append(", ").append("customimgdata_tag");
        sb.append(", ").append("fillcolor");
        sb.append(", ").append("fontcolor");
        sb.append(", ").append("propform");
        // Only node types with status "C", enable "1" and release state "B" are offered; all three
        // filters must match.
        QFilter[] filters =
                new QFilter[] { new QFilter("status", "=", "C"),
                                new QFilter("enable", "=", "1"),
                                new QFilter("releasestate", "=", "B") };
        doNodeTypeArray =
                BusinessDataServiceHelper.load("phm_nodetype", sb.toString(), filters);
        if (ArrayUtils.isEmpty(doNodeTypeArray)) {
            return;
        }
        List nodeTypeList = new ArrayList();
        for (int index = 0, doNodeTypeArrayLength = doNodeTypeArray.length; index < doNodeTypeArrayLength; index++) {
            DynamicObject doNodeType = doNodeTypeArray[index];
            if (doNodeType == null) {
                continue;
            }
            String number = doNodeType.getString("number");
            String name = doNodeType.getString("name");
            String iconType = doNodeType.getString("icontype");
            String imgData = doNodeType.getString("customimgdata_tag");
            String fillColor = doNodeType.getString("fillcolor");
            String fontColor = doNodeType.getString("fontcolor");
            String propForm = doNodeType.getString("propform");
            // A node type with no name or icon type cannot be drawn as a toolbox button and is
            // skipped; the number is not checked and may be null.
            if (StringUtils.isEmpty(name) || StringUtils.isEmpty(iconType)) {
                continue;
            }
            Map nodeTypeMap = new HashMap();
            nodeTypeMap.put("flatbutton-id", number);
            nodeTypeMap.put("flatbutton-tips", name);
            nodeTypeMap.put("flatbutton-type", iconType);
            // Optional fields are sent as empty strings instead of null, so every button map has
            // the same keys.
            nodeTypeMap.put("flatbutton-image", StringUtils.isEmpty(imgData) ? "" : imgData);
            nodeTypeMap.put("flatbutton-canvas-fill-color",
                    StringUtils.isEmpty(fillColor) ? "" : fillColor);
            nodeTypeMap.put("flatbutton-canvas-font-color",
                    StringUtils.isEmpty(fontColor) ? "" : fontColor);
            nodeTypeMap.put("flatbutton-prop-form", StringUtils.isEmpty(propForm) ? "" : propForm);
            nodeTypeList.add(nodeTypeMap);
        }
        // If every record was skipped, no toolbox action is sent at all.
        if (PHMUtils.isEmptyList(nodeTypeList)) {
            return;
        }
        Map params = new HashMap();
        params.put("action", "import-toolbox-cells");
        params.put("data", nodeTypeList);
        if (requestList == null) {
            invokeDesigner("import-toolbox-cells", nodeTypeList);
        } else {
            requestList.add(params);
        }
    }

    /**
     * 加载节点属性页面。
     *
     * @param propForm 节点属性页标识。
     * @param params   传递给属性页面的参数。
     */
    protected void loadPropPage(String propForm, Map params) {
        IFormView fv = getView();
        if (fv == null) {
            return;
        }
        // The error panel is shown first and only swapped for the property panel after a page id
        // is obtained.
        fv.setVisible(true, "fp_properror");
        fv.setVisible(false, "fp_prop");
        Label labelPropError = (Label) fv.getControl("label_properror");
        if (labelPropError == null) {
            return;
        }
        if (StringUtils.isEmpty(propForm)) {
            labelPropError.setText(ResManager.loadKDString("未选中节点", "ProcDefEdit_10",
                    "mmc-phm-formplugin", new Object[0]));//未选中节点。
        } else {
            // The failure text is set before trying, so it is what remains visible if any step
            // below returns early.
            labelPropError.setText(ResManager.loadKDString("加载选中节点属性配置表单失败",
                    "ProcDefEdit_11", "mmc-phm-formplugin", new Object[0]));//加载选中节点属性配置表单失败。
            IPageCache pc = getPageCache();
            if (pc == null) {
                return;
            }
            FormShowParameter fsp = fv.getFormShowParameter();
            // The property page opens in the same operation status as this form, with VIEW as the
            // default when none is set.
            OperationStatus os =
                    fsp == null ? OperationStatus.VIEW
                            : fsp.getStatus() == null ? OperationStatus.VIEW : fsp.getStatus();
            FormShowParameter pageFSP = PHMUtils.createFormShowParameter(
                    propForm, ShowType.InContainer, params, null);
            pageFSP.setStatus(os);
            pageFSP.getOpenStyle().setTargetKey("fp_prop");
            fv.showForm(pageFSP);
            String pageID = pageFSP.getPageId();
            // The page id is cached under "fp_prop" so updateProp() can later find the property
            // page's view and cache.
            pc.put("fp_prop", pageID);
            // With no page id the error panel and failure text stay visible.
            if (StringUtils.isEmpty(pageID)) {
                return;
            }
            fv.setVisible(false, "fp_properror");
            fv.setVisible(true, "fp_prop");
        }
    }

    /**
     * 未选中任何节点。
     */
    protected void selectedNone() {
        IFormView fv = getView();
        if (fv == null) {
            return;
        }
        fv.setVisible(false, "fp_prop");
        fv.setVisible(true, "fp_properror");
        Label labelPropError = (Label) fv.getControl("label_properror");
        if (labelPropError != null) {
            labelPropError.setText(ResManager.loadKDString("未选中节点", "ProcDefEdit_10",
                    "mmc-phm-formplugin", new Object[0]));//未选中节点。
        }
    }

    /**
     * 发送请求。
     */
    protected void sendRequestList() {
        // Nothing queued means no "initial" call, for example when every helper found nothing to
        // send.
        if (PHMUtils.isEmptyList(requestList)) {
            return;
        }
        // The whole list becomes the data of one "initial" action, in the order the helpers queued
        // it.
        invokeDesigner("initial", requestList);
    }

    /**
     * 设置设计器可编辑。
     *
     * @param editable
     * @param requestList
     */
    protected void setDesignerEditable(Boolean editable, List requestList) {
        Map params = new HashMap();
        params.put("action", "set-editable");
        params.put("data", editable);
        if (requestList == null) {
            invokeDesigner("set-editable", editable);
        } else {
            requestList.add(params);
        }
    }

    /**
     * 设置设计器可编辑
     *
     * @param requestList
     */
    protected void setDesignerEditable(List requestList) {
        IFormView fv = getView();
        if (fv == null) {
            return;
        }
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return;
        }
        FormShowParameter fsp = fv.getFormShowParameter();
        OperationStatus os =
                fsp == null ? OperationStatus.VIEW
                        : fsp.getStatus() == null ? OperationStatus.VIEW : fsp.getStatus();
        Object statusObj = dm.getValue("status");
        String status = statusObj == null ? null : statusObj.toString();
        // With no status set, no editability action is queued or sent, so the designer keeps its
        // current state.
        if (StringUtils.isEmpty(status)) {
            return;
        }
        // Submitted or audited bills are always read-only in the designer, whatever mode the form
        // was opened in.
        if (status != null && (status.equalsIgnoreCase(StatusEnum.AUDIT.getValue())
                               || status.equalsIgnoreCase(StatusEnum.SUBMIT.getValue()))) {
            setDesignerEditable(false, requestList);
        } else {
            // Other statuses are editable unless the form was opened in VIEW mode.
            if (os.equals(OperationStatus.VIEW)) {
                setDesignerEditable(false, requestList);
            } else {
                setDesignerEditable(true, requestList);
            }
        }
    }

    /**
     * 设置设计器工具箱一次性最多显示的子项的数量。
     *
     * @param count
     * @param requestList
     */
    protected void setDesignerToolboxMaxDisplayChildren(int count, List requestList) {
        Map params = new HashMap();
        params.put("action", "set-toolbox-max-display-children");
        params.put("data", count);
        if (requestList == null) {
            invokeDesigner("set-toolbox-max-display-children", count);
        } else {
            requestList.add(params);
        }
    }

    /**
     * 更新属性。
     */
    protected void updateProp() {
        IFormView fv = getView();
        if (fv == null) {
            return;
        }
        IPageCache pc = getPageCache();
        if (pc == null) {
            return;
        }
        // The id stored by loadPropPage locates the open property page; without it there is
        // nothing to read.
        String propPageID = pc.get("fp_prop");
        if (StringUtils.isEmpty(propPageID)) {
            return;
        }
        IFormView pageFV = fv.getView(propPageID);
        if (pageFV == null) {
            return;
        }
        Object pagePCObj = pageFV.getService(IPageCache.class);
        IPageCache pagePC =
                pagePCObj == null ? null
                        : pagePCObj instanceof IPageCache ? (IPageCache) pagePCObj : null;
        if (pagePC == null) {
            return;
        }
        // The property page provides the node id and the name and value of the changed property.
        String nodeID = pagePC.get("node-id");
        String propName = pagePC.get("node-prop-name");
        String propValue = pagePC.get("node-prop-value");
        if (StringUtils.isEmpty(nodeID) || StringUtils.isEmpty(propName)) {
            return;
        }
        Map propMap = new HashMap();
        propMap.put("graph-cell-id", nodeID);
        // The property name is prefixed to match the designer keys; for example name "name" with
        // value "Pump" sends {"graph-cell-id": id, "graph-cell-name": "Pump"}. An empty value is
        // sent as "".
        propMap.put("graph-cell-" + propName, StringUtils.isEmpty(propValue) ? "" : propValue);
        invokeDesigner("update-prop", propMap);
    }

    /**
     * 更新属性。
     *
     * @param paramsStr 参数字符串。
     */
    protected void updateProp(String paramsStr) {
        if (StringUtils.isEmpty(paramsStr)) {
            return;
        }
        Object paramsObj = JSON.parse(paramsStr);
        Map params =
                paramsObj == null ? null : paramsObj instanceof Map ? (Map) paramsObj : null;
        if (PHMUtils.isEmptyMap(params)) {
            return;
        }
        IFormView fv = getView();
        if (fv == null) {
            return;
        }
        IPageCache pc = getPageCache();
        if (pc == null) {
            return;
        }
        String id = PHMUtils.getMapStringData(params, "graph-cell-id");
        String type = PHMUtils.getMapStringData(params, "graph-cell-node-type");
        String propForm = PHMUtils.getMapStringData(params, "graph-cell-prop-form");
        // Without both the cell id and node type the property page cannot be tied to a node, so an
        // error message is shown instead.
        if (StringUtils.isEmpty(id) || StringUtils.isEmpty(type)) {
            fv.setVisible(false, "fp_prop");
            fv.setVisible(true, "fp_properror");
            Label labelPropError = (Label) fv.getControl("label_properror");
            if (labelPropError != null) {
                labelPropError.setText(ResManager.loadKDString("获取选中节点的ID，类型失败",
                        "ProcDefEdit_12", "mmc-phm-formplugin", new Object[0]));
            }
        } else {
            // Nodes with no property form of their own use the default "phm_procdef_prop" form.
            loadPropPage(StringUtils.isEmpty(propForm) ? "phm_procdef_prop" : propForm, params);
        }
    }

    /**
     * 更新多个节点属性。
     *
     * @param paramsStr 参数字符串。
     */
    protected void updateProps(String paramsStr) {
        IFormView fv = getView();
        if (fv == null) {
            return;
        }
        fv.setVisible(false, "fp_prop");
        fv.setVisible(true, "fp_properror");
        Label labelPropError = (Label) fv.getControl("label_properror");
        if (labelPropError != null) {
            // Through customEvent the argument is never empty, so the "selected N nodes" text is
            // what appears there; the general message appears only for direct calls with an empty
            // argument.
            labelPropError.setText(StringUtils.isEmpty(paramsStr)
                    ? ResManager.loadKDString("已选中多个节点", "ProcDefEdit_13",
                            "mmc-phm-formplugin", new Object[0])
                    : ResManager.loadKDString("已选中", "ProcDefEdit_14", "mmc-phm-formplugin",
                            new Object[0]) + paramsStr
                      + ResManager.loadKDString("个节点", "ProcDefEdit_15", "mmc-phm-formplugin",
                              new Object[0]));
        }
    }

    /**
     * 更新XML内容。
     *
     * @param xml XML数据字符串，如果为空字符串，置为空格字符串。
     */
    protected void updateXML(String xml) {
        IFormView fv = getView();
        if (fv == null) {
            return;
        }
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return;
        }
        // The XML goes only into the data model; it is persisted when the bill is saved.
        dm.setValue("content_tag", StringUtils.isEmpty(xml) ? " " : xml);
    }
}
