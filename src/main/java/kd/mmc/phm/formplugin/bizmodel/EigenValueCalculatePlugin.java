/*
 * Edits a calculation model that is drawn as a graph, together with the query settings of each
 * node in it. A graph designer custom control holds the drawing. It reports XML and cell
 * selections through custom events and takes commands as maps whose Action key names the command.
 * Settings for every cell are stored together as one JSON object in cellsdata_tag, keyed by cell
 * id; selecting a cell loads its entry into the form, and edits to the properties listed in fields
 * write it back under selectid. For parameter nodes, a tree of main and joined tables is kept as
 * JSON in the page cache under root and mirrored to linkinfo_tag; that tree and the grids and tag
 * fields beside it drive SQL generation, a test query and the validation run before the model is
 * returned to the parent view.
 */
package kd.mmc.phm.formplugin.bizmodel;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.tools.Column;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mmc.phm.common.bizmodel.TermEnums;
import kd.mmc.phm.common.info.EigenCalModelInfo;
import kd.mmc.phm.common.info.FieldEntryInfo;
import kd.mmc.phm.common.info.TableEntryInfo;
import kd.mmc.phm.common.info.TermEntryInfo;
import kd.mmc.phm.common.util.CalculationTreeNode;
import kd.mmc.phm.common.util.CalculationTreeUtils;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Besides the form plugin callbacks, it receives F7 selections on the model field and node clicks
 * on the link tree. It keeps no instance state: everything it remembers between events is in form
 * model fields, in the page cache keys root and deleteIds, or inside the designer control.
 */
public class EigenValueCalculatePlugin extends AbstractFormPlugin implements AfterF7SelectListener, TreeNodeClickListener{

    
    /**
     * Entries are written under the EigenCalModelEdit logger name rather than this class's own
     * name.
     */
    protected final static Log logger = LogFactory.getLog(EigenCalModelEdit.class);

    /**
     * Serves both as the form id of the eigenvalue list opened by showEigenValueForm and as the
     * close-callback id that closedCallBack routes to setEigenValue.
     */
    protected static final String PHM_EIGENVALUE_F7 = "phm_eigenvalue_f7";
    protected static final String CELLSEQ = "cellseq";
    protected static final String RELATIONS = "relations";
    protected static final String SAVE = "save";
    /**
     * Names of custom events raised by the designer control; customEvent compares them without
     * regard to case.
     */
    protected static final String XMLDATA = "xmlData";
    protected static final String SELECTCELL = "selectCell";
    protected static final String INITXMLDATA = "initxmlData";
    protected static final String CLEARCONTROLDATA ="ClearControlData";
    protected static final String VERTEX = "vertex";
    protected static final String EDGE = "edge";
    protected static final String ID = "id";
    protected static final String VALUE = "value";

    /**
     * Element and attribute names for the graph XML built in addNode, followed by the Action
     * values sent to the designer through CustomControl.setData.
     */
    protected static final String MXGEOMETRY ="mxGeometry";
    protected static final String MXCELL = "mxCell";
    protected static final String SOURCE = "source";
    protected static final String TARGET = "target";
    protected static final String X = "x";
    protected static final String Y = "y";
    protected static final String ACTION = "Action";
    protected static final String XML = "xml";
    protected static final String DELETECELLS = "deleteCells";
    protected static final String CLEANGRAPH = "cleanGraph";
    protected static final String ADDXML = "addxml";
    protected static final String SAVEMXGRAPH = "saveMxgraph";
    protected static final String UPDATEGRAPH = "updateGraph";
    protected static final String STYLE = "style";
    /**
     * Keys used both as form property names and as keys inside each cell's JSON entry in
     * cellsdata_tag, so renaming one breaks the round trip between saveCellsData and
     * changeNodeInfo.
     */
    public static final String MODELNAME = "modelname";
    public static final String UPDATE_MODELNAME = "updateModelname";
    public static final String NAME = "name";
    public static final String SELECT_CELL_ID = "selectCellID";
    public static final String GRADE ="grade";
    public static final String TYPE = "type";
    public static final String BELONG = "belong";
    public static final String MODELISINT = "modelisint";
    public static final String ISFLOT = "isflot";
    public static final String ISMATRIX = "ismatrix";
    public static final String MODELREMARK = "modelremark";
    /**
     * Action value that asks the designer to graft an imported model's nodes and relations under
     * the selected cell; the other keys name parts of that payload and of the delete payload.
     */
    public static final String PHM_F7_IMPORT = "phmF7Import";
    public static final String NODELIST = "nodelist";
    public static final String ROOT_ID = "rootId";
    public final static String FLEXPANELAP_4 = "flexpanelap4";
    public final static String DELETE_CONFIRM = "deleteConfirm";
    public final static String DELETE_IDS = "deleteIds";
    public final static String DELETE_PHM_CELL = "deletePHMCell";
    public final static String DELETE_CELLS = "deleteCells";

    /**
     * Property names whose change makes propertyChanged re-save the selected cell. The list covers
     * the node header fields, the parameter switches, the JSON tag fields and the columns of the
     * condition grid, so editing any condition row also rewrites that cell's entry in
     * cellsdata_tag.
     */
    protected static final String[] fields = new String[]{"modelname","cellseq", "grade","type", "belong",
    "model","isint","isflot","ismatrix","modelremark",
    "setway","eigen","sql_tag","params_tag","groupinfo_tag",
    "orderinfo_tag","isqueryset","isdefsql","functioninfo_tag",
    "linkinfo_tag","eigenid","eigenentry","outputsql_tag","outputinfo_tag",
    "nameinfo_tag","defsql_tag","descinfo_tag",
    "leftterm","field","term","valuetype","value","rightterm","linkterm"};
    
    @Override
    public void registerListener(EventObject e) {
        // Button keys handled in click; the keys are lower-cased there before comparison.
        this.addClickListeners(new String[] {"btn_addnode","btn_save","btn_delete","btn_savecell","btn_clean","btn_ok","btn_test","btn_viewsql"} );
		
        // The model base-data field triggers importCalModel after an F7 selection.
        BasedataEdit modelBase = this.getView().getControl("model");
        modelBase.addAfterF7SelectListener(this);

        // Click listeners on these text fields route into beforeClick, which opens a picker form
        // instead of letting the user type.
        TextEdit eigen = this.getView().getControl("eigen");
        eigen.addClickListener(this);
        
        // Node clicks on the link tree refill the join and field grids for the chosen table.
        TreeView linkTree = this.getView().getControl("linktree");
        linkTree.addTreeNodeClickListener(this);

        TextEdit mainfield = this.getView().getControl("mainfield");
        mainfield.addClickListener(this);
        TextEdit linkfield = this.getView().getControl("linkfield");
        linkfield.addClickListener(this);
        TextEdit field = this.getView().getControl("field");
        field.addClickListener(this);
        TextEdit value = this.getView().getControl("value");
        value.addClickListener(this);

        // Vector icons next to the link tree add, edit or delete a table node; click routes them
        // by key.
        Vector btnnew = this.getView().getControl("btnnew");
        btnnew.addClickListener(this);
        Vector btnedit = this.getView().getControl("btnedit");
        btnedit.addClickListener(this);
        Vector btndel = this.getView().getControl("btndel");
        btndel.addClickListener(this);
        
    }

    /**
     * Dispatches each property change to a handler that keeps the JSON tag fields and panel
     * visibility in step with the edit. After the handler has run, the whole selected cell is
     * saved again if the property is listed in fields, so the cell entry picks up both the edit
     * and any tag value the handler just rewrote.
     */
    @Override
	public void propertyChanged(PropertyChangedArgs e) {
        final String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read; the per-field handlers likewise read
        // only the first entry and its row index.
        ChangeData cd = e.getChangeSet()[0];
        Object newValue = cd.getNewValue();
        if ("setway".equals(propertyName)) {
            setWayChanged(newValue);
        } else if("isqueryset".equals(propertyName)) {
            querysetChanged(newValue);
        } else if("isdefsql".equals(propertyName)) {
            defSQLChanged(newValue);
        } else if("mainfield".equals(propertyName) || "linkfield".equals(propertyName)
            || "condition".equals(propertyName)) {
            // Edits to the join grid are copied into the selected tree node's info, because the
            // node, not the grid, is what linkinfo_tag and SQL generation read.
            storeTableEntry();
        }
        else if("isparam".equals(propertyName)) {
            paramsChanged(e);
        } 
        else if("isgroup".equals(propertyName)) {
            isGroupChanged(e);
        } else if("level".equals(propertyName)) {
            groupLevelChanged(e);
        } else if("isorder".equals(propertyName)) {
            isOrderChanged(e);
        } else if("orderlevel".equals(propertyName)) {
            orderLevelChanged(e);
        } else if("function".equals(propertyName)) {
            functionChanged(e);
        } else if("outputcol".equals(propertyName)) {
            outputColChanged(e);
        }else if("namefield".equals(propertyName)) {
            nameFieldChanged(e);
        } else if("sortway".equals(propertyName)) {
            sortWayChanged(e);
        } else if(MODELNAME.equals(propertyName)) {
            updateModelName(e);
        }else if("valuetype".equals(propertyName)) {
            valueTypeChanged(e);
        }

        // Runs after the specific handler, not before, so the snapshot written by saveCellsData
        // already contains the handler's changes.
        if(Arrays.asList(fields).contains(propertyName)){
            saveCellsData();
        }
	}


    /**
     * Guards the add-row operation of the join grid: join rows describe how a table links to its
     * parent, so a table node below a main table must be selected.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        if(StringUtils.equals("newentry", key)) {
            TreeView linkTree = getLinkTree();
            List<String> selectIds = linkTree.getTreeState().getSelectedNodeId();
            // With nothing selected in the tree the row cannot be attached to any relation.
            if(selectIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("请先选择连接表配置节点", "EigenValueCalculatePlugin_0", "mmc-phm-formplugin", new Object[0]));
            }
            String selectId = selectIds.get(0);
            // Id "0" is the root node created by constractLinkTree; it stands for no table at all.
            if(StringUtils.equals("0", selectId)) {
                throw new KDBizException(ResManager.loadKDString("请选择连接表配置非根节点", "EigenValueCalculatePlugin_1", "mmc-phm-formplugin", new Object[0]));
            }
            TreeNode root = getRootNode();
            List<TreeNode> children = root.getChildren();
            // The direct children of the root are main tables, which have no parent table to join
            // to, so they are refused as well.
            for(int i=0;i<children.size();i++) {
                TreeNode child = children.get(i);
                if(StringUtils.equals(child.getId(), selectId)) {
                    throw new KDBizException(ResManager.loadKDString("请选择连接表配置非主表节点", "EigenValueCalculatePlugin_2", "mmc-phm-formplugin", new Object[0]));
                }
            }
        }
    }


    /**
     * After a join row is deleted the remaining rows are written back to the tree node; otherwise
     * linkinfo_tag would still hold the deleted row.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        if(StringUtils.equals("deleteentry", key)) {
            storeTableEntry();
        }
    }


    /**
     * Opens the picker that belongs to the clicked field. The close-callback ids match the keys
     * here, except the eigen field, whose id is PHM_EIGENVALUE_F7.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control con = (Control)evt.getSource();
        String key = con.getKey();
        if(StringUtils.equals("eigen", key)) {
            showEigenValueForm();
        } else if(StringUtils.equals("mainfield", key)) {
            showMainFieldForm();
        } else if(StringUtils.equals("linkfield", key)) {
            showLinkFieldForm();
        } else if(StringUtils.equals("field", key)) {
            showFieldForm();
        } else if(StringUtils.equals("value", key)) {
            showValueForm();
        }
    }


    /**
     * Routes the result of each popup by the action id that the opener set; each setter ignores a
     * null result, which is what a popup closed without data returns.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionid = closedCallBackEvent.getActionId();
		if(StringUtils.equals(PHM_EIGENVALUE_F7, actionid)) {
            setEigenValue(closedCallBackEvent);
        } else if(StringUtils.equals("mainfield", actionid)) {
            setMainField(closedCallBackEvent);
        } else if(StringUtils.equals("linkfield", actionid)) {
            setLinkField(closedCallBackEvent);
        } else if(StringUtils.equals("field", actionid)) {
            setField(closedCallBackEvent);
        } else if(StringUtils.equals("value", actionid)) {
            setValue(closedCallBackEvent);
        } else if(StringUtils.equals("root", actionid)) {
            rootCallBack(closedCallBackEvent);
        }else if(StringUtils.equals("other", actionid)) {
            otherCallBack(closedCallBackEvent);
        }else if(StringUtils.equals("edit", actionid)) {
            editCallBack(closedCallBackEvent);
        }
    } 

    @Override
	public void click(EventObject evt) {
        Control con = (Control)evt.getSource();
		// Keys are lower-cased so the comparison against the lower-case button names is not case
		// sensitive.
		String srcCtrlKey = con.getKey().toLowerCase();
        if("btn_save".equals(srcCtrlKey)) {
            saveMxgraph();
        } else if("btn_savecell".equals(srcCtrlKey)) {
            // In custom-SQL mode a node can only be saved after a successful test has stored its
            // SQL in sql_tag; see isApproveCheck.
            boolean isApproveCheck = isApproveCheck();
            if(!isApproveCheck) {
                this.getView().showTipNotification(ResManager.loadKDString("含有自定SQL的参数保存节点信息时，请先查询测试配置是否正确", "EigenValueCalculatePlugin_3", "mmc-phm-formplugin", new Object[0]));
                return;
            }
            // The designer is asked to save its graph first, then the form values of the selected
            // cell are merged into cellsdata_tag.
            saveMxgraph();
            saveCellsData();
            this.getView().showSuccessNotification(ResManager.loadKDString("保存节点信息成功", "EigenValueCalculatePlugin_4", "mmc-phm-formplugin", new Object[0]));
        } else if("btn_addnode".equals(srcCtrlKey)) {
            addNode();
        } else if("btn_clean".equals(srcCtrlKey)) {
            cleanMxgraph();
        } else if("btn_delete".equals(srcCtrlKey)) {
            deleteSelectNode();
        } else if("btn_ok".equals(srcCtrlKey)) {
            // returnData validates the whole model and only then returns it and closes, so a
            // validation exception keeps the form open.
            returnData();
        }else if("btn_test".equals(srcCtrlKey)) {
            queryTest();
        } else if("btnnew".equals(srcCtrlKey)) {
            clickBtnnew();
        } else if("btnedit".equals(srcCtrlKey)) {
            clickBtnedit();
        } else if("btndel".equals(srcCtrlKey)) {
            clickBtndel();
        } else if("btn_viewsql".equals(srcCtrlKey)) {
            viewSQL();
        }
	}

    @Override
	public void afterF7Select(AfterF7SelectEvent e) {
        Control con = (Control)e.getSource();
        String key = con.getKey();
        // Only the model field triggers an import; a dom4j parse failure is wrapped in a business
        // exception carrying its message.
        if("model".equals(key)) {
            try {
                importCalModel(e);
            } catch (DocumentException e1) {
                throw new KDBizException(e1, new ErrorCode("", ResManager.loadKDString("引入计算模型失败：%s", "EigenValueCalculatePlugin_5", "mmc-phm-formplugin", new Object[0])), new Object[]{e1.getMessage()});
            }
        }
	}


    /**
     * Handles events raised by the designer control. Each name is checked on its own rather than
     * in an else chain, with case ignored.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        if(XMLDATA.equalsIgnoreCase(eventName)){
            // The designer reports its current graph XML, which is kept as text in xml_tag.
            getModel().setValue("xml_tag", eventArgs);
        }
        if(SELECTCELL.equalsIgnoreCase(eventName)){
            // The event argument is the id of the cell the user selected.
            changeNodeInfo(eventArgs);
        }
        if(INITXMLDATA.equalsIgnoreCase(eventName)){
            initxmlData();
        }
        if(CLEARCONTROLDATA.equalsIgnoreCase(eventName)){
            clearControlData();
        }
        // The designer asks to delete cells; the argument is a JSON array of cell ids.
        if(DELETE_CONFIRM.equalsIgnoreCase(eventName)){
            List<String> ids = SerializationUtils.fromJsonString(eventArgs, ArrayList.class);
            //二次确认弹框回调
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(DELETE_CONFIRM, this);
            // The raw id list is cached because confirmCallBack, which does the deleting, only
            // receives the callback id and the answer.
            getPageCache().put(DELETE_IDS, eventArgs);
            // The message includes the number of ids, for example 3 when three cells are selected.
            String confirmMessage = String.format(ResManager.loadKDString("删除选中的%s条记录后将无法恢复\r\n确定要删除该记录吗？", "EigenValueCalculatePlugin_6", "mmc-phm-formplugin", new Object[0]), ids.size());
            getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel,ConfirmTypes.Delete, confirmCallBackListener);
        }

    }

    /**
     * A click on the root clears the field, link and join grids, since the root stands for no
     * table. A click on a table node shows its link row and join rows, then the field list of its
     * table.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Control con = (Control)evt.getSource();
        String key = con.getKey();
        if(StringUtils.equals("linktree", key)) {
            // A null node id is treated as an empty string, which is neither the root nor a known
            // node.
            String selectId = evt.getNodeId()==null?"":evt.getNodeId().toString();
            if(StringUtils.equals("0", selectId)) {
                getModel().deleteEntryData("fieldentry");
                getModel().deleteEntryData("linkentry");
                getModel().deleteEntryData("tableentry");
                return;
            }
            // The node is looked up in a fresh copy of the cached tree, so the grids show what was
            // last stored in the page cache.
            TreeNode selectNode = getNodeInfosById(getRootNode(), selectId);
            fillTableEntry(selectNode);
            fillFieldsEntry(selectNode);
        }
    }

    /**
     * Turns the JSON list stored under tableentry in a node's info map into grid rows with seq,
     * mainfield, linkfield and condition. The seq values are copied as stored, which
     * storeTableEntry writes as the row index in text form.
     */
    protected TableValueSetter constractTableEntry(Map<String,String> map) {
        String tableEntryStr = map.get("tableentry");
        TableValueSetter tableEntryVs = new TableValueSetter(new String[]{"seq","mainfield","linkfield","condition"});
        // The tableentry value is itself a JSON string nested inside the node's JSON info, so it
        // is decoded a second time here.
        List<Map<String,String>> tableEntryList = SerializationUtils.fromJsonString(tableEntryStr, List.class);
        for(int i=0;i<tableEntryList.size();i++) {
            Map<String,String> entryMap = tableEntryList.get(i);
            String seq = entryMap.get("seq");
            String mainfield = entryMap.get("mainfield");
            String linkfield = entryMap.get("linkfield");
            String condition = entryMap.get("condition");
            tableEntryVs.addRow(new Object[] {seq,mainfield,linkfield,condition});
        }
        return tableEntryVs;
    }

    /**
     * Loads the settings of the selected cell into the form. The cell's entry is read from
     * cellsdata_tag; when there is no entry, all node fields are reset to defaults and the link
     * tree is rebuilt with only its root. Writes are grouped between beginInit and endInit and
     * then pushed to the client with updateView.
     */
    protected void changeNodeInfo(String eventArgs) {
        String cellId = eventArgs;
        Object cellsdataObj = getModel().getValue("cellsdata_tag");
        // selectid is set first and outside the init block, so later saves from saveCellsData
        // target this cell.
        getModel().setValue("selectid", cellId);
        // When cellsdata_tag is null only selectid changes and the form keeps its current values.
        if(cellsdataObj != null) {
            String cellsdata = cellsdataObj.toString();
            Map<String, Map<String, Object>> cellsDataMap = (Map) JSONObject.parse(cellsdata);
            // A parse that yields no map is treated like an empty model: defaults are applied with
            // setway eigen, query-set mode on and custom SQL off.
            if(cellsDataMap == null) {
                getModel().beginInit();
                getModel().setValue(MODELNAME, null);
                getModel().setValue("model", null);
                getModel().setValue("type", null);
                getModel().setValue("isint", null);
                getModel().setValue("isflot", null);
                getModel().setValue("ismatrix", null);
                getModel().setValue(MODELREMARK, null);
                getModel().setValue(GRADE, null);
                getModel().setValue(CELLSEQ, null);
                getModel().setValue(BELONG, null);
                getModel().setValue("setway", "eigen");
                getModel().setValue("eigen", null);
                getModel().setValue("isqueryset", true);
                getModel().setValue("isdoubles", true);
                getModel().setValue("isdefsql", false);
                getModel().setValue("issingle", false);
                getModel().setValue("sql_tag", null);
                getModel().setValue("linkinfo_tag", null);
                getModel().setValue("params_tag", null);
                getModel().setValue("groupinfo_tag", null);
                getModel().setValue("orderinfo_tag", null);
                getModel().setValue("functioninfo_tag", null);
                TreeView linktree = getLinkTree();
                linktree.deleteAllNodes();
                constractLinkTree();
                getModel().endInit();
                this.getView().updateView();
                return;
            }
            // A cell without an entry, such as one just added to the graph, gets the same
            // defaults, and its field, join and condition grids are also emptied.
            Map<String, Object> cellData = cellsDataMap.get(cellId);
            if(cellData != null) {
                getModel().beginInit();
                getModel().setValue(MODELNAME, cellData.get(MODELNAME));
                getModel().setValue("model", cellData.get("model"));
                getModel().setValue("type", cellData.get(TYPE));
                getModel().setValue("isint", cellData.get("isint"));
                getModel().setValue(ISFLOT, cellData.get(ISFLOT));
                getModel().setValue(ISMATRIX, cellData.get(ISMATRIX));
                getModel().setValue(MODELREMARK, cellData.get(MODELREMARK));
                getModel().setValue(GRADE, cellData.get(GRADE));
                getModel().setValue(CELLSEQ, cellData.get(CELLSEQ));
                getModel().setValue(BELONG, cellData.get(BELONG));
                constractParamInfo(cellData);
                getModel().endInit();
                this.getView().updateView();
            } else {
                getModel().beginInit();
                getModel().setValue(MODELNAME, null);
                getModel().setValue("model", null);
                getModel().setValue("type", null);
                getModel().setValue("isint", null);
                getModel().setValue(ISFLOT, null);
                getModel().setValue(ISMATRIX, null);
                getModel().setValue(MODELREMARK, null);
                getModel().setValue(GRADE, null);
                getModel().setValue(CELLSEQ, null);
                getModel().setValue(BELONG, null);
                getModel().setValue("setway", "eigen");
                getModel().setValue("eigen", null);
                getModel().setValue("isqueryset", true);
                getModel().setValue("isdoubles", true);
                getModel().setValue("isdefsql", false);
                getModel().setValue("issingle", false);
                getModel().setValue("sql_tag", null);
                getModel().deleteEntryData("fieldentry");
                getModel().deleteEntryData("tableentry");
                getModel().deleteEntryData("termentry");
                getModel().setValue("linkinfo_tag", null);
                getModel().setValue("params_tag", null);
                getModel().setValue("groupinfo_tag", null);
                getModel().setValue("orderinfo_tag", null);
                getModel().setValue("functioninfo_tag", null);
                TreeView linktree = getLinkTree();
                linktree.deleteAllNodes();
                constractLinkTree();
                getModel().endInit();
                this.getView().updateView();
            }
        }
    }

    /**
     * Fills the parameter part of the form from one cell's entry. The map is serialized and parsed
     * again as EigenCalModelInfo to get typed getters and false for missing booleans. It then sets
     * the switches and tags, fills the field, join and condition grids, and rebuilds the link tree
     * from linkinfo_tag.
     */
    protected void constractParamInfo(Map<String, Object> cellData) {
        EigenCalModelInfo eigenCalModelInfo = JSONObject.parseObject(JSONObject.toJSONString(cellData), EigenCalModelInfo.class);
        // A missing setway falls back to eigen, the same default used for new cells.
        String setway = "eigen";
        if(eigenCalModelInfo.getSetway()!=null) {
            setway = eigenCalModelInfo.getSetway();
        }
        getModel().setValue("setway", setway);
        // The panel switch is called directly because the value is set during initialization,
        // where no change handler is expected to run for it.
        setWayChanged(setway);
        getModel().setValue("eigen", eigenCalModelInfo.getEigen());
        getModel().setValue("eigenid", eigenCalModelInfo.getEigenid());
        getModel().setValue("eigenentry", eigenCalModelInfo.getEigenentry());
        getModel().setValue("isqueryset", eigenCalModelInfo.isIsqueryset());
        getModel().setValue("isdefsql", eigenCalModelInfo.isIsdefsql());
        // Query-set only shows the query panels; custom SQL only shows the SQL panel. Both on or
        // both off is treated as query-set mode, and isqueryset is forced back to true.
        if(eigenCalModelInfo.isIsqueryset()&&!eigenCalModelInfo.isIsdefsql()) {
            this.getView().setVisible(true, new String[] {"flexpanelap112","flexpanelap114"});
            this.getView().setVisible(false, new String[] {"flexpanelap51"});
        } else if(!eigenCalModelInfo.isIsqueryset() && eigenCalModelInfo.isIsdefsql()) {
            this.getView().setVisible(true, new String[] {"flexpanelap51"});
            this.getView().setVisible(false, new String[] {"flexpanelap112","flexpanelap114"});
        } else {
            this.getModel().setValue("isqueryset", true);
            this.getView().setVisible(true, new String[] {"flexpanelap112","flexpanelap114"});
            this.getView().setVisible(false, new String[] {"flexpanelap51"});
        }

        getModel().setValue("isdoubles", eigenCalModelInfo.isIsdoubles());
        getModel().setValue("issingle", eigenCalModelInfo.isIssingle());
        getModel().setValue("sql_tag", eigenCalModelInfo.getSql_tag());
        getModel().setValue("linkinfo_tag", eigenCalModelInfo.getLinkinfo_tag());
        getModel().setValue("params_tag", eigenCalModelInfo.getParams_tag());
        getModel().setValue("groupinfo_tag", eigenCalModelInfo.getGroupinfo_tag());
        getModel().setValue("orderinfo_tag", eigenCalModelInfo.getOrderinfo_tag());
        getModel().setValue("functioninfo_tag", eigenCalModelInfo.getFunctioninfo_tag());
        getModel().setValue("outputinfo_tag", eigenCalModelInfo.getOutputinfo_tag());
        getModel().setValue("outputsql_tag", eigenCalModelInfo.getOutputsql_tag());
        getModel().setValue("nameinfo_tag", eigenCalModelInfo.getNameinfo_tag());
        getModel().setValue("descinfo_tag", eigenCalModelInfo.getDescinfo_tag());
        // The SQL editor text is loaded only in custom-SQL mode; in query-set mode the editor
        // keeps whatever it showed before.
        if(eigenCalModelInfo.isIsdefsql()) {
            CodeEdit sqlarea = this.getView().getControl("sqlarea");
            sqlarea.setText(eigenCalModelInfo.getDefsql_tag());
        }
        // A second beginInit inside the caller's init block, so the grid rebuilds below are also
        // treated as initialization.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        List<FieldEntryInfo> fieldEntryList = eigenCalModelInfo.getFieldentry();
        if(fieldEntryList == null) {
            fieldEntryList = new ArrayList<>();
        }
        TableValueSetter fieldEntryVs = new TableValueSetter(new String[]{"seq","fieldname","fieldtype","isparam","maintable"});
        // Grid seq values are renumbered from 0 by list position, not taken from the stored data.
        for(int i=0;i<fieldEntryList.size();i++) {
            FieldEntryInfo fieldEntryInfo = fieldEntryList.get(i);
            String fieldName = fieldEntryInfo.getFieldname();
            String fieldType = fieldEntryInfo.getFieldtype();
            boolean isParam = fieldEntryInfo.isIsparam();
            String maintable = fieldEntryInfo.getMaintable();
            fieldEntryVs.addRow(new Object[] {i,fieldName,fieldType,isParam,maintable});
        }

        List<TableEntryInfo> tableEntryList =  eigenCalModelInfo.getTableentry();
        if(tableEntryList == null) {
            tableEntryList = new ArrayList<>();
        }
        TableValueSetter tableEntryVs = new TableValueSetter(new String[]{"seq","mainfield","linkfield","condition"});
        for(int i=0;i<tableEntryList.size();i++) {
            TableEntryInfo tableEntryInfo = tableEntryList.get(i);
            String mainField = tableEntryInfo.getMainfield();
            String linkField = tableEntryInfo.getLinkfield();
            String condition = tableEntryInfo.getCondition();
            tableEntryVs.addRow(new Object[] {i,mainField,linkField,condition});
        }

        List<TermEntryInfo> termEntryList =  eigenCalModelInfo.getTermentry();
        if(termEntryList == null) {
            termEntryList = new ArrayList<>();
        }
        TableValueSetter termEntryVs = new TableValueSetter(new String[]{"seq","field","term","valuetype","value","linkterm","leftterm","rightterm"});
        for(int i=0;i<termEntryList.size();i++) {
            TermEntryInfo termEntryInfo = termEntryList.get(i);
            String field = termEntryInfo.getField();
            String term = termEntryInfo.getTerm();
            String valueType = termEntryInfo.getValuetype();
            String value = termEntryInfo.getValue();
            String linkterm = termEntryInfo.getLinkterm();
            String leftterm = termEntryInfo.getLeftterm();
            String rightterm= termEntryInfo.getRightterm();
            termEntryVs.addRow(new Object[] {i,field,term,valueType,value,linkterm,leftterm,rightterm});
        }
        // Every grid is emptied before the batch insert so rows from the previously selected cell
        // do not remain; the link grid is cleared and only refilled when a tree node is clicked.
        model.deleteEntryData("fieldentry");
        model.deleteEntryData("tableentry");
        model.deleteEntryData("termentry");
        model.deleteEntryData("linkentry");
        model.batchCreateNewEntryRow("fieldentry", fieldEntryVs);
        model.batchCreateNewEntryRow("tableentry", tableEntryVs);
        model.batchCreateNewEntryRow("termentry", termEntryVs);
        model.endInit();
        this.getView().updateView("fieldentry");
        this.getView().updateView("tableentry");
        this.getView().updateView("termentry");
        // linkinfo_tag holds the whole table tree as JSON; restoring it also restores the page
        // cache copy that getRootNode reads.
        String linkInfo = (String)getModel().getValue("linkinfo_tag");
        if(StringUtils.isNotEmpty(linkInfo)) {
            TreeNode root = SerializationUtils.fromJsonString(linkInfo, TreeNode.class);
            TreeView linkTree = this.getView().getControl("linktree");
            linkTree.deleteAllNodes();
            linkTree.addNode(root);
            // Must be cached, since every later tree operation parses the tree from this cache
            // entry rather than from the control.
            this.getPageCache().put("root", linkInfo);
            // Main tables, the root's direct children, are expanded so the joined tables under
            // them are visible.
            List<TreeNode> children = root.getChildren();
            for(TreeNode child : children) {
                linkTree.expand(child.getId());
            }
            this.getView().updateView("linktree");
        } else {
            getLinkTree().deleteAllNodes();
            constractLinkTree();
        }
    }

    /**
     * Sends the stored graph XML to the designer with the initPHMXmlData action. Nothing is sent
     * if the control is absent or xml_tag is null or empty.
     */
    protected void initxmlData(){
        CustomControl control = this.getView().getControl("cc_mgdesigner");
		if (control == null) {
			return;
		}
        Object xml = getModel().getValue("xml_tag");
        if (xml != null) {
            String xmlStr = xml.toString();
			if (StringUtils.isNotEmpty(xmlStr)) {
				Map paramsMap = new HashMap();
				paramsMap.put(ACTION, "initPHMXmlData");
				paramsMap.put(XML, xmlStr);
				control.setData(paramsMap);
			}

        }
    }

    /**
     * Clears the designer's data by setting null; a missing control is ignored.
     */
    protected void clearControlData(){
        CustomControl control = this.getView().getControl("cc_mgdesigner");
		if (control == null) {
			return;
		}
        control.setData(null);
    }

    /**
     * A null value or eigen shows only the eigenvalue field; any other setting shows the two query
     * panels and hides the eigenvalue field.
     */
    protected void setWayChanged(Object newValue){
        if(newValue == null || "eigen".equals(newValue.toString())) {
            this.getView().setVisible(true, new String[] {"eigen"});
            this.getView().setVisible(false, new String[] {"flexpanelap6","flexpanelap7"});
        } else {
            this.getView().setVisible(true, new String[] {"flexpanelap6","flexpanelap7"});
            this.getView().setVisible(false, new String[] {"eigen"});
        }
    }

    /**
     * Custom SQL and query-set mode are kept opposite: turning custom SQL on shows the SQL panel,
     * hides the query panels and clears isqueryset, and turning it off sets isqueryset back on.
     */
    protected void defSQLChanged(Object newValue){
        if(Boolean.parseBoolean(newValue.toString())) {
            this.getView().setVisible(true, new String[] {"flexpanelap51"});
            this.getView().setVisible(false, new String[] {"flexpanelap112","flexpanelap114"});
            this.getModel().setValue("isqueryset", false);
        } else {
            this.getModel().setValue("isqueryset", true);
        }
    }

    /**
     * The mirror of defSQLChanged: turning query-set mode on shows its panels, clears isdefsql and
     * forces isdoubles on, and turning it off switches custom SQL on.
     */
    protected void querysetChanged(Object newValue){
        if(Boolean.parseBoolean(newValue.toString())) {
            this.getView().setVisible(true, new String[] {"flexpanelap112","flexpanelap114"});
            this.getView().setVisible(false, new String[] {"flexpanelap51"});
            this.getModel().setValue("isdefsql", false);
            this.getModel().setValue("isdoubles", true);
        } else {
            this.getModel().setValue("isdefsql", true);
        }
    }

    /**
     * Sends the saveMxgraph action to the designer; the graph XML itself arrives later through the
     * xmlData event handled in customEvent.
     */
    protected void saveMxgraph(){
        CustomControl control = this.getView().getControl("cc_mgdesigner");
		Map paramsMap = new HashMap();
		paramsMap.put(ACTION, SAVEMXGRAPH);
		control.setData(paramsMap);
    }

    /**
     * Writes the current form values into the selected cell's entry in cellsdata_tag. The stored
     * JSON is parsed, the entry for selectid is updated in place or created, and the whole map is
     * serialized back. Nothing happens while no cell is selected.
     */
    protected void saveCellsData(){
        Object  cellsdataObj = this.getModel().getValue("cellsdata_tag");
        String upSelectid = (String) getModel().getValue("selectid");
		if (upSelectid != null){
            String upSelectidstr= upSelectid;
            if (StringUtils.isNotEmpty(upSelectidstr)){
                Map<String, Map<String, Object>> cellsDataMap = new HashMap<>();
                Map<String, Object> cellData = new HashMap<>();
                // An empty or null cellsdata_tag starts a new map; otherwise the stored map is
                // parsed so other cells' entries are carried over.
                if(cellsdataObj != null) {
                    String cellsdata = cellsdataObj.toString();
                    if(StringUtils.isNotEmpty(cellsdata)) {
                        cellsDataMap = (Map) JSONObject.parse(cellsdata);
                    }
                }
                // The existing entry is reused rather than replaced, so keys this method does not
                // write, such as imported fieldentry or tableentry lists, survive the save.
                Map<String, Object> stringObjectMap = cellsDataMap.get(upSelectidstr);
                if(stringObjectMap != null) {
                    cellData = stringObjectMap;
                }
                Object modelObj = getModel().getValue("model");
                Object modelnameObj = getModel().getValue(MODELNAME);
                Object typeObj = getModel().getValue("type");
                Object isintObj = getModel().getValue("isint");
                Object isflotObj = getModel().getValue(ISFLOT);
                Object ismatrixObj = getModel().getValue(ISMATRIX);
                Object modelremarkObj = getModel().getValue(MODELREMARK);
                Object gradeObj = getModel().getValue(GRADE);
                Object cellseqObj = getModel().getValue(CELLSEQ);
                Object belongObj = getModel().getValue(BELONG);
                // The base-data object is stored as its id text, which changeNodeInfo later passes
                // back to setValue on the model field.
                if(modelObj != null) {
                    DynamicObject modelDyObj = (DynamicObject)modelObj;
                    cellData.put("model", modelDyObj.getString("id"));
                } else {
                    cellData.put("model", null);
                }
                cellData.put(MODELNAME, modelnameObj);
                cellData.put("type", typeObj);
                cellData.put("isint", isintObj);
                cellData.put(ISFLOT, isflotObj);
                cellData.put(ISMATRIX, ismatrixObj);
                cellData.put(MODELREMARK, modelremarkObj);
                cellData.put(GRADE, gradeObj);
                cellData.put(CELLSEQ, cellseqObj);
                cellData.put(BELONG, belongObj);
                // Parameter settings are added to the same entry before it is put back in the map.
                saveParamInfo(cellData);
                cellsDataMap.put(upSelectidstr, cellData);
                String jsonString = JSONObject.toJSONString(cellsDataMap);
                getModel().setValue("cellsdata_tag", jsonString);
            }
        }

    }

    /**
     * Copies the parameter settings of the form into a cell's entry: the switches, the eigenvalue
     * triple, the rows of the condition grid and every JSON tag field. Field and join rows are not
     * copied here; they live inside linkinfo_tag as part of the table tree.
     */
    @SuppressWarnings("unchecked")
	protected void saveParamInfo(Map<String, Object> cellData){
        Object setWay = getModel().getValue("setway");
        Object eigen = getModel().getValue("eigen");
        Object eigenid = getModel().getValue("eigenid");
        Object eigenentry = getModel().getValue("eigenentry");
        Object isQuerySet = getModel().getValue("isqueryset");
        Object isDefSql = getModel().getValue("isdefsql");
        Object isSingle = getModel().getValue("issingle");
        Object isDoubles = getModel().getValue("isdoubles");
        Object  sql = getModel().getValue("sql_tag");
        cellData.put("setway", setWay);
        cellData.put("isqueryset", isQuerySet);
        cellData.put("isdefsql", isDefSql);
        cellData.put("issingle", isSingle);
        cellData.put("isdoubles", isDoubles);
        cellData.put("sql_tag", sql);
        cellData.put("eigen", eigen);
        cellData.put("eigenid", eigenid);
        cellData.put("eigenentry", eigenentry);

        // Condition rows are stored as plain maps in grid order, without seq; constractParamInfo
        // renumbers them on load.
        DynamicObjectCollection termEntryCol = getModel().getEntryEntity("termentry");
        List<Map<String,Object>> termEntryList = new ArrayList<>(termEntryCol.size());
        for(int i=0;i<termEntryCol.size();i++) {
            DynamicObject entry = termEntryCol.get(i);
            Map<String, Object> map = new HashMap<>();
            map.put("field", entry.get("field"));
            map.put("term", entry.get("term"));
            map.put("valuetype", entry.get("valuetype"));
            map.put("value", entry.get("value"));
            map.put("linkterm", entry.get("linkterm"));
            map.put("leftterm", entry.get("leftterm"));
            map.put("rightterm", entry.get("rightterm"));
            termEntryList.add(map);
        }
        cellData.put("termentry", termEntryList);

        // The tag fields are stored as the raw JSON text they hold, so the entry nests JSON
        // strings inside the cell object.
        Object linkInfo = getModel().getValue("linkinfo_tag");
        cellData.put("linkinfo_tag", linkInfo);
        Object params = getModel().getValue("params_tag");
        cellData.put("params_tag", params);
        Object groupInfo = getModel().getValue("groupinfo_tag");
        cellData.put("groupinfo_tag", groupInfo);
        Object orderInfo = getModel().getValue("orderinfo_tag");
        cellData.put("orderinfo_tag", orderInfo);
        Object functionInfo = getModel().getValue("functioninfo_tag");
        cellData.put("functioninfo_tag", functionInfo);
        Object defSql = getModel().getValue("defsql_tag");
        cellData.put("defsql_tag", defSql);
        Object outputInfo = getModel().getValue("outputinfo_tag");
        cellData.put("outputinfo_tag", outputInfo);
        Object outputSql = getModel().getValue("outputsql_tag");
        cellData.put("outputsql_tag", outputSql);
        Object nameInfo = getModel().getValue("nameinfo_tag");
        cellData.put("nameinfo_tag", nameInfo);
        Object descInfo = getModel().getValue("descinfo_tag");
        cellData.put("descinfo_tag", descInfo);
    }


    /**
     * Builds a one-cell graph fragment and sends it with the addxml action so the designer adds a
     * new vertex. The fragment is a root element holding one rounded, non-editable vertex with a
     * random UUID id, an empty label and a 100 by 40 geometry at position 10,10.
     */
    protected void addNode(){
        Document doc = DocumentHelper.createDocument(); 
        Element root = doc.addElement( "root" );
        Element addElement = root.addElement( MXCELL )
        .addAttribute( ID, getUUID())
        .addAttribute( STYLE, "editable=0;resizable=0;fillColor=#FFFFFF;strokeColor=#979797;arcSize=50;rounded=1;")
        .addAttribute( VALUE, "")
        .addAttribute( VERTEX, "1" );
        addElement.addElement( MXGEOMETRY )
        .addAttribute( X, "10" )
        .addAttribute( Y, "10" )
        .addAttribute( "width", "100" )
        .addAttribute( "height", "40" )
        .addAttribute( "as", "geometry" );

        Map<String,String> paramsMap = new HashMap<>();
        paramsMap.put(ACTION, ADDXML);
        // dom4j serializes the document, including its XML declaration, into the text sent to the
        // designer.
        String xml = doc.asXML();
        paramsMap.put(XML,xml);
        CustomControl control = this.getView().getControl("cc_mgdesigner");
        control.setData(paramsMap);
        
    }

    /**
     * Random UUIDs serve as ids for graph cells and table tree nodes, and as replacement ids when
     * a model is imported.
     */
    protected String getUUID(){
        return UUID.randomUUID().toString();
    }

    /**
     * Sends the cleanGraph action; cellsdata_tag is left unchanged.
     */
    protected void cleanMxgraph(){
        Map<String,String> paramsMap = new HashMap<>();
        paramsMap.put(ACTION, CLEANGRAPH);

        CustomControl control = this.getView().getControl("cc_mgdesigner");
        control.setData(paramsMap);
    }

    /**
     * Asks the designer to delete its selected cells; the designer is expected to raise the
     * deleteConfirm event with their ids before anything is removed from the cell data.
     */
    protected void deleteSelectNode() {
        Map<String,String> paramsMap = new HashMap<>();
        paramsMap.put(ACTION, DELETECELLS);

        CustomControl control = this.getView().getControl("cc_mgdesigner");
        control.setData(paramsMap);
    }

    /**
     * Returns the graph XML and cell data to the parent view under the keys xml and cellsdata,
     * then closes. The two values are validated first, so an invalid model throws before anything
     * is returned.
     */
    protected void returnData(){
        Map<String,String> returnData = new HashMap<>();
        String xml = (String)getModel().getValue("xml_tag");
        String cellsdata = (String)getModel().getValue("cellsdata_tag");
        returnData.put(XML, xml);
        returnData.put("cellsdata", cellsdata);
        checkData(xml, cellsdata);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * Validates a model before it is returned or tested. The top cell of the tree parsed from the
     * XML must have type A in the cell data, and every parameter node below it must be fully
     * configured. Either value being empty skips all checks.
     */
    protected void checkData(String xml,String cellsdata) {
        if(StringUtils.isNotEmpty(xml)&&StringUtils.isNotEmpty(cellsdata)) {
            // The tree is derived from the graph XML, so validation follows the drawn structure
            // while the cell data supplies each node's settings.
            CalculationTreeNode rootNode = CalculationTreeUtils.getTreeNodeByXml(xml);
            Map<String, Map<String, Object>> cellsDataMap = (Map) JSONObject.parse(cellsdata);
            Map<String, Object> cellsMap = cellsDataMap.get(rootNode.getId());
            String type = (String)cellsMap.get("type");
            // Example: a root whose entry has type B, or no type at all, is refused with the
            // message that the first level must be an operator.
            if(!StringUtils.equals("A", type)) {
                throw new KDBizException(ResManager.loadKDString("首层元素类型必须为算子", "EigenValueCalculatePlugin_7", "mmc-phm-formplugin", new Object[0]));
            }
            checkEigenValue(cellsDataMap, rootNode);
        }
    }

    /**
     * Walks the calculation tree depth first. Children of type B are parameter nodes and are
     * validated; any other child is recursed into. An eigen setting needs a non-empty eigen value.
     * A def setting needs params_tag and outputinfo_tag to decode to non-empty sets and, when link
     * info exists, a valid table tree.
     */
    protected void checkEigenValue(Map<String, Map<String, Object>> cellsDataMap, CalculationTreeNode node) {
        if(node != null) {
            List<CalculationTreeNode> children = node.getChilds();
            for(int i=0;i<node.getChilds().size();i++) {
               
                CalculationTreeNode child = children.get(i);
                String nodeId = child.getId();
                Map<String, Object> cellsMap = cellsDataMap.get(nodeId);
                // A child without cell data ends the walk at this level, so its remaining siblings
                // are not checked.
                if(cellsMap == null) {
                    return;
                }
                String type = (String)cellsMap.get("type");
                if(StringUtils.equals("B", type)) {
                    String setway = (String)cellsMap.get("setway");
                    String eigen = (String)cellsMap.get("eigen");
                    String output = (String)cellsMap.get("params_tag");
                    String param = (String)cellsMap.get("outputinfo_tag");
                    String linkinfo = (String)cellsMap.get("linkinfo_tag");
                    // Both values missing counts as an empty eigenvalue, whatever the mode.
                    if(setway==null&&eigen==null) {
                        throw new KDBizException(child.getName()+ResManager.loadKDString("参数设置特征值不能为空", "EigenValueCalculatePlugin_8", "mmc-phm-formplugin", new Object[0]));
                    }
                    // Example: setway eigen with eigen empty or null is refused with the node's
                    // name in front of the message.
                    if(StringUtils.equals("eigen", setway) && StringUtils.isEmpty(eigen)) {
                        throw new KDBizException(child.getName()+ResManager.loadKDString("参数设置特征值不能为空", "EigenValueCalculatePlugin_8", "mmc-phm-formplugin", new Object[0]));
                    }
                    if(StringUtils.equals("def", setway)) {
                        if(StringUtils.isEmpty(output)) {
                            throw new KDBizException(child.getName()+ResManager.loadKDString("参数设置输出列不能为空", "EigenValueCalculatePlugin_9", "mmc-phm-formplugin", new Object[0]));
                        }
                        Set<String> outputset = SerializationUtils.fromJsonString(output, Set.class);
                        if(outputset.isEmpty()) {
                            throw new KDBizException(child.getName()+ResManager.loadKDString("参数设置输出列不能为空", "EigenValueCalculatePlugin_9", "mmc-phm-formplugin", new Object[0]));
                        }
                        if(StringUtils.isEmpty(param)) {
                            throw new KDBizException(child.getName()+ResManager.loadKDString("参数设置参数列不能为空", "EigenValueCalculatePlugin_10", "mmc-phm-formplugin", new Object[0]));
                        }
                        Set<String> paramset = SerializationUtils.fromJsonString(param, Set.class);
                        if(paramset.isEmpty()) {
                            throw new KDBizException(child.getName()+ResManager.loadKDString("参数设置参数列不能为空", "EigenValueCalculatePlugin_10", "mmc-phm-formplugin", new Object[0]));
                        }
                        // Table joins are checked only when the node has a table tree at all.
                        if(StringUtils.isNotEmpty(linkinfo)){
                            TreeNode root = SerializationUtils.fromJsonString(linkinfo, TreeNode.class);
                            checkLinkInfo(root,child.getName());
                        }
                    }
                } else {
                    // Non-parameter nodes are containers whose children are validated in turn.
                    checkEigenValue(cellsDataMap, child);
                }   
            }
            

        }
    }


    /**
     * Checks that joined tables in a table tree have join rows. Recursion only descends from the
     * root and from main tables, so the check reaches the root's children and the tables joined
     * directly to a main table. A node is checked when its info is non-empty and its parent is not
     * the root.
     */
    private void checkLinkInfo(TreeNode node,String nodeName) {
        String parentid = node.getParentid();
        List<TreeNode> linkchildren = node.getChildren();
        // Root is id "0" and main tables have parent "0"; only these nodes pass the walk on to
        // their children.
        if(StringUtils.equals(parentid, "0")||StringUtils.equals(node.getId(), "0")){
            for(int i=0;i<linkchildren.size();i++) {
                TreeNode child = linkchildren.get(i);
                checkLinkInfo(child,nodeName);
            }
        }
        String longnumber = node.getLongNumber();
        // Main tables are exempt because they are the left side of every join and have no join
        // rows of their own.
        if(StringUtils.isNotEmpty(longnumber) && !StringUtils.equals(parentid, "0")){
            Map<String,String> map = SerializationUtils.fromJsonString(longnumber, Map.class);
            String tableentry = map.get("tableentry");
            if(StringUtils.isEmpty(tableentry)){
                throw new KDBizException(nodeName + ResManager.loadKDString("参数设置中表", "EigenValueCalculatePlugin_11", "mmc-phm-formplugin", new Object[0]) + node.getText() + ResManager.loadKDString("连接信息为空", "EigenValueCalculatePlugin_12", "mmc-phm-formplugin", new Object[0]));
            }
            List<Map<String,String>> tableEntryList = SerializationUtils.fromJsonString(tableentry, List.class);
            if(tableEntryList.isEmpty()) {
                throw new KDBizException(nodeName + ResManager.loadKDString("参数设置中表", "EigenValueCalculatePlugin_11", "mmc-phm-formplugin", new Object[0]) + node.getText() + ResManager.loadKDString("连接信息为空", "EigenValueCalculatePlugin_12", "mmc-phm-formplugin", new Object[0]));
            }
        }
        if(linkchildren!= null&&!linkchildren.isEmpty()){
            return;
        }
    }

    /**
     * Imports a saved calculation model under the selected cell. The current cell is saved first,
     * then the chosen model's XML and cell data are loaded, every node id in both is replaced with
     * a fresh UUID, and the designer receives the nodes, relations and root id to graft. The
     * imported cell entries are merged into cellsdata_tag and the current cell becomes type A.
     */
    protected void importCalModel(AfterF7SelectEvent e) throws DocumentException {
        // Saved before anything else so unsaved edits of the selected cell are not lost when cell
        // data is merged.
        saveCellsData();
        ListSelectedRow listSelectedRow = e.getListSelectedRow();
        // A closed F7 without a selected row does nothing.
        if(listSelectedRow==null)
        {
            return;
        }
        // The import needs a target cell, because the designer attaches the imported graph to the
        // cell given in id.
        Object selectidObj = this.getModel().getValue("selectid");
        if(selectidObj == null || StringUtils.isEmpty(selectidObj.toString())) {
            this.getView().showMessage(ResManager.loadKDString("请选中节点", "EigenValueCalculatePlugin_13", "mmc-phm-formplugin", new Object[0]));
            return;
        }
        String selectId = selectidObj.toString();
        // The primary key of the selected row is cast to Long before the record is loaded.
        Long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
        DynamicObject f7DyData = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "phm_calculationmodel");
        String f7Xml = f7DyData.getString("xml_tag");
        String f7CellsData = f7DyData.getString("cellsdata_tag");
        // A model without graph XML has nothing to import; the message includes its number.
        if(StringUtils.isEmpty(f7Xml)){
            this.getView().showMessage(String.format(ResManager.loadKDString("所选计算模型[%s]没有图像信息", "EigenValueCalculatePlugin_14", "mmc-phm-formplugin", new Object[0]), f7DyData.get("number")));
            return;
        }
        CalculationTreeNode treeNodeByXml = CalculationTreeUtils.getTreeNodeByXml(f7Xml);
        if(treeNodeByXml==null){
            return;
        }
        // Collects the ids of all nodes in the imported tree so each can get a fresh id.
        Map<String, CalculationTreeNode> calculationTreeNodeIdMap = CalculationTreeUtils.getCalculationTreeNodeIdMap(null, treeNodeByXml);
        Set<String> ids = calculationTreeNodeIdMap.keySet();
        for(String f7NodeId : ids) {
			String uuid = getUUID();
			// Replacement is plain text replacement over the whole XML and JSON, so an id is
			// renamed wherever it appears, in node definitions and in references alike.
			f7Xml = f7Xml.replace(f7NodeId, uuid);
			if(f7CellsData != null) {
				f7CellsData = f7CellsData.replace(f7NodeId, uuid);
			}
		}
        // Parsed again so the node list, relations and root id carry the new ids.
        treeNodeByXml = CalculationTreeUtils.getTreeNodeByXml(f7Xml);
        String rootId = treeNodeByXml.getId();
        Map<String, List<Map<String, String>>> calculationTreeNodeIdMapAndRelation = CalculationTreeUtils.getCalculationTreeNodeIdMapAndRelation(null, treeNodeByXml);
        List<Map<String,String>> nodelist = calculationTreeNodeIdMapAndRelation.get(NODELIST);
        List<Map<String,String>> relations = calculationTreeNodeIdMapAndRelation.get(RELATIONS);
        CustomControl control = this.getView().getControl("cc_mgdesigner");
        Map<String,Object> paramsMap = new HashMap<>(8);
        paramsMap.put(ACTION, PHM_F7_IMPORT);
        paramsMap.put("id", selectId);
        paramsMap.put("nodelist", nodelist);
        paramsMap.put("relations", relations);
        paramsMap.put("rootId", rootId);
        control.setData(paramsMap);
        // The imported root's own entry is not merged; the other imported entries are added to the
        // current cell data.
        addCellsData(f7CellsData,rootId);
        // The target cell is marked as an operator, the type checkData requires at the top of a
        // model.
        getModel().setValue("type", "A");
    }


    /**
     * Merges imported cell entries into cellsdata_tag, skipping the imported root. Imported
     * entries overwrite existing ones with the same id. Null or empty input, and an empty result,
     * leave the field unchanged.
     */
    protected void addCellsData(String f7CellsData,String rootId) {
        Map<String, Map<String, Object>> cellsDataMap = null;
        if(f7CellsData==null){
            return;
        }
        Map<String, Map<String, Object>> f7CellsDataMap = getCellsDataMap(f7CellsData);
        if(f7CellsDataMap == null||f7CellsDataMap.isEmpty()) {
            return;
        }
        Object cellsdata = getModel().getValue("cellsdata_tag");
        if(cellsdata!=null) {
            cellsDataMap = getCellsDataMap(cellsdata.toString());
        } else {
            cellsDataMap = new HashMap<>(4);
        }
        // Because ids were replaced with fresh UUIDs beforehand, imported keys are not expected to
        // collide with existing cells.
        for(Map.Entry<String, Map<String, Object>> cellMap : f7CellsDataMap.entrySet()) {
            String key = cellMap.getKey();
            if(StringUtils.equals(key, rootId)) {
                continue;
            }
            Map<String, Object> value = cellMap.getValue();
            cellsDataMap.put(key, value);
        }
        if(cellsDataMap== null||cellsDataMap.isEmpty()){
            return;
        }
        String jsonString = JSONObject.toJSONString(cellsDataMap);
        getModel().setValue("cellsdata_tag", jsonString);
    }


    /**
     * Empty text gives a new empty map; otherwise the JSON text is parsed as a map of cell id to
     * entry.
     */
    protected Map<String, Map<String, Object>> getCellsDataMap(String cellsStr) {
       if(StringUtils.isEmpty(cellsStr)) {
        return new HashMap<>();
       }
       Map<String, Map<String, Object>>  cellsMap = (Map) JSONObject.parse(cellsStr);
        return cellsMap;
    }

    /**
     * Decides whether a node may be saved. Eigen mode and query-set mode always pass; custom-SQL
     * mode passes only when sql_tag holds SQL from a successful test. Example: setway def,
     * isqueryset false and sql_tag empty gives false.
     */
    protected boolean isApproveCheck(){
        String setway = (String)getModel().getValue("setway");
        if("eigen".equals(setway)) {
            return true;
        }
        // The Object from getValue is unboxed to boolean by the cast.
        boolean isQuerySet = (boolean)getModel().getValue("isqueryset");
        if(isQuerySet) {
            return true;
        }
        String sql = (String)getModel().getValue("sql_tag");
        if(StringUtils.isEmpty(sql)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs a test of the current node's query. Both the parameter SQL and the output SQL are
     * generated, then the parameter SQL is run against the database of the main table. On success
     * both statements are stored; any failure is logged, both stored statements are cleared and
     * the message is shown as a tip.
     */
    protected void queryTest(){
        try {
            // Both statements are built before anything runs, so a validation error from either
            // one, such as an empty column set or unbalanced brackets, reaches the outer catch and
            // clears the stored SQL.
            String paramSql = generateSQL(true);
            String outputSql = generateSQL(false);
            if(StringUtils.isEmpty(paramSql)) {
                Map<String, String> map = new HashMap<>();
                String valuetype = "cal";
                String componentid = getUUID();
                String storevalue_tag = (String)getModel().getValue("xml_tag");
                String value_tag = (String)getModel().getValue("cellsdata_tag");
                map.put("valuetype", valuetype);
                map.put("componentid", componentid);
                map.put("storevalue_tag", storevalue_tag);
                map.put("value_tag", value_tag);
                checkData(storevalue_tag, value_tag);
                String result =(String)DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService", "testFeatureQueryDefine", new Object[] {map});
                if(!StringUtils.isEmpty(result)) {
                    throw new KDBizException(result);
                }
                this.getView().showMessage(ResManager.loadKDString("查询测试成功", "EigenValueCalculatePlugin_15", "mmc-phm-formplugin", new Object[0])); 
            }  else {
                // Database errors and errors while reading the route key are wrapped with the SQL
                // failure message, then reported by the outer handler.
                try {
                    // The route key defaults to PHM unless the main table text carries one after
                    // an at sign.
                    String dbkey = "PHM";
                    TreeNode root = getRootNode();
                    TreeNode mainTableNode = root.getChildren().get(0);
                    // Example: main table text t_a@dbx a splits at the at sign into dbx a, and the
                    // part before the space gives dbx as the route key.
                    if(mainTableNode.getText().contains("@")) {
                        dbkey = mainTableNode.getText().split("@")[1].split(" ")[0];
                    }
                    DBRoute dbRoute = DBRoute.of(dbkey);
                    // The query is run only to prove it executes; the rows and column list are
                    // discarded.
                    executeQuery(dbRoute, paramSql);
                }catch(Exception e) {
                    throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("执行SQL失败：%s", "EigenValueCalculatePlugin_16", "mmc-phm-formplugin", new Object[0])), new Object[]{e.getMessage()});
                }
                // Stored only after a successful run, which is what isApproveCheck later relies on
                // in custom-SQL mode.
                getModel().setValue("sql_tag", paramSql);
                getModel().setValue("outputsql_tag", outputSql);
                this.getView().showMessage(ResManager.loadKDString("查询测试成功", "EigenValueCalculatePlugin_15", "mmc-phm-formplugin", new Object[0])); 
            }
        } catch(Exception e) {
            logger.error(e);
            // Clearing the stored SQL forces a new successful test before a custom-SQL node can be
            // saved.
            getModel().setValue("sql_tag", "");
            getModel().setValue("outputsql_tag", "");
            this.getView().showTipNotification(ResManager.loadKDString("查询测试未通过：", "EigenValueCalculatePlugin_17", "mmc-phm-formplugin", new Object[0]) + e.getMessage());
        }

    }

    /**
     * Runs the query through getData and discards both the rows and the column list.
     */
    protected void executeQuery(DBRoute dbRoute, String sql) {
        List<Column> columnList = new ArrayList<>();
        getData(dbRoute, sql, columnList);
    }

    /**
     * Runs a query on the given route and returns its rows as lists. Column names and types are
     * appended to the caller's list. Each row starts with its 1-based row number twice, followed
     * by every column value as text. Any error is logged and rethrown as a business exception with
     * the cause's message.
     */
    protected List<List<Object>> getData(DBRoute dbRoute, String sql, final List<Column> columnList) {
        List<List<Object>> rs = null;
        try {
            rs = (List)DB.query(dbRoute, sql, new ResultSetHandler<List<List<Object>>>() {
                @Override
                public List<List<Object>> handle(ResultSet rs) throws Exception {
                    List<List<Object>> data = new ArrayList<>(rs.getRow());
                    ResultSetMetaData meta = rs.getMetaData();
                    int columnNumber = meta.getColumnCount();
                    // JDBC column indexes start at 1, so the loop runs from 1 to the column count
                    // inclusive.
                    for (int i = 1; i <= columnNumber; i++) {
                        Column column = new Column();
                        column.setName(meta.getColumnName(i));
                        column.setcType(meta.getColumnType(i));
                        columnList.add(column);
                    }
                    int i = 0;
                    while (rs.next()) {
                        List<Object> row = new ArrayList<>();
                        i++;
                        int index = i;
                        // Example: the second row of a two-column result becomes 2, 2, then the
                        // two values; a null value is stored as an empty string.
                        row.add(index);
                        row.add(index);
                        for (int n = 1; n <= columnNumber; n++) {
                            row.add((rs.getObject(n) == null) ? "" : rs.getObject(n).toString());
                        }
                        data.add(row);
                    }
                    return data;
                }

            });
            return rs;
        } catch (Exception ex) {
            logger.error(ex);
            throw new KDBizException(ex, new ErrorCode("", ResManager.loadKDString("查询数据失败：%s", "EigenValueCalculatePlugin_18", "mmc-phm-formplugin", new Object[0])), new Object[]{ex.getMessage()});
        }
    }

    /**
     * Builds SQL for the current node. With isParamSQL true the select list comes from params_tag,
     * otherwise from outputinfo_tag. Query-set mode builds the whole statement from the grids;
     * custom-SQL mode uses the editor text as the condition part.
     */
    protected String generateSQL(boolean isParamSQL) {
        StringBuilder sql = new StringBuilder();
        boolean isQuerySet = (boolean)getModel().getValue("isqueryset");
        if(isQuerySet) {
            constractFieldSQL(sql,isParamSQL);
        } else {
            constractSQLByDef(sql,isParamSQL);
        }
        return sql.toString();
    }

    /**
     * Builds select, from and joins from the settings, then appends the editor text as the
     * condition, followed by group by and order by. The editor text must start with lower-case
     * where: leading spaces or WHERE are refused. The accepted text is also stored in defsql_tag.
     */
    protected void constractSQLByDef(StringBuilder sql, boolean isParamSQL) {
        constractParamsSQL(sql,isParamSQL);
        constractFromSQL(sql);
        CodeEdit sqlEditor = this.getView().getControl("sqlarea");
        String termSql = sqlEditor.getText();
        if(!termSql.startsWith("where")) {
            throw new KDBizException(ResManager.loadKDString("只能够自定义SQL条件语句(以where开始)", "EigenValueCalculatePlugin_19", "mmc-phm-formplugin", new Object[0]));
        }
        sql.append(termSql).append('\n');
        getModel().setValue("defsql_tag", sqlEditor.getText());
        constractGroupSQL(sql);
        constractOrderSQL(sql);
    }

    /**
     * Assembles the statement from the settings in SQL clause order: select list, from and joins,
     * where from the condition grid, then group by and order by.
     */
    protected void constractFieldSQL(StringBuilder sql,boolean isParamSQL) {
        constractParamsSQL(sql,isParamSQL);
        constractFromSQL(sql);
        constractTermSQL(sql);
        constractGroupSQL(sql);
        constractOrderSQL(sql);;
    }

    /**
     * Appends the select keyword and the column list. Each column is wrapped in its chosen
     * function when one is set, followed on the next line by its alias from nameinfo_tag, and
     * separated from the next column by a comma. Column order follows the decoded set's iteration
     * order.
     */
    protected void constractParamsSQL(StringBuilder sql,boolean isParamSQL) {
        sql.append("select \n");
        String params = "";
        // Each source has its own message when it is empty: params_tag for the parameter
        // statement, outputinfo_tag for the output statement.
        if(isParamSQL) {
            params = (String)getModel().getValue("params_tag");
            if(StringUtils.isEmpty(params)) {
                throw new KDBizException(ResManager.loadKDString("请选择至少一个输出列", "EigenValueCalculatePlugin_20", "mmc-phm-formplugin", new Object[0])); 
            }
        } else {
            params = (String)getModel().getValue("outputinfo_tag");
            if(StringUtils.isEmpty(params)) {
                throw new KDBizException(ResManager.loadKDString("请选择至少一个参数对象", "EigenValueCalculatePlugin_21", "mmc-phm-formplugin", new Object[0])); 
            }
        }
        
        // An empty JSON array passes the text check above, so the decoded set is checked again.
        Set<String> paramsSet = SerializationUtils.fromJsonString(params, Set.class);
        if(paramsSet.isEmpty() && isParamSQL) {
            throw new KDBizException(ResManager.loadKDString("请选择至少一个输出列", "EigenValueCalculatePlugin_20", "mmc-phm-formplugin", new Object[0])); 
        }
        if(paramsSet.isEmpty() && !isParamSQL) {
            throw new KDBizException(ResManager.loadKDString("请选择至少一个参数对象", "EigenValueCalculatePlugin_21", "mmc-phm-formplugin", new Object[0])); 
        }
        List<String> paramsList = new ArrayList<>(paramsSet);
        String functionInfo = (String)getModel().getValue("functioninfo_tag");
        Map<String, String> functionMap = new HashMap<>();
        if(StringUtils.isNotEmpty(functionInfo)) {
            functionMap = SerializationUtils.fromJsonString(functionInfo, Map.class);
        }
        String nameInfo = (String)getModel().getValue("nameinfo_tag");
        Map<String, String> nameMap = new HashMap<>();
        if(StringUtils.isNotEmpty(nameInfo)) {
            nameMap = SerializationUtils.fromJsonString(nameInfo, Map.class);
        }
        String otherName = "";
        // Example: columns a.x then a.y, function sum for a.x, alias total for a.x and none for
        // a.y give sum(a.x), total with a comma, then a.y, each on its own line.
        for(int i=0;i<paramsList.size();i++) {
            String param = paramsList.get(i);
            otherName = nameMap.get(param);
            String function = functionMap.get(param);
            if(function!=null) {
                if(i==paramsList.size()-1) {
                    sql.append(function).append('(').append(param).append(')').append('\n');
                    if(otherName!=null){
                        sql.append(otherName).append('\n');
                    }
                }else {
                    sql.append(function).append('(').append(param).append(')').append('\n');
                    if(otherName!=null){
                        sql.append(otherName).append(',').append('\n');
                    }else {
                        sql.append(',').append('\n');
                    }
                   
                }
            } else {
                if(i==paramsList.size()-1) {
                    sql.append(param).append('\n');
                    if(otherName!=null){
                        sql.append(otherName).append('\n');
                    }
                } else {
                    sql.append(param).append('\n');
                    if(otherName!=null){
                        sql.append(otherName).append(',').append('\n');
                    }else {
                        sql.append(',').append('\n');
                    }
                    
                }
            }
        }
    }

    /**
     * Appends the from clause. The first child of the root is the main table; its text, with any
     * route key removed, names it and its alias, and the joined tables below it follow through
     * linkTreeToTableSQL.
     */
    protected void constractFromSQL(StringBuilder sql) {
        TreeNode root = getRootNode();
        // Only the first main table is used; dealSelectRootNode allows at most one.
        TreeNode mainTableNode = root.getChildren().get(0);
        sql.append("from").append('\n');
        String mainTableText = mainTableNode.getText();
        mainTableText = splitAtWithTable(mainTableText);
        sql.append(mainTableText).append('\n');
        linkTreeToTableSQL(mainTableNode,sql);
    }

    /**
     * Removes the route key from a tree node's text. Example: t_a@dbx a splits into t_a and dbx a,
     * and the result is t_a a. Text without an at sign is returned unchanged.
     */
    protected String splitAtWithTable(String tableText) {
        if(tableText.contains("@")) {
            String[] atStr = tableText.split("@");
            tableText = atStr[0] + " " + atStr[1].split(" ")[1];
        }
        return tableText;
    }

    /**
     * Appends the where clause from the condition grid. The clause starts with where 1=1 and and,
     * and each row adds optional opening brackets, field, operator, value, optional closing
     * brackets and its link word. Every row but the last needs a link word and the last must have
     * none. No rows means no where clause.
     */
    protected void constractTermSQL(StringBuilder sql) {
        DynamicObjectCollection termEntrys = getModel().getEntryEntity("termentry");
        if(termEntrys.isEmpty()) {
            return;
        }
        // The 1=1 lets the first real condition always be preceded by and.
        sql.append("where 1=1 ").append('\n');
        String allLeftTerm = "";
        String allRightTerm = "";
        for(int i=0;i<termEntrys.size();i++) {
            // and is written once before the first row; the following rows are joined by each
            // row's own link word.
            if(i==0) {
                sql.append(" and ");
            }
            DynamicObject termEntry = termEntrys.get(i);
            String field = termEntry.getString("field");
            String term = termEntry.getString("term");
            String value = termEntry.getString("value");
            String linkterm = termEntry.getString("linkterm");
            String valuetype = termEntry.getString("valuetype");
            String leftterm = termEntry.getString("leftterm");
            String rightterm = termEntry.getString("rightterm");
            if(i== termEntrys.size()-1 && StringUtils.isNotEmpty(linkterm)) {
                throw new KDBizException(ResManager.loadKDString("条件设置最后一行的连接条件必须为空", "EigenValueCalculatePlugin_22", "mmc-phm-formplugin", new Object[0]));
            }
            if(StringUtils.isEmpty(linkterm) && i!= termEntrys.size()-1) {
                throw new KDBizException(ResManager.loadKDString("条件设置第", "EigenValueCalculatePlugin_23", "mmc-phm-formplugin", new Object[0])+(i+1)+ResManager.loadKDString("行连接条件不能为空", "EigenValueCalculatePlugin_24", "mmc-phm-formplugin", new Object[0]));
            }
            if(StringUtils.isEmpty(field)) {
                throw new KDBizException(ResManager.loadKDString("条件设置第", "EigenValueCalculatePlugin_23", "mmc-phm-formplugin", new Object[0])+(i+1)+ResManager.loadKDString("行字段为空", "EigenValueCalculatePlugin_25", "mmc-phm-formplugin", new Object[0]));
            }
            if(StringUtils.isEmpty(term)) {
                throw new KDBizException(ResManager.loadKDString("条件设置第", "EigenValueCalculatePlugin_23", "mmc-phm-formplugin", new Object[0])+(i+1)+ResManager.loadKDString("行条件为空", "EigenValueCalculatePlugin_26", "mmc-phm-formplugin", new Object[0]));
            }
            // Every operator except is null and is not null needs a value.
            if(!StringUtils.equals(TermEnums.NULL.getValue(), term) && !StringUtils.equals(TermEnums.NOTNULL.getValue(), term) && StringUtils.isEmpty(value)) {
                throw new KDBizException(ResManager.loadKDString("条件设置第", "EigenValueCalculatePlugin_23", "mmc-phm-formplugin", new Object[0])+(i+1)+ResManager.loadKDString("行值为空", "EigenValueCalculatePlugin_27", "mmc-phm-formplugin", new Object[0]));
            }
            // A null link word becomes empty text so the last row appends nothing.
            if(linkterm == null) {
                linkterm = "";
            }
            // Bracket codes become bracket text, and all of them are collected so the balance can
            // be checked once after the loop.
            leftterm = dealLeftTerm(leftterm);
            rightterm = dealRightTerm(rightterm);
            allLeftTerm+=leftterm;
            allRightTerm+=rightterm;
            // Value-type rows quote the value as a literal, and like wraps it in percent signs.
            // Example: field a.n, like, value ab gives a.n like '%ab%'. Field-type rows insert the
            // value as a column reference without quotes.
            if ("value".equals(valuetype)){
                if(StringUtils.equals(TermEnums.LIKE.getValue(), term)) {
                    sql.append(leftterm).append(field).append('\n').append(conversionTerm(term)).append('\n').append('\'').append('%').append(value).append('%').append('\'').append('\n').append(rightterm).append(linkterm).append('\n');
                } else if (!StringUtils.equals(TermEnums.NULL.getValue(), term) && !StringUtils.equals(TermEnums.NOTNULL.getValue(), term)) {
                    sql.append(leftterm).append(field).append('\n').append(conversionTerm(term)).append('\n').append('\'').append(value).append('\'').append('\n').append(rightterm).append(linkterm).append('\n');
                } else {
                    sql.append(leftterm).append(field).append('\n').append(conversionTerm(term)).append('\n').append(rightterm).append(linkterm).append('\n');
                }
            }else {
                if(StringUtils.equals(TermEnums.LIKE.getValue(), term)) {
                    throw new KDBizException(ResManager.loadKDString("条件设置中模糊匹配时值类型必须为值", "EigenValueCalculatePlugin_28", "mmc-phm-formplugin", new Object[0]));
                } else if (!StringUtils.equals(TermEnums.NULL.getValue(), term) && !StringUtils.equals(TermEnums.NOTNULL.getValue(), term)) {
                    sql.append(leftterm).append(field).append('\n').append(conversionTerm(term)).append('\n').append(value).append('\n').append(rightterm).append(linkterm).append('\n');
                } else {
                    sql.append(leftterm).append(field).append('\n').append(conversionTerm(term)).append('\n').append(rightterm).append(linkterm).append('\n');
                }
            }
        }
        // Only the total number of bracket characters is compared. Example: one row with code 1
        // and another with code -1 give ( and ), lengths 1 and 1, which passes.
        if(allLeftTerm.trim().length()!=allRightTerm.trim().length()) {
            throw new KDBizException(ResManager.loadKDString("左括号和右括号不匹配，请检查条件设置", "EigenValueCalculatePlugin_29", "mmc-phm-formplugin", new Object[0]));
        }
    }

    /**
     * Appends group by from groupinfo_tag, a map of field name to level. Fields are sorted by
     * ascending level, and a level of 0 means none was chosen and is refused. Example: a.x at 2
     * and a.y at 1 give group by, then a.y with a comma, then a.x.
     */
    protected void constractGroupSQL(StringBuilder sql) {
        String groupInfo = (String)getModel().getValue("groupinfo_tag");
        if(StringUtils.isEmpty(groupInfo)) {
            return;
        }
        Map<String, Integer> groupMap = SerializationUtils.fromJsonString(groupInfo, Map.class);
        if(groupMap.isEmpty()) {
            return;
        }
        sql.append("group by").append('\n');
        // Levels are small whole numbers from the grid, so subtraction gives the ordering without
        // overflow.
        Comparator<Entry<String, Integer>> comparator = new Comparator<Entry<String, Integer>>() {
            @Override
            public int compare(Entry<String, Integer> o1, Entry<String, Integer> o2) {
                return o1.getValue()-o2.getValue();
            }
        };
        List<Entry<String, Integer>> list = new ArrayList<>(groupMap.entrySet());
        Collections.sort(list,comparator);
        for(int i=0;i<list.size();i++) {
            Entry<String, Integer> entry = list.get(i);
            String groupField = entry.getKey();
            int groupLevel = entry.getValue();
            // isGroupChanged stores the row's level when the box is ticked, and an unset level
            // arrives here as 0.
            if(groupLevel==0) {
                throw new KDBizException(groupField+ResManager.loadKDString("对应的分组级别不能为空", "EigenValueCalculatePlugin_30", "mmc-phm-formplugin", new Object[0]));
            }
            if(i==list.size()-1) {
                sql.append(groupField).append('\n');
            } else{
                sql.append(groupField).append(',').append('\n');
            }
        }
    }

    /**
     * Appends order by from orderinfo_tag in the same way as group by: fields sorted by ascending
     * level, level 0 refused, commas between fields. The sort direction kept in descinfo_tag is
     * not read here.
     */
    protected void constractOrderSQL(StringBuilder sql) {
        String orderInfo = (String)getModel().getValue("orderinfo_tag");
        if(StringUtils.isEmpty(orderInfo)) {
            return;
        }
        Map<String, Integer> orderMap = SerializationUtils.fromJsonString(orderInfo, Map.class);
        if(orderMap.isEmpty()) {
            return;
        }
        sql.append("order by").append('\n');
        Comparator<Entry<String, Integer>> comparator = new Comparator<Entry<String, Integer>>() {
            @Override
            public int compare(Entry<String, Integer> o1, Entry<String, Integer> o2) {
                return o1.getValue()-o2.getValue();
            }
        };
        List<Entry<String, Integer>> list = new ArrayList<>(orderMap.entrySet());
        Collections.sort(list,comparator);
        for(int i=0;i<list.size();i++) {
            Entry<String, Integer> entry = list.get(i);
            String orderField = entry.getKey();
            int orderLevel = entry.getValue();
            if(orderLevel==0) {
                throw new KDBizException(orderField + ResManager.loadKDString("对应的排序级别不能为空", "EigenValueCalculatePlugin_31", "mmc-phm-formplugin", new Object[0]));
            }
            if(i==list.size()-1) {
                sql.append(orderField).append('\n');
            } else{
                sql.append(orderField).append(',').append('\n');
            }
        }
    }

    /**
     * Appends a join for each child of a table node, depth first, so a table joined to a joined
     * table follows its parent. Each join is the join keyword from the child's link type, the
     * child table without route key, on, and one equality per join row. A child without join rows
     * stops generation with a message naming both tables.
     */
    protected void linkTreeToTableSQL(TreeNode treeNode, StringBuilder sql) {
        List<TreeNode> children = treeNode.getChildren();
        if(children == null || children.isEmpty()) {
            return;
        }
        List<Map<String,String>> tableEntryList = new ArrayList<>();
        for(int i=0;i<children.size();i++) {
            tableEntryList.clear();
            TreeNode child = children.get(i);
            // A node's info is the JSON map returned by the relation form, stored as the node's
            // long number.
            String infoStr = child.getLongNumber();
            Map<String,String> map = SerializationUtils.fromJsonString(infoStr, Map.class);
            String tableEntryListStr = map.get("tableentry");
            // The double negative reads as: the tableentry text is empty.
            if(!StringUtils.isNotEmpty(tableEntryListStr)){
                throw new KDBizException(treeNode.getText() + ResManager.loadKDString("与", "EigenValueCalculatePlugin_32", "mmc-phm-formplugin", new Object[0]) + child.getText() + ResManager.loadKDString("连接关系为空", "EigenValueCalculatePlugin_33", "mmc-phm-formplugin", new Object[0]));
            }
            tableEntryList = SerializationUtils.fromJsonString(tableEntryListStr, List.class);
            String linkType = map.get("linktype");
            String childText = child.getText();
            childText = splitAtWithTable(childText);
            // Example: link type left and child text t_b@dbx b give left join, t_b b, then on.
            sql.append(conversionLinkType(linkType)).append('\n').append(childText).append('\n').append("on");
            int conditionCounts = 0;
            for(Map<String,String> entry : tableEntryList) {
                String mainfield = entry.get("mainfield");
                String linkfield = entry.get("linkfield");
                String condition = entry.get("condition");
                if(condition == null){
                    condition = "";
                }
                // The first join row uses its stored condition text, normally empty; every later
                // row is forced to and. Example: rows a.id to b.aid and a.k to b.k give on, a.id =
                // b.aid, and, a.k = b.k.
                if (conditionCounts>0){
                    condition = "and";
                }
                sql.append(condition).append('\n').append(mainfield).append('\n').append('=').append('\n').append(linkfield).append('\n');
                conditionCounts++;
            }
            // Recursion after each child's own join keeps every table's joins right after the
            // table they hang from.
            linkTreeToTableSQL(child, sql);
        }
    }

    /**
     * Converts an opening bracket code: 1, 2 or 3 give that many opening brackets, and any other
     * value, including null, gives empty text.
     */
    protected String dealLeftTerm(String leftterm) {
        if("1".equals(leftterm)) {
            return "(";
        }
        if("2".equals(leftterm)) {
            return "((";
        }
        if("3".equals(leftterm)) {
            return "(((";
        }
        return "";
    }

    /**
     * Converts a closing bracket code: -1, -2 or -3 give that many closing brackets, and any other
     * value gives empty text.
     */
    protected String dealRightTerm(String rightterm) {
        if("-1".equals(rightterm)) {
            return ")";
        }
        if("-2".equals(rightterm)) {
            return "))";
        }
        if("-3".equals(rightterm)) {
            return ")))";
        }
        return "";
    }

    /**
     * Maps the relation form's link type to SQL join keywords; an unknown or missing type returns
     * null.
     */
    protected String conversionLinkType(String linktype) {
        Map<String,String> linkTypeMap = new HashMap<>();
        linkTypeMap.put("left", "left join");
        linkTypeMap.put("right", "right join");
        linkTypeMap.put("inner", "inner join");
        return linkTypeMap.get(linktype);
    }

    /**
     * Maps each TermEnums value to its SQL operator, including is null, is not null and like; an
     * unknown term returns null.
     */
    protected String conversionTerm(String term) {
        Map<String,String> termMap = new HashMap<>();
        termMap.put(TermEnums.GT.getValue(), ">");
        termMap.put(TermEnums.LT.getValue(), "<");
        termMap.put(TermEnums.EQU.getValue(), "=");
        termMap.put(TermEnums.NEQ.getValue(), "!=");
        termMap.put(TermEnums.LE.getValue(), "<=");
        termMap.put(TermEnums.GE.getValue(), ">=");
        termMap.put(TermEnums.NULL.getValue(), "is null");
        termMap.put(TermEnums.NOTNULL.getValue(), "is not null");
        termMap.put(TermEnums.LIKE.getValue(), "like");
        return termMap.get(term);
    }

    /**
     * Copies the eigenvalue name, id and entry returned by the eigenvalue list into the form; a
     * list closed without data changes nothing.
     */
    protected void setEigenValue(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        getModel().setValue("eigen", returnData.get("eigen"));
        getModel().setValue("eigenid", returnData.get("eigenid"));
        getModel().setValue("eigenentry", returnData.get("eigenentry"));
        
    }

    /**
     * Fills the field grid with every column of the selected table node's table. Columns are read
     * from a phm_datatable record or, for other sources, from an isc_metadata_schema record, and
     * each is named alias.column. Each row's flags, level, function, alias and sort direction come
     * from the tag fields, so the grid shows the stored choices for this table.
     */
    protected void fillFieldsEntry(TreeNode selectNode) {
        String infoStr = selectNode.getLongNumber();
        Map<String,String> infoMap = SerializationUtils.fromJsonString(infoStr, Map.class);
        String tableName = infoMap.get("othername");
        String tableId = infoMap.get("table");
        // Nodes without a source are treated as phm_datatable, the default used throughout the
        // tree code.
        String source = infoMap.get("source");
        if(StringUtils.isEmpty(source)){
            source = "phm_datatable";
        }
        DynamicObject dataTable = null;
        DynamicObjectCollection entryCol = null;
        // The two sources use different column keys: entryentity with fieldname, fieldtype and
        // fielddescription, or prop_entryentity with prop_name, data_type and prop_label.
        if(StringUtils.equals("phm_datatable", source)) {
            dataTable = BusinessDataServiceHelper.loadSingle(tableId, "phm_datatable");
            entryCol = dataTable.getDynamicObjectCollection("entryentity");
        } else {
            dataTable = BusinessDataServiceHelper.loadSingle(tableId, "isc_metadata_schema");
            entryCol = dataTable.getDynamicObjectCollection("prop_entryentity");
        }
        
        TableValueSetter fieldEntryVs = new TableValueSetter(new String[]{"seq","fieldname","fieldtype","isparam","maintable","isgroup","level","isorder","orderlevel","function",
            "outputcol","namefield","sortway"});
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Each tag field holds JSON keyed by qualified field name, decoded once here so every row
        // can look itself up.
        String params = (String)getModel().getValue("params_tag");
        Set<String> paramsSet = new HashSet<>();
        if(StringUtils.isNotEmpty(params)) {
            paramsSet = SerializationUtils.fromJsonString(params, Set.class);
        }

        String groupInfo = (String)getModel().getValue("groupinfo_tag");
        Map<String, Integer> groupMap = new HashMap<>();
        if(StringUtils.isNotEmpty(groupInfo)) {
            groupMap = SerializationUtils.fromJsonString(groupInfo, Map.class);
        }
        
        String orderInfo = (String)getModel().getValue("orderinfo_tag");
        Map<String, Integer> orderMap = new HashMap<>();
        if(StringUtils.isNotEmpty(orderInfo)) {
            orderMap = SerializationUtils.fromJsonString(orderInfo, Map.class);
        }

        String functionInfo = (String)getModel().getValue("functioninfo_tag");
        Map<String, String> functionMap = new HashMap<>();
        if(StringUtils.isNotEmpty(functionInfo)) {
            functionMap = SerializationUtils.fromJsonString(functionInfo, Map.class);
        }

        String outputInfo = (String)getModel().getValue("outputinfo_tag");
        Set<String> outputSet = new HashSet<>();
        if(StringUtils.isNotEmpty(outputInfo)) {
            outputSet = SerializationUtils.fromJsonString(outputInfo, Set.class);
        }

        String nameInfo = (String)getModel().getValue("nameinfo_tag");
        Map<String, String> nameMap = new HashMap<>(18);
        if(StringUtils.isNotEmpty(nameInfo)) {
            nameMap = SerializationUtils.fromJsonString(nameInfo, Map.class);
        }

        String descInfo = (String)getModel().getValue("descinfo_tag");
        Set<String> descSet = new HashSet<>();
        if(StringUtils.isNotEmpty(descInfo)) {
            descSet = SerializationUtils.fromJsonString(descInfo, Set.class);
        }

        model.beginInit();
        for(int i=0;i<entryCol.size();i++) {
            DynamicObject entry = entryCol.get(i);
            // The main-table column holds the number of the loaded table record, the same for
            // every row.
            String maintable = dataTable.getString("number");
            String fieldName = "";
            if(StringUtils.equals("phm_datatable", source)) {
                fieldName = entry.getString("fieldname");
            } else {
                fieldName = entry.getString("prop_name");
            }
            // Qualifying with the alias matches the keys used by all tag maps. Example: alias a
            // and column id give a.id.
            fieldName = tableName + "."+ fieldName;
            String fieldType = "";
            if(StringUtils.equals("phm_datatable", source)) {
                fieldType = entry.getString("fieldtype");
            } else {
                fieldType = entry.getString("data_type");
            }
            boolean isParam = false;
            if(paramsSet.contains(fieldName)) {
                isParam = true;
            }
            boolean isGroup = false;
            int groupLevel = 0;
            // A field is ticked for grouping exactly when the group map has its name, and its
            // stored level is shown beside it.
            Object groupField = groupMap.get(fieldName);
            if(groupField!=null) {
                isGroup = true;
                groupLevel = groupMap.get(fieldName);
            }
            
            boolean isOrder = false;
            int orderLevel = 0;
            Object orderField = orderMap.get(fieldName);
            if(orderField!=null) {
                isOrder = true;
                orderLevel = orderMap.get(fieldName);
            }

            String function = functionMap.get(fieldName);
            if(function == null) {
                function = "";
            }
            boolean isOutputCol = false;
            if(outputSet.contains(fieldName)) {
                isOutputCol = true;
            }
            // The output alias falls back to the column description or label, then to the bare
            // column name, so every row shows a name.
            String nameField = nameMap.get(fieldName);
            if(nameField==null){
                if(StringUtils.equals("phm_datatable", source)) {
                    nameField = entry.getString("fielddescription");
                } else {
                    nameField = entry.getString("prop_label");
                }
                
            }
            if(StringUtils.isEmpty(nameField)) {
                if(StringUtils.equals("phm_datatable", source)) {
                    nameField = entry.getString("fieldname");
                } else {
                    nameField = entry.getString("prop_name");
                }
                
            }
            // Defaults are written back into the name map so generated SQL has an alias for every
            // column of this table.
            nameMap.put(fieldName, nameField);
            String sortWay = "asc";
            if(descSet.contains(fieldName)) {
                sortWay = "desc";
            }
            fieldEntryVs.addRow(new Object[] {i, fieldName,fieldType,isParam,maintable,isGroup,groupLevel,isOrder,orderLevel,function,isOutputCol,nameField,sortWay});   
        }
        model.deleteEntryData("fieldentry");
        model.batchCreateNewEntryRow("fieldentry", fieldEntryVs);
        model.endInit();
        // Written after endInit, as a normal value change, so the defaults are stored with the
        // cell.
        getModel().setValue("nameinfo_tag", SerializationUtils.toJsonString(nameMap));
        this.getView().updateView("fieldentry");
    }

   

    /**
     * Shows the link row and join rows of a table node. The link grid gets one row from the node's
     * source table, table name and link type; the join grid is emptied and refilled from the
     * node's stored tableentry, if any.
     */
    protected void fillTableEntry(TreeNode selectNode) {
        String infos = selectNode.getLongNumber();
        Map<String, String> map = SerializationUtils.fromJsonString(infos, Map.class);
        String sourcetable = map.get("sourcetable");
        String linktable = map.get("tablename");
        String linktype = map.get("linktype");
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();

        // Main tables have no source table or link type in their info, so those cells of their
        // link row are empty.
        TableValueSetter linkEntryVs = new TableValueSetter(new String[]{"seq","sourcetable","linktable","linktype"});
        linkEntryVs.addRow(new Object[] {0,sourcetable,linktable,linktype});
        model.deleteEntryData("linkentry");
        model.batchCreateNewEntryRow("linkentry", linkEntryVs);
        this.getView().updateView("linkentry");

        model.deleteEntryData("tableentry");
        // A newly added child has no join rows yet, so its grid is simply left empty.
        if(map.containsKey("tableentry")){
            TableValueSetter tableEntryVs = constractTableEntry(map);
            model.batchCreateNewEntryRow("tableentry", tableEntryVs);   
        }
        this.getView().updateView("tableentry");
        model.endInit();
    }

    /**
     * Opens the eigenvalue list as an F7 selection. The filter removes the record being edited in
     * the parent view and keeps only records with status C and enable 1.
     */
    protected void showEigenValueForm() {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(PHM_EIGENVALUE_F7, false);
        CloseCallBack closeCallBack = new CloseCallBack(this, PHM_EIGENVALUE_F7);
        // The parent view is the model form that opened this designer; its primary key identifies
        // the current record.
        Object pkValue = getView().getParentView().getModel().getDataEntity().getPkValue();
        QFilter qfilter = new QFilter("id", "!=", pkValue);
        qfilter = qfilter.and(new QFilter("status", "=", "C"));
        qfilter = qfilter.and(new QFilter("enable", "=", "1"));
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getListFilterParameter().getQFilters().add(qfilter);
        Map<String,Object> map = new HashMap<>();
        // Extra parameters read by the list form.
        map.put("calmodel", "1");
        map.put("ismergerows", false);
        showParameter.setCustomParams(map);
        getView().showForm(showParameter);
    }

    /**
     * Offers the columns of the selected node's own table, named with its alias, as the main-side
     * choices for a join row. The first selected tree node is used, so a node must be selected.
     */
    protected void showMainFieldForm(){
        FormShowParameter showParameter = new FormShowParameter();
        //设置弹窗回调
		CloseCallBack callBack = new CloseCallBack(this,"mainfield");
		//设置目标表单
		showParameter.setFormId("phm_eigencal_field");
		//设置弹窗打开
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(callBack);
        TreeView treeView = getLinkTree();
        List<String> selectIds = treeView.getTreeState().getSelectedNodeId();
        String selectId = selectIds.get(0);
        TreeNode treeNode = getNodeInfosById(getRootNode(), selectId);
        String infos = treeNode.getLongNumber();
        Map<String,String> map = SerializationUtils.fromJsonString(infos, Map.class);
        String tableId = map.get("table");
        String otherName = map.get("othername");
        String source = map.get("source");
        if(StringUtils.isEmpty(source)){
            source = "phm_datatable";
        }
        DynamicObject dataTable = null;
        DynamicObjectCollection entryCol = null;
        if(StringUtils.equals("phm_datatable", source)) {
            dataTable = BusinessDataServiceHelper.loadSingle(tableId, "phm_datatable");
            entryCol = dataTable.getDynamicObjectCollection("entryentity");
        } else {
            dataTable = BusinessDataServiceHelper.loadSingle(tableId, "isc_metadata_schema");
            entryCol = dataTable.getDynamicObjectCollection("prop_entryentity");
        }
        List<String> fieldsList = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();
        // Column names come from the same two sources as in fillFieldsEntry, qualified by the
        // node's alias.
        for(DynamicObject entry : entryCol) {
            String fieldName = "";
            if(StringUtils.equals("phm_datatable", source)) {
                fieldName = entry.getString("fieldname");
            } else {
                fieldName = entry.getString("prop_name");
            }
            fieldName = otherName+"."+fieldName;
            fieldsList.add(fieldName);
        }
        params.put("mainfield", fieldsList);
		showParameter.setCustomParams(params);
		//弹出表单
		getView().showForm(showParameter);
    }

    /**
     * Offers the columns of the parent table as the link-side choices for a join row. The table
     * record comes from the node's sourcetableid, while the alias and source come from the parent
     * node's info.
     */
    protected void showLinkFieldForm(){
        FormShowParameter showParameter = new FormShowParameter();
        //设置弹窗回调
		CloseCallBack callBack = new CloseCallBack(this,"linkfield");
		//设置目标表单
		showParameter.setFormId("phm_eigencal_field");
		//设置弹窗打开
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(callBack);
        TreeView treeView = getLinkTree();
        List<String> selectIds = treeView.getTreeState().getSelectedNodeId();
        String selectId = selectIds.get(0);
        TreeNode treeNode = getNodeInfosById(getRootNode(), selectId);
        String infos = treeNode.getLongNumber();
        // The parent node supplies the alias because join conditions name the parent by its alias.
        String parentId = treeNode.getParentid();
        TreeNode parentNode = getNodeInfosById(getRootNode(), parentId);
        Map<String, String> parentMap = SerializationUtils.fromJsonString(parentNode.getLongNumber(), Map.class);
        Map<String,String> map = SerializationUtils.fromJsonString(infos, Map.class);
        String sourceTableId = map.get("sourcetableid");
        String sourceTableName = parentMap.get("othername");
        Map<String, Object> params = new HashMap<>();
        List<String> fieldsList = new ArrayList<>();
        String source = parentMap.get("source");
        if(StringUtils.isEmpty(source)){
            source = "phm_datatable";
        }
        DynamicObject dataTable = null;
        DynamicObjectCollection entryCol = null;
        if(StringUtils.equals("phm_datatable", source)) {
            dataTable = BusinessDataServiceHelper.loadSingle(sourceTableId, "phm_datatable");
            entryCol = dataTable.getDynamicObjectCollection("entryentity");
        } else {
            dataTable = BusinessDataServiceHelper.loadSingle(sourceTableId, "isc_metadata_schema");
            entryCol = dataTable.getDynamicObjectCollection("prop_entryentity");
        }
        for(DynamicObject entry : entryCol) {
            String fieldName = "";
            if(StringUtils.equals("phm_datatable", source)) {
                fieldName = entry.getString("fieldname");
            } else {
                fieldName = entry.getString("prop_name");
            }
            fieldName = sourceTableName+"."+fieldName;
            fieldsList.add(fieldName);
        }
        params.put("linkfield", fieldsList);
		showParameter.setCustomParams(params);
		//弹出表单
		getView().showForm(showParameter);
    }

    /**
     * Offers every column of every table in the tree, named alias.column, as choices for a
     * condition row's field.
     */
    protected void showFieldForm(){
        FormShowParameter showParameter = new FormShowParameter();
        //设置弹窗回调
		CloseCallBack callBack = new CloseCallBack(this,"field");
		//设置目标表单
		showParameter.setFormId("phm_eigencal_field");
		//设置弹窗打开
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(callBack);
        TreeNode root = getRootNode();
        Map<String,String> map = new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        List<String> fieldsList = new ArrayList<>();
        // Collecting aliases also enforces that no two tables share an alias, since duplicates
        // would make qualified names ambiguous.
        map = getIdAndOtherName(root,map);
        for(Entry<String,String> entry : map.entrySet()) {
            constractFieldList(entry.getKey(), entry.getValue(), fieldsList);
        }
       
        params.put("field", fieldsList);
		showParameter.setCustomParams(params);
		//弹出表单
		getView().showForm(showParameter);
    }

    /**
     * Opens the same column picker for a condition row's value, but only for rows whose value type
     * is a field reference; literal values are typed directly.
     */
    protected void showValueForm(){
        int rowIndex = getModel().getEntryCurrentRowIndex("termentry");
        String valueType = (String)getModel().getValue("valuetype", rowIndex);
        // An empty value type or the literal type value opens nothing.
        if(StringUtils.isEmpty(valueType) || StringUtils.equals(valueType, "value")) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        //设置弹窗回调
		CloseCallBack callBack = new CloseCallBack(this,"value");
		//设置目标表单
		showParameter.setFormId("phm_eigencal_field");
		//设置弹窗打开
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(callBack);
        TreeNode root = getRootNode();
        Map<String,String> map = new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        List<String> fieldsList = new ArrayList<>();
        map = getIdAndOtherName(root,map);
        for(Entry<String,String> entry : map.entrySet()) {
            constractFieldList(entry.getKey(), entry.getValue(), fieldsList);
        }
       
        params.put("value", fieldsList);
		showParameter.setCustomParams(params);
		//弹出表单
		getView().showForm(showParameter);
    }

    /**
     * Puts the picked main-side column into the first selected join row. A null result or no
     * selected row leaves the grid unchanged.
     */
    protected void setMainField(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        EntryGrid tableEntry = this.getView().getControl("tableentry");
        // The row comes from the grid selection, not the model's current row.
        int[] selectRows = tableEntry.getSelectRows();
        if(selectRows.length == 0){
            return;
        }
        int rowIndex = selectRows[0];
        String mainField = returnData.get("mainfield");
        getModel().setValue("mainfield", mainField, rowIndex);
        
    }

    /**
     * Puts the picked link-side column into the first selected join row, with the same guards as
     * setMainField.
     */
    protected void setLinkField(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        EntryGrid tableEntry = this.getView().getControl("tableentry");
        int[] selectRows = tableEntry.getSelectRows();
        if(selectRows.length == 0){
            return;
        }
        int rowIndex = selectRows[0];
        String linkField = returnData.get("linkfield");
        getModel().setValue("linkfield", linkField, rowIndex); 
    }

    /**
     * Puts the picked column into the field cell of the first selected condition row.
     */
    protected void setField(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        EntryGrid termEntry = this.getView().getControl("termentry");
        int[] selectRows = termEntry.getSelectRows();
        if(selectRows.length == 0){
            return;
        }
        int rowIndex = selectRows[0];
        String field = returnData.get("field");
        getModel().setValue("field", field, rowIndex);
    }

    /**
     * Puts the picked column into the value cell of the first selected condition row.
     */
    protected void setValue(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        EntryGrid termEntry = this.getView().getControl("termentry");
        int[] selectRows = termEntry.getSelectRows();
        if(selectRows.length == 0){
            return;
        }
        int rowIndex = selectRows[0];
        String value = returnData.get("value");
        getModel().setValue("value", value, rowIndex);
    }

    /**
     * Adds the main table returned by the relation form under the root. The new node gets a random
     * id, text made of table name and alias, and the whole returned map as its JSON info. The tree
     * is re-cached, shown, focused and mirrored to linkinfo_tag, and its grids are filled.
     */
    protected void rootCallBack(ClosedCallBackEvent closedCallBackEvent){
        Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        String tablename = returnData.get("tablename");
        String othername = returnData.get("othername");
        TreeNode root = getRootNode();
        // The node is built on a fresh copy of the cached root and only persists once that copy is
        // cached again.
        TreeNode treeNode = new TreeNode();
        treeNode.setParentid(root.getId());
        treeNode.setId(getUUID());
        // An empty child list is set up front because the tree walkers call getChildren without a
        // null check.
        treeNode.addChildren(new ArrayList<>());
        treeNode.setText(tablename+" "+othername);
        // The stored map holds the relation form's keys such as table, tablename, othername and
        // source, which the rest of the tree code reads.
        treeNode.setLongNumber(SerializationUtils.toJsonString(returnData));
        root.addChild(treeNode);
        root.setIsOpened(true);
        // Cached before any later step reads the tree from the cache.
        this.getPageCache().put("root", SerializationUtils.toJsonString(root));
        TreeView linkTree = getLinkTree();
        linkTree.addNode(treeNode);
        linkTree.expand(treeNode.getId());
        linkTree.focusNode(treeNode);
        fillFieldsEntry(treeNode);
        fillTableEntry(treeNode);
        this.getView().updateView("linktree");
        String str = SerializationUtils.toJsonString(root);
        // Mirrored into the form so the tree is saved with the cell and restored by
        // constractParamInfo.
        getModel().setValue("linkinfo_tag", str);
    }

    /**
     * Adds a joined table under the selected tree node. The new child is added to the control and
     * to a fresh copy of the cached tree, then its grids are filled and the updated tree is
     * re-cached and mirrored to linkinfo_tag.
     */
    protected void otherCallBack(ClosedCallBackEvent closedCallBackEvent){
        Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        String tablename = returnData.get("tablename");
        String othername = returnData.get("othername");
        TreeView linkTree = getLinkTree();
        // The first selected node is read as a map whose id is used as the parent id.
        Map<String,Object> selectNode = (Map<String,Object>)linkTree.getTreeState().getSelectedNodes().get(0);
        TreeNode child = new TreeNode();
        child.setParentid((String)selectNode.get("id"));
        child.setId(getUUID());
        child.setText(tablename+" "+othername);
        child.setLongNumber(SerializationUtils.toJsonString(returnData));
        child.addChildren(new ArrayList<>());
        child.setIsOpened(true);
        linkTree.addNode(child);
        // The copy is parsed before the child is attached, so attaching it to the selected node in
        // that copy is what makes the new child persist.
        TreeNode root = getRootNode();
        TreeNode selectTreeNode = getNodeInfosById(root, (String)selectNode.get("id"));
        // Attached in the model tree as well as the control, because the control's nodes are not
        // what the rest of the code reads.
        selectTreeNode.addChild(child);
        linkTree.expand(child.getId());
        linkTree.focusNode(child);  
        fillFieldsEntry(child);
        fillTableEntry(child);
        // The cache is updated only after the child is attached to its parent in this copy.
        this.getPageCache().put("root", SerializationUtils.toJsonString(root));
        this.getView().updateView("linktree");
        String str = SerializationUtils.toJsonString(root);
        getModel().setValue("linkinfo_tag", str);
    }

    /**
     * Applies an edit of a table node from the relation form, which may change its alias and link
     * type. Every stored reference of the form oldalias. is rewritten to the new alias: all tag
     * fields, the node's own join rows, its direct children's join rows and the condition rows.
     * Then the tree is re-cached, shown and the grids refilled, and stored SQL is cleared so the
     * node must be tested again.
     */
    protected void editCallBack(ClosedCallBackEvent closedCallBackEvent){
        Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        String tablename = returnData.get("tablename");
        String othername = returnData.get("othername");
        String linktype = returnData.get("linktype");
        TreeView linkTree = getLinkTree();
        List<String> selectNodeIds = linkTree.getTreeState().getSelectedNodeId();
        if(selectNodeIds.isEmpty()) {
            return;
        }
        String selectNodeId = selectNodeIds.get(0);
        TreeNode root = getRootNode();
        TreeNode selectNode = getNodeInfosById(root, selectNodeId);
        String infos = selectNode.getLongNumber();
        Map<String, String> infoMap = SerializationUtils.fromJsonString(infos, Map.class);
        // The old alias is read before the node's info is overwritten, since every rewrite below
        // needs it.
        String oldOthername = infoMap.get("othername");
        // Tag maps and sets use qualified names as keys, so a text rewrite of the JSON renames
        // them. Example: old a, new b, params a.x and ba.x become b.x and ba.x.
        String params = (String)getModel().getValue("params_tag");
        if(StringUtils.isNotEmpty(params)) {
            params = replaceOtherName(params, oldOthername, othername);
            getModel().setValue("params_tag", params);
        }
        String outputInfo = (String)getModel().getValue("outputinfo_tag");
        if(StringUtils.isNotEmpty(outputInfo)) {
            outputInfo = replaceOtherName(outputInfo, oldOthername, othername);
            getModel().setValue("outputinfo_tag", outputInfo);
        }
        String groupInfo = (String)getModel().getValue("groupinfo_tag");
        if(StringUtils.isNotEmpty(groupInfo)) {
            groupInfo = replaceOtherName(groupInfo, oldOthername, othername);
            getModel().setValue("groupinfo_tag", groupInfo);
        }
        
        String orderInfo =  (String)getModel().getValue("orderinfo_tag");
        if(StringUtils.isNotEmpty(orderInfo)) {
            orderInfo = replaceOtherName(orderInfo, oldOthername, othername);
            getModel().setValue("orderinfo_tag", orderInfo);
        }

        String functionInfo =  (String)getModel().getValue("functioninfo_tag");
        if(StringUtils.isNotEmpty(functionInfo)) {
            functionInfo = replaceOtherName(functionInfo, oldOthername, othername);
            getModel().setValue("functioninfo_tag", functionInfo);
        }

        String nameInfo =  (String)getModel().getValue("nameinfo_tag");
        if(StringUtils.isNotEmpty(nameInfo)) {
            nameInfo = replaceOtherName(nameInfo, oldOthername, othername);
            getModel().setValue("nameinfo_tag", nameInfo);
        }
    
        // The tree text is rebuilt from table name and alias in the same form used when nodes are
        // added.
        selectNode.setText(tablename+" "+othername);
        infoMap.put("othername", othername);
        infoMap.put("linktype", linktype);
        // The node's own join rows name it by alias on the main side, so they are renamed too.
        String tableEntryStr = infoMap.get("tableentry");
        if(StringUtils.isNotEmpty(tableEntryStr)) {
            tableEntryStr = replaceOtherName(tableEntryStr, oldOthername, othername);
            infoMap.put("tableentry", tableEntryStr);
        }
        // Direct children name this node on the link side of their join rows; deeper tables refer
        // only to their own parents and are not touched.
        List<TreeNode> selectChildren = selectNode.getChildren();
        for(TreeNode child : selectChildren){
            String childInfos = child.getLongNumber();
            if(StringUtils.isNotEmpty(childInfos)){
                Map<String,String> childMap = SerializationUtils.fromJsonString(childInfos, Map.class);
                String childTableEntry = childMap.get("tableentry");
                if(StringUtils.isNotEmpty(childTableEntry)) {
                    childTableEntry = replaceOtherName(childTableEntry, oldOthername, othername);
                    childMap.put("tableentry", childTableEntry);
                }
                child.setLongNumber(SerializationUtils.toJsonString(childMap));
            }
        }
        selectNode.setLongNumber(SerializationUtils.toJsonString(infoMap));
        // Cached before refreshLinkEntry and the grid fills below, which read the selected node
        // from the cache.
        this.getPageCache().put("root", SerializationUtils.toJsonString(root));
        getModel().setValue("linkinfo_tag", SerializationUtils.toJsonString(root));
        // The whole root is passed so the control shows the changed text and info.
        linkTree.updateNode(root);
        linkTree.focusNode(selectNode);
        List<TreeNode> children = root.getChildren();
        for(TreeNode child : children) {
            linkTree.expand(child.getId());
        }
        // The link grid is rebuilt from the cached node so a changed link type shows up.
        refreshLinkEntry();
        fillFieldsEntry(selectNode);
        fillTableEntry(selectNode);
        // Condition rows always rename the field, but rename the value only for field-type rows,
        // since a literal value such as a.5 is not an alias reference.
        for(int i=0;i<getModel().getEntryRowCount("termentry");i++) {
            String fieldName = (String)getModel().getValue("field", i);
            fieldName = replaceOtherName(fieldName, oldOthername, othername);
            String valueType = (String)getModel().getValue("valuetype", i);
            if("field".equals(valueType)) {
                String value = (String)getModel().getValue("value", i);
                value = replaceOtherName(value, oldOthername, othername);
                getModel().setValue("value", value, i);
            } 
            getModel().setValue("field", fieldName, i);
        }
        // Renaming changes the generated SQL, so stored statements are cleared and must be
        // produced again by a test.
        getModel().setValue("sql_tag", "");
        getModel().setValue("outputsql_tag", "");
    }


    /**
     * Resets the link tree to a single root with id "0" and empty parent id, labeled as the whole
     * set. The tree allows a single selection and no drag or drop. The root is cached under root,
     * replacing any previous tree.
     */
    protected void constractLinkTree(){
        TreeView dataTableTree = this.getView().getControl("linktree");
        dataTableTree.setMulti(false);
        // Id "0" is the sentinel that every tree method checks to recognise the root.
        TreeNode root = new TreeNode("","0",ResManager.loadKDString("全部", "EigenValueCalculatePlugin_34", "mmc-phm-formplugin", new Object[0]));
        root.addChildren(new ArrayList<>());
        dataTableTree.setRootVisible(true);
        dataTableTree.addNode(root);
        dataTableTree.setDraggable(false);
        dataTableTree.setDroppable(false);
        dataTableTree.expand(root.getId());
        dataTableTree.focusNode(root);
        this.getPageCache().put("root", SerializationUtils.toJsonString(root));
    }

    /**
     * Adds a table under the selected tree node: a main table when the root is selected, otherwise
     * a table joined to the selected one. No selection is refused.
     */
    protected void clickBtnnew(){
        TreeView dataTableTree = this.getView().getControl("linktree");
        List<Map<String, Object>> selectNodes = dataTableTree.getTreeState().getSelectedNodes();
        if(selectNodes.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("请选中连接表配置节点", "EigenValueCalculatePlugin_35", "mmc-phm-formplugin", new Object[0]));
        }
        Map<String,Object> selectNode = selectNodes.get(0);
        String selectId = selectNode.get("id").toString();
        if("0".equals(selectId)) {
            dealSelectRootNode(dataTableTree);
        }else {
            dealSelectOtherNode(dataTableTree);
        }
    }

    /**
     * Opens the relation form to add the main table. Only one main table is allowed, so a root
     * that already has a child is refused.
     */
    protected void dealSelectRootNode(TreeView dataTableTree) {
        TreeNode root = getRootNode();
        List<TreeNode> children = root.getChildren();
        if(children.isEmpty()) {
            FormShowParameter showParameter = new FormShowParameter();
            //设置弹窗回调
            CloseCallBack callBack = new CloseCallBack(this,"root");
            //设置目标表单
            showParameter.setFormId("phm_tablerelation");
            //设置弹窗打开
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(callBack);
            Map<String, Object> params = new HashMap<>();
            params.put("isroot", true);
            params.put("isaddnew",true);
            params.put("root", this.getPageCache().get("root"));
            showParameter.setCustomParams(params);
            getView().showForm(showParameter);
        } else {
            throw new KDBizException(ResManager.loadKDString("只允许有一个主表", "EigenValueCalculatePlugin_36", "mmc-phm-formplugin", new Object[0]));
        }
    }

    /**
     * Opens the relation form to add a table joined to the selected one. A selected node below a
     * main table must already have join rows, so joins are configured parent first. The form
     * receives the selected table's name, id, source and route key, with source defaulting to
     * phm_datatable and the route key to PHM.
     */
    protected void dealSelectOtherNode(TreeView linkTree) {
        List<String> selectNodes = linkTree.getTreeState().getSelectedNodeId();
        String selectId = selectNodes.get(0);
        TreeNode treeNode = getNodeInfosById(getRootNode(),selectId);
        if(treeNode == null) {
            throw new KDBizException(ResManager.loadKDString("请选中连接表配置节点", "EigenValueCalculatePlugin_35", "mmc-phm-formplugin", new Object[0]));
        }
        String infos = treeNode.getLongNumber();
        if(StringUtils.isEmpty(infos)) {
            throw new KDBizException(ResManager.loadKDString("请选中连接表配置节点", "EigenValueCalculatePlugin_35", "mmc-phm-formplugin", new Object[0]));
        }
        Map<String, String> map = SerializationUtils.fromJsonString(infos, Map.class);
        String source = map.get("source");
        if(StringUtils.isEmpty(source)){
            source = "phm_datatable";
        }
        // The route key is passed on so the new table is chosen from the same database as its
        // parent.
        String dbkey = map.get("dbkey");
        if(StringUtils.isEmpty(dbkey)) {
            dbkey = "PHM";
        }
        
        String parentId = treeNode.getParentid();
        // Main tables, whose parent is "0", have no join rows and are exempt.
        if(!StringUtils.equals("0", parentId) && !map.containsKey("tableentry")) {
            throw new KDBizException(ResManager.loadKDString("请先配置连接关系", "EigenValueCalculatePlugin_37", "mmc-phm-formplugin", new Object[0]));
        }
        FormShowParameter showParameter = new FormShowParameter();
        //设置弹窗回调
        CloseCallBack callBack = new CloseCallBack(this,"other");
        //设置目标表单
        showParameter.setFormId("phm_tablerelation");
        //设置弹窗打开
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(callBack);
        Map<String, Object> params = new HashMap<>();
        params.put("isroot", false);
        params.put("isaddnew", true);
        params.put("sourcetable", map.get("tablename"));
        params.put("sourcetableid", map.get("table"));
        params.put("root", this.getPageCache().get("root"));  
        params.put("source", source); 
        params.put("dbkey", dbkey);
        showParameter.setCustomParams(params);
        getView().showForm(showParameter);
    }

    /**
     * Opens the relation form to edit the selected table node; editCallBack applies the result. An
     * empty id, the root, or a node without info is refused.
     */
    protected void clickBtnedit(){
        TreeView linkTree = getLinkTree();
        List<Map<String, Object>> selectNodes = linkTree.getTreeState().getSelectedNodes();
        if(selectNodes.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("请选中连接表配置节点", "EigenValueCalculatePlugin_35", "mmc-phm-formplugin", new Object[0]));
        }
        Map<String,Object> selectNode = selectNodes.get(0);
        // An empty id means the selection does not point at a real node.
        if(StringUtils.isEmpty(selectNode.get("id").toString())) {
            throw new KDBizException(ResManager.loadKDString("请选中连接表配置节点", "EigenValueCalculatePlugin_35", "mmc-phm-formplugin", new Object[0]));
        }
        // The map value is compared with the text "0", the root's id.
        if("0".equals(selectNode.get("id"))) {
            throw new KDBizException(ResManager.loadKDString("连接表配置根节点不能修改", "EigenValueCalculatePlugin_38", "mmc-phm-formplugin", new Object[0]));
        }
        String selectNodeId =(String) selectNodes.get(0).get("id");
        TreeNode treeNode = getNodeInfosById(getRootNode(),selectNodeId);
        String info = treeNode.getLongNumber();
        if(StringUtils.isEmpty(info)){
            throw new KDBizException(ResManager.loadKDString("请选中连接表配置节点", "EigenValueCalculatePlugin_35", "mmc-phm-formplugin", new Object[0]));
        }
        Map<String, String> map = SerializationUtils.fromJsonString(info, Map.class);
        String source = map.get("source");
        if(StringUtils.isEmpty(source)){
            source = "phm_datatable";
        }

        FormShowParameter showParameter = new FormShowParameter();
        //设置弹窗回调
        CloseCallBack callBack = new CloseCallBack(this,"edit");
        //设置目标表单
        showParameter.setFormId("phm_tablerelation");
        //设置弹窗打开
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(callBack);
        Map<String, Object> params = new HashMap<>();
        params.put("isroot", false);
        params.put("isaddnew", false);
        // The form receives the node's current info and id, plus the whole cached tree so it can
        // see the other tables.
        params.put("info", info);
        params.put("root", this.getPageCache().get("root"));  
        params.put("nodeid", selectNodeId);
        params.put("source", source);
        showParameter.setCustomParams(params);  
        getView().showForm(showParameter);
    }

    /**
     * Checks the selected table node and asks for confirmation. The node is removed in
     * confirmCallBack under the callback id del. The root and nodes without info cannot be
     * deleted.
     */
    protected void clickBtndel(){
        TreeView linkTree = getLinkTree();  
        List<Map<String, Object>> selectNodes = linkTree.getTreeState().getSelectedNodes();
        if(selectNodes.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("请选中连接表配置节点", "EigenValueCalculatePlugin_35", "mmc-phm-formplugin", new Object[0]));
        }
        Map<String,Object> selectNode = selectNodes.get(0);
        if("0".equals(selectNode.get("id"))) {
            throw new KDBizException(ResManager.loadKDString("连接表配置根节点不能删除", "EigenValueCalculatePlugin_39", "mmc-phm-formplugin", new Object[0]));
        }
        TreeNode root = getRootNode();
        // Refreshes the control from the cached tree before the node is looked up.
        linkTree.updateNode(root);
        TreeNode node = getNodeInfosById(root, (String)selectNode.get("id"));
        String infos = node.getLongNumber();
        if(StringUtils.isEmpty(infos)) {
            throw new KDBizException(ResManager.loadKDString("请选中连接表配置节点", "EigenValueCalculatePlugin_35", "mmc-phm-formplugin", new Object[0]));
        }
        // A yes/no prompt, whose result confirmCallBack compares with MessageBoxResult.Yes.
        String str = ResManager.loadKDString("确认删除选中表？", "EigenValueCalculatePlugin_40", "mmc-phm-formplugin", new Object[0]);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("del", this);
        this.getView().showConfirm(str, MessageBoxOptions.YesNo, confirmCallBacks);

    }

    /**
     * Handles two confirmations. For del, Yes removes the selected table node and every tag entry
     * keyed by its alias, while No refocuses the node. For deleteConfirm, Yes removes the cached
     * cell ids from the designer and the cell data, then resets the node fields.
     */
    @Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The base handler runs first; both branches below then match on the callback id.
        super.confirmCallBack(messageBoxClosedEvent);
        if("del".equals(messageBoxClosedEvent.getCallBackId())) {
            TreeView linkTree = getLinkTree();
            List<Map<String, Object>> selectNodes = linkTree.getTreeState().getSelectedNodes();
            Map<String,Object> selectNode = selectNodes.get(0);
            TreeNode root = getRootNode();
            // The node is looked up before the answer is checked because both answers need it.
            linkTree.updateNode(root);
            TreeNode node = getNodeInfosById(root, (String)selectNode.get("id"));
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                String infos = node.getLongNumber();
                Map<String,String> map = SerializationUtils.fromJsonString(infos, Map.class);
                String otherName = map.get("othername");
                // Removed from a fresh copy of the cached tree, which is then re-cached and
                // mirrored to linkinfo_tag.
                root.deleteChildNode(node.getId());
                List<TreeNode> children = root.getChildren();
                for(TreeNode child : children) {
                    linkTree.expand(child.getId());
                }

                this.getPageCache().put("root", SerializationUtils.toJsonString(root));
                this.getView().updateView("linktree");
                getModel().setValue("linkinfo_tag", SerializationUtils.toJsonString(root));
                // The link and field grids showed the deleted table, so they are emptied.
                getModel().deleteEntryData("linkentry");
                getModel().deleteEntryData("fieldentry");
    
                // Each tag set or map loses the entries whose qualified names start with the
                // deleted alias followed by a dot.
                String params = (String)getModel().getValue("params_tag");
                if(StringUtils.isNotEmpty(params)) {
                    Set<String> paramsSet = SerializationUtils.fromJsonString(params, Set.class);
                    Iterator<String> iterator = paramsSet.iterator();
                    while(iterator.hasNext()) {
                        String fieldName = iterator.next();
                        // The dot makes the match exact on the alias. Example: deleting alias a
                        // removes a.x but keeps ab.x.
                        if(fieldName.startsWith(otherName + ".")) {
                            iterator.remove();
                        }
                    }
                    getModel().setValue("params_tag", SerializationUtils.toJsonString(paramsSet));
                }
                String output = (String)getModel().getValue("outputinfo_tag");
                if(StringUtils.isNotEmpty(output)) {
                    Set<String> outputSet = SerializationUtils.fromJsonString(output, Set.class);
                    Iterator<String> iterator = outputSet.iterator();
                    while(iterator.hasNext()) {
                        String fieldName = iterator.next();
                        if(fieldName.startsWith(otherName + ".")) {
                            iterator.remove();
                        }
                    }
                    getModel().setValue("outputinfo_tag", SerializationUtils.toJsonString(outputSet));
                }

                // Function, alias, group and order maps are filtered the same way by key.
                String functionInfo = (String)getModel().getValue("functioninfo_tag");
                if(StringUtils.isNotEmpty(functionInfo)) {
                    Map<String, String> functionMap = SerializationUtils.fromJsonString(functionInfo, Map.class);
                    Set<Entry<String,String>> entrySet = functionMap.entrySet();
                    Iterator<Entry<String,String>> iterator = entrySet.iterator();
                    while(iterator.hasNext()) {
                        Entry<String,String> entry = iterator.next();
                        String fieldName = entry.getKey();
                        if(fieldName.startsWith(otherName + ".")) {
                            iterator.remove();
                        }
                    }
                    getModel().setValue("functioninfo_tag", SerializationUtils.toJsonString(functionMap));
                }

                String nameInfo = (String)getModel().getValue("nameinfo_tag");
                if(StringUtils.isNotEmpty(nameInfo)) {
                    Map<String, String> nameMap = SerializationUtils.fromJsonString(nameInfo, Map.class);
                    Set<Entry<String,String>> entrySet = nameMap.entrySet();
                    Iterator<Entry<String,String>> iterator = entrySet.iterator();
                    while(iterator.hasNext()) {
                        Entry<String,String> entry = iterator.next();
                        String fieldName = entry.getKey();
                        if(fieldName.startsWith(otherName + ".")) {
                            iterator.remove();
                        }
                    }
                    getModel().setValue("nameinfo_tag", SerializationUtils.toJsonString(nameMap));
                }

                String groupInfo = (String)getModel().getValue("groupinfo_tag");
                if(StringUtils.isNotEmpty(groupInfo)) {
                    Map<String, Integer> groupMap = SerializationUtils.fromJsonString(groupInfo, Map.class);
                    Set<Entry<String,Integer>> entrySet = groupMap.entrySet();
                    Iterator<Entry<String,Integer>> iterator = entrySet.iterator();
                    while(iterator.hasNext()) {
                        Entry<String,Integer> entry = iterator.next();
                        String fieldName = entry.getKey();
                        if(fieldName.startsWith(otherName + ".")) {
                            iterator.remove();
                        }
                    }
                    getModel().setValue("groupinfo_tag", SerializationUtils.toJsonString(groupMap));
                }

                String orderInfo = (String)getModel().getValue("orderinfo_tag");
                if(StringUtils.isNotEmpty(orderInfo)) {
                    Map<String, Integer> orderMap = SerializationUtils.fromJsonString(orderInfo, Map.class);
                    Set<Entry<String,Integer>> entrySet = orderMap.entrySet();
                    Iterator<Entry<String,Integer>> iterator = entrySet.iterator();
                    while(iterator.hasNext()) {
                        Entry<String,Integer> entry = iterator.next();
                        String fieldName = entry.getKey();
                        if(fieldName.startsWith(otherName + ".")) {
                            iterator.remove();
                        }
                    }
                    getModel().setValue("orderinfo_tag", SerializationUtils.toJsonString(orderMap));
                }
                // Removing a table changes the query, so stored statements are cleared and must be
                // tested again.
                getModel().setValue("sql_tag", "");
                getModel().setValue("outputsql_tag", "");
            } else  {
                List<TreeNode> children = root.getChildren();
                for(TreeNode child : children) {
                    linkTree.expand(child.getId());
                }
                linkTree.focusNode(node);
            }
        }
        // The designer's delete only goes ahead on Yes, using the ids cached when the confirmation
        // was raised.
        if (StringUtils.equals(DELETE_CONFIRM, messageBoxClosedEvent.getCallBackId())&&StringUtils.equals("Yes", messageBoxClosedEvent.getResultValue())){
            String s = getPageCache().get("deleteIds");
            List<String> ids = SerializationUtils.fromJsonString(s, ArrayList.class);
            deleteNodes(ids);
            // The node fields are reset because the selected cell may be one of those deleted.
            getModel().beginInit();
            clearAttribute();
            getModel().endInit();
            getView().updateView("flexpanelap4");
        }
	}

    /**
     * Resets every node field to the defaults used for a cell without data and rebuilds an empty
     * link tree, then refreshes the whole view. The grids are not emptied here.
     */
    private void clearAttribute() {
        getModel().beginInit();
        getModel().setValue(MODELNAME, null);
        getModel().setValue("model", null);
        getModel().setValue("type", null);
        getModel().setValue("isint", null);
        getModel().setValue(ISFLOT, null);
        getModel().setValue(ISMATRIX, null);
        getModel().setValue(MODELREMARK, null);
        getModel().setValue(GRADE, null);
        getModel().setValue(CELLSEQ, null);
        getModel().setValue(BELONG, null);
        getModel().setValue("setway", "eigen");
        getModel().setValue("eigen", null);
        getModel().setValue("isqueryset", true);
        getModel().setValue("isdoubles", true);
        getModel().setValue("isdefsql", false);
        getModel().setValue("issingle", false);
        getModel().setValue("sql_tag", null);
        getModel().setValue("linkinfo_tag", null);
        getModel().setValue("params_tag", null);
        getModel().setValue("groupinfo_tag", null);
        getModel().setValue("orderinfo_tag", null);
        getModel().setValue("functioninfo_tag", null);
        TreeView linktree = getLinkTree();
        linktree.deleteAllNodes();
        // Rebuilding the tree also resets the cached root to a bare root.
        constractLinkTree();
        getModel().endInit();
        this.getView().updateView();
    }

    /**
     * Sends the designer the deletePHMCell action with the id list so it removes the cells, then
     * removes the same ids from cellsdata_tag.
     */
    private void deleteNodes(List<String> ids) {
        CustomControl control = this.getView().getControl("cc_mgdesigner");
		Map paramsMap = new HashMap(8);
		paramsMap.put(ACTION, DELETE_PHM_CELL);
		paramsMap.put(DELETE_CELLS, ids);
		control.setData(paramsMap);
        //删除BOS属性
        deleteCellsData(ids);
    }

    /**
     * Removes the given cell ids from the cell data and writes the map back. Ids without an entry
     * are ignored, and a null or empty field is left as it is.
     */
    private void deleteCellsData(List<String> ids) {
        Object cellsdataObj = this.getModel().getValue("cellsdata_tag");
        if(cellsdataObj != null) {
            String cellsdata = cellsdataObj.toString();
            if(StringUtils.isNotEmpty(cellsdata)) {
                Map<String, Map<String, Object>> cellsDataMap = (Map) JSONObject.parse(cellsdata);
                // Each id is removed from the parsed map; the removed entries are not used.
                ids.forEach(id -> {
                    Map<String, Object> remove = cellsDataMap.remove(id);
                });
                String jsonString = JSONObject.toJSONString(cellsDataMap);
                getModel().setValue("cellsdata_tag", jsonString);
            }
        }
    }

    /**
     * Opens the stored SQL in a modal large-text form, with fieldKey set to sql.
     */
    protected void viewSQL(){
        FormShowParameter formShowParameter = new FormShowParameter();
		// 表单标识
		formShowParameter.setFormId("ide_largertextedit");
		// Opened with the stored test result, which is empty until a test succeeds.
		formShowParameter.setCustomParam("fieldKey", "sql");
		formShowParameter.setCustomParam("largeTextValue", getModel().getValue("sql_tag"));

		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// Callback id sql_tag, which closedCallBack does not route to any handler.
		CloseCallBack callBack = new CloseCallBack(this, "sql_tag");
        formShowParameter.setCloseCallBack(callBack);
		this.getView().showForm(formShowParameter);
    }

    /**
     * Parses the tree cached under root. Every call returns a new copy, so a change to the
     * returned tree is kept only if it is serialized back into the cache.
     */
    protected TreeNode getRootNode() {
        String rootNodeStr = this.getPageCache().get("root");
        TreeNode root = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
        return root;
    }

    /**
     * Finds a node by id in the given tree, or returns null for an unknown id. The root itself is
     * not collected, so "0" returns a fresh copy of the cached root rather than a node of the
     * given tree.
     */
    protected TreeNode getNodeInfosById(TreeNode treeNode, String nodeId) {
		Map<String,TreeNode> treeNodeMap = new HashMap<>();
		getAllTreeNodeMap(treeNodeMap, treeNode);
		// Returning a new root copy here means changes made to it are separate from the tree
		// passed in.
		if("0".equals(nodeId)) {
			return getRootNode();
		}
		return treeNodeMap.get(nodeId);
	}

    /**
     * Collects all nodes below the given one into the map by id, depth first; the given node
     * itself is not added. A repeated id keeps the last node found.
     */
    protected void getAllTreeNodeMap(Map<String,TreeNode> treeNodeMap ,TreeNode treeNode){
		List<TreeNode> children =  treeNode.getChildren();
		for(int i=0;i<children.size();i++) {
			TreeNode child = children.get(i);
			treeNodeMap.put(child.getId(), child);
			// Recursion is skipped for nodes without children; getChildren must not be null for
			// any node.
			if(!child.getChildren().isEmpty()) {
				getAllTreeNodeMap(treeNodeMap, child);
			}
		}
	}

    protected TreeView getLinkTree() {
        TreeView treeView = this.getView().getControl("linktree");
        return treeView;
    }

    /**
     * Rebuilds the one-row link grid from the selected node's cached info: source table, table
     * name and link type. Nothing happens when the root is selected.
     */
    protected void refreshLinkEntry() {
        TreeView treeView = getLinkTree();
        List<String> selectIds = treeView.getTreeState().getSelectedNodeId();
        String selectId = selectIds.get(0);
        // Selection must not be empty here; the first id is read directly.
        if(StringUtils.equals("0", selectId)) {
            return;
        }
        TreeNode selectNode = getNodeInfosById(getRootNode() , selectId);
        String infos = selectNode.getLongNumber();
        Map<String, String> map = SerializationUtils.fromJsonString(infos, Map.class);
        String sourcetable = map.get("sourcetable");
        String linktable = map.get("tablename");
        String linktype = map.get("linktype");
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        TableValueSetter linkEntryVs = new TableValueSetter(new String[]{"seq","sourcetable","linktable","linktype"});
        linkEntryVs.addRow(new Object[] {0,sourcetable,linktable,linktype});
        model.deleteEntryData("linkentry");
        model.batchCreateNewEntryRow("linkentry", linkEntryVs);
        model.endInit();
        this.getView().updateView("linkentry");
    }

    /**
     * Copies the join grid into the selected node's info under tableentry, re-caches the tree and
     * mirrors it to linkinfo_tag. With no selection or with the root selected nothing is stored.
     */
    protected void storeTableEntry() {
        TreeView treeView = getLinkTree();
        List<String> selectIds = treeView.getTreeState().getSelectedNodeId();
        // Join edits without a selected table have nowhere to go.
        if(selectIds.isEmpty()) {
            return;
        }
        String selectId = selectIds.get(0);
        if(StringUtils.equals("0", selectId)) {
            return;
        }
        TreeNode rootNode = getRootNode();
        TreeNode selectNode = getNodeInfosById(rootNode, selectId);
        String infos = selectNode.getLongNumber();
        Map<String, String> map = SerializationUtils.fromJsonString(infos, Map.class);
        // All grid rows are written, including rows with empty cells; validation happens when SQL
        // is generated.
        int rowCount = getModel().getEntryRowCount("tableentry");
        List<Map<String,String>> tableEntryList = new ArrayList<>(rowCount);
        for(int i=0;i<rowCount;i++) {
            Map<String,String> entryMap = new HashMap<>();
            // seq is the row index as text. Example: the third row is stored with seq 2.
            String seq = Integer.toString(i);
            String mainfield = (String)getModel().getValue("mainfield", i);
            String linkfield = (String)getModel().getValue("linkfield", i);
            String condition = (String)getModel().getValue("condition", i);
            entryMap.put("seq", seq);
            entryMap.put("mainfield", mainfield);
            entryMap.put("linkfield", linkfield);
            entryMap.put("condition", condition);
            tableEntryList.add(entryMap);
        }
        // Stored as a JSON string inside the node's JSON info, which is why readers decode
        // tableentry a second time.
        map.put("tableentry", SerializationUtils.toJsonString(tableEntryList));
        selectNode.setLongNumber(SerializationUtils.toJsonString(map));
        // The node belongs to the copy parsed above, so re-caching that copy is what saves the
        // change.
        this.getPageCache().put("root", SerializationUtils.toJsonString(rootNode));
        getModel().setValue("linkinfo_tag", SerializationUtils.toJsonString(rootNode));
    }

    /**
     * Collects alias to table id for every table node at any depth into the given map and returns
     * it. A repeated alias is refused with a message naming it.
     */
    protected Map<String, String> getIdAndOtherName(TreeNode treeNode,Map<String,String> map) {
        List<TreeNode> children = treeNode.getChildren();
        for(int i=0;i<children.size();i++) {
            TreeNode child = children.get(i);
            List<TreeNode> childs = child.getChildren();
            String childInfo = child.getLongNumber();
            Map<String, String> infos = SerializationUtils.fromJsonString(childInfo, Map.class);
            String otherName = infos.get("othername");
            String tableId = infos.get("table");
            // Aliases qualify every field name, so two tables with the same alias would make names
            // like a.x ambiguous.
            if(map.containsKey(otherName)) {
                throw new KDBizException(ResManager.loadKDString("别名", "EigenValueCalculatePlugin_41", "mmc-phm-formplugin", new Object[0]) + otherName + ResManager.loadKDString("重复，请进行修改", "EigenValueCalculatePlugin_42", "mmc-phm-formplugin", new Object[0]));
            }
            map.put(otherName, tableId);
            // Recursion goes into every child list that is not null; an empty list returns at
            // once.
            if(childs != null) {
              getIdAndOtherName(child, map);
            }
        }
        return map;
    }

    /**
     * Adds each column of the table with the given alias and id to the list as alias.column. The
     * source is looked up in the cached tree by alias and defaults to phm_datatable.
     */
    protected void constractFieldList(String otherName,String tableId,List<String> fieldsList) {
        // The source is found by alias because the caller only has alias and table id.
        String source = getSourceByOtherName(getRootNode(), otherName);
        if(StringUtils.isEmpty(source)){
            source = "phm_datatable";
        }
        DynamicObject dataTable = null;
        DynamicObjectCollection entryCol = null;
        if(StringUtils.equals("phm_datatable", source)) {
            dataTable = BusinessDataServiceHelper.loadSingle(tableId, "phm_datatable");
            entryCol = dataTable.getDynamicObjectCollection("entryentity");
        } else {
            dataTable = BusinessDataServiceHelper.loadSingle(tableId, "isc_metadata_schema");
            entryCol = dataTable.getDynamicObjectCollection("prop_entryentity");
        }
        for(DynamicObject entry : entryCol) {
            String fieldName = "";
            if(StringUtils.equals("phm_datatable", source)) {
                fieldName = entry.getString("fieldname");
            } else {
                fieldName = entry.getString("prop_name");
            }
            fieldName = otherName+"."+fieldName;
            fieldsList.add(fieldName);
        }
    }

    /**
     * Returns the source of the first table with the given alias, depth first, or null when none
     * matches or the node has no child list.
     */
    private String getSourceByOtherName(TreeNode treeNode, String otherName) {
        List<TreeNode> children = treeNode.getChildren();
        if(children == null) {
            return null;
        }
        for(TreeNode child : children) {
            Map<String, String> infos = SerializationUtils.fromJsonString(child.getLongNumber(), Map.class);
            // A match returns its source even when that is null, which the caller treats as
            // phm_datatable.
            if(StringUtils.equals(otherName, infos.get("othername"))) {
                return infos.get("source");
            }
            // A non-null result from a subtree ends the search.
            String source = getSourceByOtherName(child, otherName);
            if(source != null) {
                return source;
            }
        }
        return null;
    }

    /**
     * Renames an alias where it qualifies a field: it matches oldName followed by a dot and not
     * preceded by a letter, digit, underscore or dollar sign. The old name is quoted and the
     * replacement escaped, so characters such as a dot or dollar sign in either name are taken
     * literally. Example: old a, new b turns a.x and (a.y into b.x and (b.y, but leaves ba.x.
     */
    private String replaceOtherName(String text, String oldName, String newName) {
        return text.replaceAll("(?<![\\w$])" + Pattern.quote(oldName) + "\\.", Matcher.quoteReplacement(newName + "."));
    }

    /**
     * Keeps params_tag, the set of qualified fields ticked in the param column, in step with a
     * row's checkbox. Ticking adds the row's field name, unticking removes it, and the set is
     * written back as JSON.
     */
    protected void paramsChanged(PropertyChangedArgs e) {
        ChangeData[] cds = e.getChangeSet();
        ChangeData cd = cds[0];
        String params = (String)getModel().getValue("params_tag");
        Set<String> paramsSet = new HashSet<>();
        if(StringUtils.isNotEmpty(params)) {
            paramsSet = SerializationUtils.fromJsonString(params, Set.class);
        }
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();
        int rowIndex = cd.getRowIndex();
        String fieldName = (String)getModel().getValue("fieldname", rowIndex);
        // A tick with no previous value also adds. An untick with no previous value leaves the set
        // as it was, since only a non-null old value counts as a removal.
        if(oldValue==null && Boolean.parseBoolean(newValue.toString())) {
            paramsSet.add(fieldName);
        } else if(oldValue!=null && Boolean.parseBoolean(newValue.toString())) {
            paramsSet.add(fieldName);
        } else if(oldValue!=null && !Boolean.parseBoolean(newValue.toString())) {
            paramsSet.remove(fieldName);
        }
        getModel().setValue("params_tag", SerializationUtils.toJsonString(paramsSet));
    }

    /**
     * Keeps groupinfo_tag, a map of qualified field to group level, in step with a row's group
     * checkbox. Ticking stores the row's current level, and unticking removes the field.
     */
    protected void isGroupChanged(PropertyChangedArgs e) {
        ChangeData[] cds = e.getChangeSet();
        ChangeData cd = cds[0];
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();
        int rowIndex = cd.getRowIndex();
        String groupInfo = (String)getModel().getValue("groupinfo_tag");
        Map<String, Integer> groupMap = new HashMap<>();
        if(StringUtils.isNotEmpty(groupInfo)) {
            groupMap = SerializationUtils.fromJsonString(groupInfo, Map.class);
        }
        String fieldName = (String)getModel().getValue("fieldname", rowIndex);
        // The level cell is unboxed to int, so it must hold a number when the box changes.
        int groupLevel = (int)getModel().getValue("level", rowIndex);
        if(oldValue==null && Boolean.parseBoolean(newValue.toString())) {
            groupMap.put(fieldName, groupLevel);
        } else if(oldValue!=null && Boolean.parseBoolean(newValue.toString())) {
            groupMap.put(fieldName, groupLevel);
        } else if(oldValue!=null && !Boolean.parseBoolean(newValue.toString())) {
            groupMap.remove(fieldName);
        }
        getModel().setValue("groupinfo_tag", SerializationUtils.toJsonString(groupMap));
    }

    /**
     * Updates the stored group level of a field already in the map; a change for an unticked field
     * is not stored. That field's level is picked up instead when its box is ticked, because
     * isGroupChanged reads the level from the row. A null level becomes 0, which constractGroupSQL
     * refuses.
     */
    protected void groupLevelChanged(PropertyChangedArgs e) {
        ChangeData[] cds = e.getChangeSet();
        ChangeData cd = cds[0];
        Object newValue = cd.getNewValue();
        int groupLevel = 0;
        if(newValue!=null) {
            groupLevel = Integer.parseInt(newValue.toString());
        }
        int rowIndex = cd.getRowIndex();
        String groupInfo = (String)getModel().getValue("groupinfo_tag");
        Map<String, Integer> groupMap = new HashMap<>();
        if(StringUtils.isNotEmpty(groupInfo)) {
            groupMap = SerializationUtils.fromJsonString(groupInfo, Map.class);
        }
        String fieldName = (String)getModel().getValue("fieldname", rowIndex);
        // The map is written back even when nothing changed.
        if(groupMap.containsKey(fieldName)) {
            groupMap.put(fieldName, groupLevel);
        }
        getModel().setValue("groupinfo_tag", SerializationUtils.toJsonString(groupMap));
    }

    /**
     * Keeps orderinfo_tag, a map of qualified field to order level, in step with a row's order
     * checkbox, in the same way as isGroupChanged.
     */
    protected void isOrderChanged(PropertyChangedArgs e) {
        ChangeData[] cds = e.getChangeSet();
        ChangeData cd = cds[0];
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();
        int rowIndex = cd.getRowIndex();
        String orderInfo = (String)getModel().getValue("orderinfo_tag");
        Map<String, Integer> orderMap = new HashMap<>();
        if(StringUtils.isNotEmpty(orderInfo)) {
            orderMap = SerializationUtils.fromJsonString(orderInfo, Map.class);
        }
        String fieldName = (String)getModel().getValue("fieldname", rowIndex);
        int orderLevel = (int)getModel().getValue("orderlevel", rowIndex);
        if(oldValue==null && Boolean.parseBoolean(newValue.toString())) {
            orderMap.put(fieldName, orderLevel);
        } else if(oldValue!=null && Boolean.parseBoolean(newValue.toString())) {
            orderMap.put(fieldName, orderLevel);
        } else if(oldValue!=null && !Boolean.parseBoolean(newValue.toString())) {
            orderMap.remove(fieldName);
        }
        getModel().setValue("orderinfo_tag", SerializationUtils.toJsonString(orderMap));
    }

    /**
     * Updates the stored order level of a field already in the map, in the same way as
     * groupLevelChanged; a null level becomes 0.
     */
    protected void orderLevelChanged(PropertyChangedArgs e) {
        ChangeData[] cds = e.getChangeSet();
        ChangeData cd = cds[0];
        Object newValue = cd.getNewValue();
        int orderLevel = 0;
        if(newValue!=null) {
            orderLevel = Integer.parseInt(newValue.toString());
        }
        int rowIndex = cd.getRowIndex();
        String orderInfo = (String)getModel().getValue("orderinfo_tag");
        Map<String, Integer> orderMap = new HashMap<>();
        if(StringUtils.isNotEmpty(orderInfo)) {
            orderMap = SerializationUtils.fromJsonString(orderInfo, Map.class);
        }
        String fieldName = (String)getModel().getValue("fieldname", rowIndex);
        // A field not ticked for ordering is left out, so no level is kept for it.
        if(orderMap.containsKey(fieldName)) {
            orderMap.put(fieldName, orderLevel);
        }
        getModel().setValue("orderinfo_tag", SerializationUtils.toJsonString(orderMap));
    }

    /**
     * Keeps functioninfo_tag, a map of qualified field to function name, in step with a row's
     * function cell. A non-empty function is stored or replaced, and an empty one removes the
     * field. constractParamsSQL then wraps that column in the function.
     */
    protected void functionChanged(PropertyChangedArgs e) {
        ChangeData[] cds = e.getChangeSet();
        ChangeData cd = cds[0];
        Object newValue = cd.getNewValue();
        String function = "";
        if(newValue != null) {
            function = newValue.toString();
        }
        int rowIndex = cd.getRowIndex();
        String functionInfo = (String)getModel().getValue("functioninfo_tag");
        Map<String, String> functionMap = new HashMap<>();
        if(StringUtils.isNotEmpty(functionInfo)) {
            functionMap = SerializationUtils.fromJsonString(functionInfo, Map.class);
        }
        String fieldName = (String)getModel().getValue("fieldname", rowIndex);
        // Example: choosing sum for a.x stores a.x with sum, and clearing the cell later removes
        // a.x.
        if(functionMap.containsKey(fieldName) && StringUtils.isNotEmpty(function)) {
            functionMap.put(fieldName, function);
        } else if(functionMap.containsKey(fieldName) && StringUtils.isEmpty(function)) {
            functionMap.remove(fieldName);
        } else if(!functionMap.containsKey(fieldName) && StringUtils.isNotEmpty(function)) {
            functionMap.put(fieldName, function);
        }
        getModel().setValue("functioninfo_tag", SerializationUtils.toJsonString(functionMap));
    }

    /**
     * Keeps outputinfo_tag, the set of qualified fields ticked in the output column, in step with
     * a row's checkbox, with the same add and remove rules as paramsChanged.
     */
    protected void outputColChanged(PropertyChangedArgs e) {
        ChangeData[] cds = e.getChangeSet();
        ChangeData cd = cds[0];
        String outputInfo = (String)getModel().getValue("outputinfo_tag");
        Set<String> outputSet = new HashSet<>();
        if(StringUtils.isNotEmpty(outputInfo)) {
            outputSet = SerializationUtils.fromJsonString(outputInfo, Set.class);
        }
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();
        int rowIndex = cd.getRowIndex();
        String fieldName = (String)getModel().getValue("fieldname",rowIndex);
        if(oldValue==null && Boolean.parseBoolean(newValue.toString())) {
            outputSet.add(fieldName);
        } else if(oldValue!=null && Boolean.parseBoolean(newValue.toString())) {
            outputSet.add(fieldName);
        } else if(oldValue!=null && !Boolean.parseBoolean(newValue.toString())) {
            outputSet.remove(fieldName);
        }
        getModel().setValue("outputinfo_tag", SerializationUtils.toJsonString(outputSet));
    }

    /**
     * Keeps nameinfo_tag, a map of qualified field to output alias, in step with a row's alias
     * cell. A value already used as an alias anywhere in the map is refused with a tip and the
     * cell is cleared. An empty value falls back to the column part of the field name.
     */
    protected void nameFieldChanged(PropertyChangedArgs e) {
        ChangeData[] cds = e.getChangeSet();
        ChangeData cd = cds[0];
        Object newValue = cd.getNewValue();
        String function = "";
        if(newValue != null) {
            function = newValue.toString();
        }
        int rowIndex = cd.getRowIndex();
        String nameInfo = (String)getModel().getValue("nameinfo_tag");
        Map<String, String> nameMap = new HashMap<>();
        if(StringUtils.isNotEmpty(nameInfo)) {
            nameMap = SerializationUtils.fromJsonString(nameInfo, Map.class);
        }
        String fieldName = (String)getModel().getValue("fieldname", rowIndex);
        // Every stored alias counts, including the one this field already has, so each output
        // column keeps a distinct name.
        if(nameMap.containsValue(function)) {
            this.getView().showTipNotification(fieldName + ResManager.loadKDString("对应的字段命名重复", "EigenValueCalculatePlugin_43", "mmc-phm-formplugin", new Object[0]));
            getModel().setValue("namefield", "", rowIndex);
            return;
        }
        // Example: clearing the alias of a.x stores x. The split takes the text between the first
        // and second dots.
        if(StringUtils.isEmpty(function)) {
            function = fieldName.split("\\.")[1];
        }
        if(nameMap.containsKey(fieldName) && StringUtils.isNotEmpty(function)) {
            nameMap.put(fieldName, function);
        } else if(nameMap.containsKey(fieldName) && StringUtils.isEmpty(function)) {
            nameMap.remove(fieldName);
        } else if(!nameMap.containsKey(fieldName) && StringUtils.isNotEmpty(function)) {
            nameMap.put(fieldName, function);
        }
        getModel().setValue("nameinfo_tag", SerializationUtils.toJsonString(nameMap));
    }

    /**
     * Keeps descinfo_tag, the set of qualified fields sorted descending, in step with a row's sort
     * cell. desc adds the field, any other value removes it, and a null value counts as asc.
     */
    protected void sortWayChanged(PropertyChangedArgs e) {
        ChangeData[] cds = e.getChangeSet();
        ChangeData cd = cds[0];
        Object newValue = cd.getNewValue();
        String sortWay = "asc";
        if(newValue != null) {
            sortWay = newValue.toString();
        }
        int rowIndex = cd.getRowIndex();
        String descInfo = (String)getModel().getValue("descinfo_tag");
        Set<String> descSet = new HashSet<>();
        if(StringUtils.isNotEmpty(descInfo)) {
            descSet = SerializationUtils.fromJsonString(descInfo, Set.class);
        }
        String fieldName = (String)getModel().getValue("fieldname", rowIndex);
        // When the field is already in the set and stays desc, adding it again changes nothing.
        if(descSet.contains(fieldName) && StringUtils.equals("desc", sortWay)) {
            descSet.add(fieldName);
        } else if(descSet.contains(fieldName) && !StringUtils.equals("desc", sortWay)) {
            descSet.remove(fieldName);
        } else if(!descSet.contains(fieldName) && StringUtils.equals("desc", sortWay)) {
            descSet.add(fieldName);
        }
        getModel().setValue("descinfo_tag", SerializationUtils.toJsonString(descSet));
    }

     /**
      * Sends the new model name of the selected cell to the designer so the graph label follows
      * the form field.
      */
     protected void updateModelName(PropertyChangedArgs e){
        ChangeData[] cds = e.getChangeSet();
        ChangeData cd = cds[0];
         CustomControl control = this.getView().getControl("cc_mgdesigner");
         String upSelectid = (String) getModel().getValue("selectid");
         Map paramsMap = new HashMap(8);
         paramsMap.put(ACTION, UPDATE_MODELNAME);
         paramsMap.put(ID, upSelectid);
         paramsMap.put(NAME, cd.getNewValue());
         control.setData(paramsMap);
     }

    /**
     * Clears the value of the condition row whose value type changed, because a literal and a
     * field reference are entered differently, through typing or through showValueForm.
     */
    protected void valueTypeChanged(PropertyChangedArgs e) {
        ChangeData[] cds = e.getChangeSet();
        ChangeData cd = cds[0];
        int rowIndex = cd.getRowIndex();
        getModel().setValue("value", null, rowIndex);
    }

}
