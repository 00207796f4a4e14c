/*
 * Edits a calculation model bill whose graph lives in a custom designer control ("cc_mgdesigner").
 * The graph's XML is kept in "xml_tag", and each node's attributes are kept as a JSON object in
 * "cellsdata_tag", keyed by cell id. The designer reports selection, XML changes, additions and
 * delete requests through customEvent, and the plugin answers by sending it maps whose "Action"
 * key names the command. Selecting a cell loads that cell's JSON entry into the attribute fields.
 * Editing those fields writes them back through saveCellsData. The page cache carries the state
 * that outlives one request: the selected cell id, the isInit flag, pending delete ids, the
 * hideright toggle and the confirmClose flag.
 */
package kd.mmc.phm.formplugin.basedata;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.util.CalculationTreeNode;
import kd.mmc.phm.common.util.CalculationTreeUtils;

/**
 * 计算模型-编辑页面
 * 
 */
public class CalculationmodelEdit extends AbstractFormPlugin
	implements AfterF7SelectListener,IBillPlugin,BeforeF7SelectListener {

	/**单元格顺序*/
	public static final String CELLSEQ = "cellseq";

	/**
	 * Map key under which the tree utility returns the parent/child links, and the parameter name
	 * used to pass those links to the designer on F7 import.
	 */
	public static final String RELATIONS = "relations";

	private static final String SAVE = "save";

	/**
	 * Custom event name carrying the designer's current graph XML, which setxmlData stores in
	 * xml_tag.
	 */
	private static final String XMLDATA = "xmlData";

	private static final String SELECTCELL = "selectCell";

	/**
	 * Custom event name asking the plugin to push the stored xml_tag into the designer.
	 */
	private static final String INITXMLDATA = "initxmlData";

	private static final String CLEARCONTROLDATA = "ClearControlData";

	private static final String VERTEX = "vertex";

	private static final String EDGE = "edge";

	private static final String ID = "id";

	private static final String VALUE = "value";

	private static final String MXGEOMETRY = "mxGeometry";

	private static final String MXCELL = "mxCell";

	private static final String SOURCE = "source";

	private static final String TARGET = "target";

	private static final String X = "x";

	private static final String Y = "y";

	private static final String ACTION = "Action";

	private static final String XML = "xml";

	/**
	 * Parameter key listing cell ids the designer must remove; it is sent both with deletePHMCell
	 * and with an F7 import.
	 */
	private static final String DELETECELLS = "deleteCells";

	private static final String CLEANGRAPH = "cleanGraph";

	private static final String ADDXML = "addxml";

	private static final String SAVEMXGRAPH = "saveMxgraph";

	private static final String UPDATEGRAPH = "updateGraph";

	private static final String STYLE = "style";

	public static final String MODELNAME = "modelname";

	public static final String UPDATE_MODELNAME = "updateModelname";

	public static final String NAME = "name";

	/**
	 * Page cache key holding the id of the cell currently selected in the designer; an empty value
	 * means no node is selected.
	 */
	public static final String SELECT_CELL_ID = "selectCellID";

	public static final String GRADE = "grade";

	public static final String TYPE = "type";

	public static final String BELONG = "belong";

	public static final String ISINT = "isint";

	public static final String ISFLOT = "isflot";

	public static final String ISMATRIX = "ismatrix";

	public static final String MODELREMARK = "modelremark";

	public static final String PHM_F7_IMPORT = "phmF7Import";

	public static final String NODELIST = "nodelist";

	/**
	 * Parameter key for the root node id of an imported model, sent so the designer knows which
	 * imported node to attach under the selected cell.
	 */
	public static final String ROOT_ID = "rootId";

	public static final String FLEXPANELAP_4 = "flexpanelap4";

	/**
	 * Both the designer's custom event asking to delete cells and the callback id of the
	 * confirmation box shown for it.
	 */
	public static final String DELETE_CONFIRM = "deleteConfirm";

	/**
	 * Page cache key that holds the JSON id list between the deleteConfirm event and the user's
	 * answer in confirmCallBack.
	 */
	public static final String DELETE_IDS = "deleteIds";

	public static final String DELETE_PHM_CELL = "deletePHMCell";

	public static final String DELETE_CELLS = "deleteCells";

	/**
	 * Page cache flag set after the stored XML is pushed, so that setxmlData ignores the next
	 * xmlData event once.
	 */
	public static final String IS_INIT = "isInit";

	public static final String ADD_PHM_NODE = "addPHMNode";

	public static final String NODE_ID = "nodeId";

	/**
	 * Custom event sent by the designer after it has created a node, carrying the new node's id so
	 * the node is selected at once.
	 */
	public static final String AFTER_ADD_PHMNODE = "afterAddPHMNode";
	/**
	 * Per-node attribute fields. A change to any of them needs a selected cell, otherwise the user
	 * is warned, and the change is mirrored into that cell's cellsdata_tag entry.
	 */
	private String[] fields = {MODELNAME,CELLSEQ,GRADE, TYPE, BELONG, ISINT, ISFLOT, ISMATRIX, MODELREMARK, "model"};

	/**
	 * Description of what changed, filled by isBizChanged and shown as the detail text of the
	 * unsaved-changes prompt in beforeClosed.
	 */
	private String changeDesc;

	@Override
	public void registerListener(EventObject e) {
		// Only btn_addnode and btn_savecell have a branch in click; the other registered keys fall
		// through to the default case.
		addClickListeners("btn_addnode","btn_save","btn_delete","btn_savecell","btn_clean");
		// The "model" F7 field gets both listeners: beforeF7Select blocks selection when it is not
		// allowed, and afterF7Select imports the chosen model's graph under the selected node.
		BasedataEdit modelBase = this.getView().getControl("model");
		modelBase.addAfterF7SelectListener(this);
		modelBase.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The left panel starts hidden; the "hideright" operation later swaps it with the
		// right-hand panels.
		this.getView().setVisible(false,"vp_left");
		Object source = e.getSource();
		if(source instanceof BaseView){
			BaseView view = (BaseView)source;
		}
	}



	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		// Second step of deletion. The ids saved by the deleteConfirm event are read back from the
		// page cache only after the user answers Yes.
		if (StringUtils.equals(DELETE_CONFIRM, event.getCallBackId()) && StringUtils.equals("Yes", event.getResultValue())) {
			String s = this.getPageCache().get(DELETE_IDS);
			List<String> ids = (List<String>) SerializationUtils.fromJsonString(s, ArrayList.class);
			deleteNodes(ids);
			// Clearing the attribute fields inside beginInit/endInit loads the empty values as
			// initialization, so they are not treated as user edits that would write back through
			// propertyChanged.
			this.getModel().beginInit();
			clearAttribute();
			this.getModel().endInit();
			this.getView().updateView(FLEXPANELAP_4);
		}else if (StringUtils.equals("continue_close",event.getCallBackId())
				&&StringUtils.equals("Yes",event.getResultValue())){
			// Setting confirmClose before close lets beforeClosed skip the unsaved-changes prompt
			// that led to this callback, so the form does not ask twice.
			this.getPageCache().put("confirmClose","true");
			this.getView().close();
		}
	}

	// 清空属性参数
	private void clearAttribute() {
		// Resets every per-node attribute field plus "selectid", the model-side copy of the
		// selected cell id that saveCellsData and the F7 handlers read.
		this.getModel().setValue(MODELNAME, null);
		this.getModel().setValue("model", null);
		this.getModel().setValue(TYPE, null);
		this.getModel().setValue(ISINT, null);
		this.getModel().setValue(ISFLOT, null);
		this.getModel().setValue(ISMATRIX, null);
		this.getModel().setValue(MODELREMARK, null);
		this.getModel().setValue(GRADE, null);
		this.getModel().setValue(CELLSEQ, null);
		this.getModel().setValue(BELONG, null);
		this.getModel().setValue("selectid", null);
	}

	private void deleteNodes(List<String> ids) {
		// Deletion has two sides that must stay in step: the designer is told to remove the cells,
		// and the same ids are dropped from the cellsdata_tag JSON.
		CustomControl control = this.getView().getControl("cc_mgdesigner");
		Map<String, Object> paramsMap = new HashMap<>(8);
		paramsMap.put(ACTION, DELETE_PHM_CELL);
		paramsMap.put(DELETECELLS, ids);
		control.setData(paramsMap);
		deleteCellsData(ids);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String name = property.getName();
		ChangeData changeData = e.getChangeSet()[0];
		Object changedValue = changeData.getNewValue();
		// The guard runs before any per-field handling. Without a selected cell the method returns
		// early, so neither the designer rename nor saveCellsData runs for an orphan edit.
		if (Arrays.asList(fields).contains(name)){
			String selectID = this.getPageCache().get(SELECT_CELL_ID);
			if(StringUtils.isEmpty(selectID)){
				this.getView().showMessage(ResManager.loadKDString("请先选中需要编辑的节点","CalculationmodelEdit_0",
						"mmc-phm-formplugin"));
				return;
			}
		}
		switch (name) {
			// A name change is pushed to the designer as updateModelname, so the label of the
			// selected cell matches the field.
			case MODELNAME:
				String selectID = this.getPageCache().get(SELECT_CELL_ID);
				CustomControl control = this.getView().getControl("cc_mgdesigner");
				Map<String, Object> paramsMap = new HashMap<>(8);
				paramsMap.put(ACTION,UPDATE_MODELNAME);
				paramsMap.put(ID,selectID);
				paramsMap.put(NAME,changedValue);
				control.setData(paramsMap);
				break;
			default:
		    	break;
		}
		if("type".equals(name)){
			ChangeData[] changeSet = e.getChangeSet();
			if(changeSet.length>0){
				Object newValue = changeSet[0].getNewValue();
				contrlEnableByType(newValue);
				// Switching the selected node to type "B" (parameter) removes every descendant of
				// that node from both the designer and cellsdata_tag, before the new type is saved
				// below.
				if("B".equals(newValue)){
					Object upSelectid = getModel().getValue("selectid");
					Object xml_tag = this.getModel().getValue("xml_tag");
					if(xml_tag != null && upSelectid != null){
						String selectId = upSelectid.toString();
						List<String> idLs = getDeleteNodeIds(xml_tag, selectId);
						if(idLs != null){
							deleteNodes(idLs);
						}
					}
				}
			}
		}
		if (Arrays.asList(fields).contains(name)) {
			// Runs last, so the deletions triggered by a type change are already in cellsdata_tag
			// when the selected cell's entry is rewritten.
			saveCellsData();
		}
	}


	/**
	 * 获取到需要删除的节点id集合
	 *
	 * @param xml_tag 画板xml
	 * @param selectId 选中节点id
	 * @return 选中节点下所有子节点的id，不含选中节点本身；无可删除节点时为null
	 */
	private List<String> getDeleteNodeIds(Object xml_tag, String selectId) {
		// Returns null rather than an empty list when the XML or id is empty, when the id is not
		// in the tree, or when the subtree's id map is empty; callers only delete when the result
		// is non-null.
		String xmlStr = xml_tag.toString();
		if(StringUtils.isEmpty(selectId) || StringUtils.isEmpty(xmlStr)){
			return null;
		}
		CalculationTreeNode treeNodeByXml = CalculationTreeUtils.getTreeNodeByXml(xmlStr);
		CalculationTreeNode targetTreeNode = CalculationTreeUtils.getTreeNodeById(treeNodeByXml, selectId);
		if(targetTreeNode == null){
			return null;
		}
		Map<String, CalculationTreeNode> treeNodeIdMap = CalculationTreeUtils.getCalculationTreeNodeIdMap(null, targetTreeNode);
		Set<String> ids = treeNodeIdMap.keySet();
		if(ids.isEmpty()){
			return null;
		}
		// The key set is copied into a new list before the selected id is removed, so the map
		// itself is left untouched and only the descendants are returned.
		List<String> idLs = new ArrayList<>(ids);
		idLs.remove(selectId);
		return idLs;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate formOperate = (FormOperate)e.getSource();
		String key = formOperate.getOperateKey();
		// Upgrade saves the current bill first, then stores a clone as a new version; a failed
		// save shows the first error and creates nothing.
		if("upgrade".equals(key)){
			DynamicObject oldDyobj = getModel().getDataEntity();
			OperationResult saveResult = OperationServiceHelper.executeOperate("save","phm_calculationmodel",new DynamicObject[]{oldDyobj},null);
			boolean isSave = saveResult.isSuccess();
			if(isSave){// 保存成功再进行升级操作
				String number = oldDyobj.getString("number");
				// Reads only the highest intversion among bills with the same number, so the new
				// version follows the newest existing one, not the version of the open bill.
				DynamicObjectCollection coll = QueryServiceHelper.query("phm_calculationmodel","intversion",new QFilter[]{new QFilter("number","=",number)},"intversion desc",1);
				int oldVersion = coll.get(0).getInt("intversion");
				// The clone receives a freshly generated id, and masterid is set to that same id.
				// This makes the upgraded bill a new record and leaves the old one unchanged.
				Object clone = OrmUtils.clone(oldDyobj, oldDyobj.getDataEntityType(), false, true);
				DynamicObject newDyobj = (DynamicObject)clone;
				long id = ORM.create().genLongId(newDyobj.getDataEntityType());
				newDyobj.set("id",id);
				newDyobj.set("isupgrade",false);
				// Worked example: a highest stored intversion of 3 gives intversion 4 and version
				// "V4.0" on the clone.
				newDyobj.set("version","V"+(++oldVersion)+".0");
				newDyobj.set("intversion",oldVersion);
				newDyobj.set("masterid",id);
				// 直接保存升级后的新版本
				Object[] objs = SaveServiceHelper.save(new DynamicObject[]{newDyobj});
				DynamicObject dynamicObject =  (DynamicObject)objs[0];
				BillView billView = (BillView)this.getView();
				// The form reloads on the new primary key, so the user continues editing the
				// upgraded version.
				billView.load(dynamicObject.getPkValue());
				billView.showSuccessNotification(ResManager.loadKDString("升级成功！","CalculationmodelEdit_1",
						"mmc-phm-formplugin"));
			}else{
				this.getView().showErrorNotification(saveResult.getAllErrorOrValidateInfo().get(0).getMessage());
			}
		}else if("save".equals(key)){
			Object cellsdataObj = this.getModel().getValue("cellsdata_tag");
			if (cellsdataObj != null) {
				String cellsdata = cellsdataObj.toString();

				if (StringUtils.isNotEmpty(cellsdata)) {
					Map<String, Map<String, Object>> cellsDataMap = (Map<String, Map<String, Object>>) JSONObject.parse(cellsdata);
					StringBuilder msg = new StringBuilder();
					for (Map.Entry<String, Map<String, Object>> stringMapEntry : cellsDataMap.entrySet()) {
						Map<String, Object> cellData = stringMapEntry.getValue();
						Object modelName = cellData.get(MODELNAME);
						Object type = cellData.get(TYPE);
						Object model = cellData.get("model");
						// A missing flag counts as "false". For example, a type "B" cell with no
						// isint, isflot or ismatrix keys fails the at-least-one check.
						Object isInt = cellData.get(ISINT) == null ? "false" : cellData.get(ISINT);
						Object isFlot = cellData.get(ISFLOT) == null ? "false" : cellData.get(ISFLOT);
						Object isMatrix = cellData.get(ISMATRIX) == null ? "false" : cellData.get(ISMATRIX);
						boolean is_int = Boolean.parseBoolean(isInt.toString());
						boolean is_flot = Boolean.parseBoolean(isFlot.toString());
						boolean is_matrix = Boolean.parseBoolean(isMatrix.toString());
						if (type != null) {
							String typeStr = type.toString();
							switch (typeStr) {
								case "A":
									if (model == null || StringUtils.isEmpty(model.toString())) {
										msg.append('\'').append(modelName).append(ResManager.loadKDString("'节点的\"元素类型\"为'算子'\"计算模型\"不为空;\r\n","CalculationmodelEdit_2",
												"mmc-phm-formplugin"));
									}
									break;
								case "B":
									if (!(is_int || is_flot || is_matrix)) {
										msg.append('\'').append(modelName).append(ResManager.loadKDString("'节点的\"元素类型\"为'参数'时\"参数类型\"至少勾选一项;\r\n","CalculationmodelEdit_3",
												"mmc-phm-formplugin"));
									}
									break;
								default:
									break;
							}
						}
					}
					if (msg.length() > 0) {
						this.getView().showMessage(ResManager.loadKDString("保存校验未通过。","CalculationmodelEdit_4",
								"mmc-phm-formplugin"), msg.toString(), MessageTypes.Default);
						// Cancelling here stops the save operation; the same text is shown in the
						// message box and set as the cancel message.
						e.setCancelMessage(msg.toString());
						e.setCancel(true);
					}
				}
			}
		}else if("hideright".equals(key)){
			// The cache value starts absent, which counts as not hidden, so the first "hideright"
			// hides flexpanelap2 and vp_right, shows vp_left and stores "true"; the next call
			// reverses this.
			String hideright = this.getPageCache().get("hideright");
			Vector vp_right = this.getControl("vp_right");
			if(StringUtils.isNotEmpty(hideright) && Boolean.parseBoolean(hideright)){
				this.getView().setVisible(true,"flexpanelap2","vp_right");
				this.getView().setVisible(false,"vp_left");
				this.getPageCache().put("hideright","false");
			}else{
				this.getView().setVisible(false,"flexpanelap2","vp_right");
				this.getView().setVisible(true,"vp_left");
				this.getPageCache().put("hideright","true");
			}
		}
	}


	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// The platform's own data-change check is switched off, so isBizChanged below is the only
		// test for unsaved changes.
		e.setCheckDataChange(false);
		String confirmClose = this.getPageCache().get("confirmClose") == null ? "false" : this.getPageCache().get("confirmClose");
		boolean confirmClosed = Boolean.parseBoolean(confirmClose);
		// The close is cancelled and a confirm box is shown. Its Yes answer comes back through
		// confirmCallBack as "continue_close", which sets confirmClose and closes again.
		if(!confirmClosed && isBizChanged()){ // 已确认退出时直接关闭，不再提示
			e.setCancel(true); // 先取消关闭窗体
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close",this);
			//确认回调
			Map<Integer, String> btnNameMaps = new HashMap<>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(),ResManager.loadKDString("返回编辑","CalculationmodelEdit_5",
					"mmc-phm-formplugin"));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("直接退出","CalculationmodelEdit_6",
					"mmc-phm-formplugin"));
			// 提示框选项
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？" + "\r\n" + "若不保存，将丢失这些更改。", "CalculationmodelEdit_7",
					"mmc-phm-formplugin");
			// Turns literal backslash-r-backslash-n sequences in the loaded text into real line
			// breaks, so the two-line prompt keeps its break if the resource returns them escaped.
			msg = StringUtils.isNotBlank(msg)? msg.replaceAll("\\\\r\\\\n", "\r\n"): msg;
			//Show提示框
			this.getView().showConfirm(msg, changeDesc,options, ConfirmTypes.Save,confirmCallBacks,btnNameMaps);
		}
	}
	/**
	 * 判断是否发生了业务数据修改 包括新增和修改
	 *
	 * @return 是否修改
	 */
	public boolean isBizChanged()
	{
		DynamicObject dataEntity = getModel().getDataEntity();
		if (dataEntity == null)
		{
			return false;
		}
		// Only bills whose status is "A" are checked; any other status reports no change, so those
		// bills close without a prompt.
		String status = dataEntity.getString("status");
		if( ! StringUtils.equals(status,"A") )
		{
			return false;
		}
		DataEntityState state = dataEntity.getDataEntityState();
		// Header-level changes are checked first, and their description lists the changed header
		// fields.
		if (state.isBizChanged())
		{
			changeDesc = String.format(
					ResManager.loadKDString("单据头变动字段：%s","CalculationmodelEdit_8",
							"mmc-phm-formplugin"),
					buildDirtyPropNames(dataEntity));
			return true;
		}
		// The entity is fetched again with the getDataEntity(true) overload before the entry
		// checks; the removed-rows check and the recursive walk below run on that fetched object.
		dataEntity = getModel().getDataEntity(true);
		if (dataEntity.getDataEntityState().getRemovedItems())
		{
			//单据体分录行被删除
			changeDesc = ResManager.loadKDString("单据体分录行被删除","CalculationmodelEdit_9",
					"mmc-phm-formplugin");
			return true;
		}
		if (isBizChanged(dataEntity))
		{
			return true;
		}
		return false;
	}

	/**
	 * Recursive check: the entity itself, then each row of every collection property, going down
	 * to nested rows. It stops at the first changed row found.
	 */
	private boolean isBizChanged(DynamicObject dataEntity)
	{
		IDataEntityType dt = dataEntity.getDataEntityType();
		if (dataEntity.getDataEntityState().isBizChanged())
		{
			return true;
		}
		Iterator collPropIter = dt.getProperties().getCollectionProperties(false).iterator();

		while (collPropIter.hasNext()) {
			ICollectionProperty property = (ICollectionProperty) collPropIter.next();
			DynamicObjectCollection entrys = (DynamicObjectCollection) property.getValueFast(dataEntity);
			for (int index = 0; index < entrys.size(); index++) {
				DynamicObject item = entrys.get(index);
				if (isBizChanged(item)) {
					String entryName = ((property instanceof DynamicCollectionProperty) && ((DynamicCollectionProperty) property).getDisplayName() != null) ? ((DynamicCollectionProperty) property).getDisplayName().toString() : property.getName();

					// Only the first description is kept; a text already set is not overwritten by
					// later matches.
					if (StringUtils.isBlank(changeDesc)) {
						changeDesc = String.format(ResManager.loadKDString("%s第%s行变动字段：%s","CalculationmodelEdit_10",
								"mmc-phm-formplugin"), entryName, entrys.getStartRowIndex() + (index + 1), buildDirtyPropNames(item));
					}
					return true;
				}
			}
		}
		return false;
	}

	private String buildDirtyPropNames(DynamicObject dataEntity)
	{
		List<IDataEntityProperty> dirtyProps = new ArrayList<>();
		Iterator changedPropIter = dataEntity.getDataEntityState().getBizChangedProperties().iterator();
		while (changedPropIter.hasNext())
		{
			IDataEntityProperty property = (IDataEntityProperty) changedPropIter.next();
			IDataEntityProperty resolvedProp = property;
			// A changed primary-key field named like "model_id" is shown as its base data property
			// "model", found by dropping the last three characters. If no such property exists,
			// the key field itself is used.
			if (property instanceof PKFieldProp && property.getName().endsWith("_id"))
			{
				String bdPropName = property.getName().substring(0, property.getName().length() - 3);
				resolvedProp = property.getParent().getProperties().get(bdPropName);
				if (resolvedProp == null)
				{
					resolvedProp = property;
				}
			}
			dirtyProps.add(resolvedProp);
		}

		// Properties that implement IFieldHandle sort ahead of the others; within each group they
		// are ordered by ordinal.
		dirtyProps.sort(new Comparator<IDataEntityProperty>()
		{
			@Override public int compare(IDataEntityProperty o1, IDataEntityProperty o2)
			{
				int f1 = o1 instanceof IFieldHandle ? 0 : 1;
				int f2 = o2 instanceof IFieldHandle ? 0 : 1;
				return f1 != f2 ? f1 - f2 : o1.getOrdinal() - o2.getOrdinal();
			}
		});
		int i = 0;
		List<String> propNames = new ArrayList<>();
		Iterator dirtyIter = dirtyProps.iterator();
		while (dirtyIter.hasNext())
		{
			IDataEntityProperty property = (IDataEntityProperty) dirtyIter.next();
			// At most four names are listed. With six dirty properties the fifth pass sees i equal
			// to 4, appends "..." and stops, giving "a,b,c,d,...".
			if (i > 3)
			{
				propNames.add("...");
				break;
			}
			if (property instanceof DynamicProperty && ((DynamicProperty) property).getDisplayName() != null)
			{
				propNames.add((((DynamicProperty) property).getDisplayName()).toString());
			}
			else
			{
				String name = property.getName();
				// These two hidden text fields have no display name, so they get readable labels
				// for the graph and node data.
				if ("xml_tag".equals(name))
				{
					name = ResManager.loadKDString("画板信息","CalculationmodelEdit_11",
							"mmc-phm-formplugin");
				}
				else if ("cellsdata_tag".equals(name))
				{
					name = ResManager.loadKDString("节点信息","CalculationmodelEdit_12",
							"mmc-phm-formplugin");
				}
				propNames.add(name);
			}
			i++;
		}
		return StringUtils.join(propNames.toArray(), ",");
	}
	@Override
	public void customEvent(CustomEventArgs e) {
		String eventName = e.getEventName();
		String eventArgs = e.getEventArgs();
		// Event names are matched without regard to case. Each branch forwards the raw event
		// argument string: XML, a cell id, or a JSON id list.
		if (XMLDATA.equalsIgnoreCase(eventName)) {
			setxmlData(eventArgs);
		} else if(SELECTCELL.equalsIgnoreCase(eventName)){
			// Stores the id under the same "selectCellID" key as SELECT_CELL_ID, which
			// propertyChanged and beforeF7Select check. An empty id means nothing is selected.
			this.getPageCache().put("selectCellID",eventArgs);
			this.getModel().beginInit();
			changeNodeInfo(eventArgs);
			this.getModel().endInit();
			this.getView().updateView(FLEXPANELAP_4);
		}else if(INITXMLDATA.equalsIgnoreCase(eventName)){
			initxmlData();
		}else if(CLEARCONTROLDATA.equalsIgnoreCase(eventName)){
			clearControlData();
		}else if(DELETE_CONFIRM.equalsIgnoreCase(eventName)){
			// The id list is parsed here only to count it for the prompt; the raw JSON is cached
			// and parsed again in confirmCallBack once the user confirms.
			List<String> ids = (List<String>) SerializationUtils.fromJsonString(eventArgs, ArrayList.class);
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(DELETE_CONFIRM,this);
			this.getPageCache().put(DELETE_IDS,eventArgs);
			String confirmMessage = String.format(ResManager.loadKDString("删除选中的%s条记录后将无法恢复\r\n确定要删除该记录吗？","CalculationmodelEdit_13",
					"mmc-phm-formplugin"), ids.size());
			this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBackListener);
		}else if(AFTER_ADD_PHMNODE.equalsIgnoreCase(eventName)){
			// A newly added node becomes the selection at once, exactly as if it had been clicked.
			this.getPageCache().put(SELECT_CELL_ID,eventArgs);
			this.getModel().beginInit();
			changeNodeInfo(eventArgs);
			this.getModel().endInit();
			this.getView().updateView(FLEXPANELAP_4);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object srcCtrlObj = evt.getSource();
		// Anything that is not a Control, or a null source, is ignored.
		Control srcCtrl = srcCtrlObj == null ? null : srcCtrlObj instanceof Control ? (Control)srcCtrlObj : null;
		if (srcCtrl == null) {
			return;
		}
		String srcCtrlKey = srcCtrl.getKey();
		switch (srcCtrlKey) {
			case "btn_savecell":
				StringBuilder msg = new StringBuilder();
				IDataModel dataModel = this.getModel();
				DynamicObject dataEntity = dataModel.getDataEntity();
				// The checks use the values now in the attribute fields, not the stored JSON. Type
				// "A" needs a model; any other non-empty type needs at least one parameter-type
				// flag.
				String type = dataEntity.getString(TYPE);
				if(StringUtils.isNotEmpty(type)){
					if("A".equals(type)){
						Object model = this.getModel().getValue("model");
						if(model == null){
							msg.append(ResManager.loadKDString("计算模型不能为空！","CalculationmodelEdit_14",
									"mmc-phm-formplugin"));
						}
					}else{
						boolean isint = dataEntity.getBoolean(ISINT);
						boolean isflot = dataEntity.getBoolean(ISFLOT);
						boolean ismatrix = dataEntity.getBoolean(ISMATRIX);
						if (!(isint || isflot || ismatrix)) {
							msg.append(ResManager.loadKDString("元素类型为参数时参数类型至少勾选一项！","CalculationmodelEdit_15",
									"mmc-phm-formplugin"));
						}
					}
				}
				int cellseq = dataEntity.getInt(CELLSEQ);
				// A cell whose sequence is 0 is taken as the first level, which must be type "A".
				// An empty type also fails this check.
				if(cellseq == 0 && !"A".equals(type)){
					msg.append(ResManager.loadKDString("首层类型必须为算子！","CalculationmodelEdit_16",
							"mmc-phm-formplugin"));
				}
				// Any validation message blocks the write, so cellsdata_tag is only updated for a
				// cell that passes.
				if (msg.length() > 0) {
					this.getView().showMessage(msg.toString());
					break;
				}
				saveCellsData();
				break;
			case "btn_addnode" :
				addNode();
				break;
			default:
				break;
		}
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent e) {
		ListSelectedRow listSelectedRow = e.getListSelectedRow();
		if(listSelectedRow == null){
			return;
		}
		// The target node is read from the model's "selectid" field, not the page cache. That
		// field is filled by changeNodeInfo whenever a cell is selected.
		Object selectidObj = getModel().getValue("selectid");
		if(selectidObj == null || StringUtils.isEmpty(selectidObj.toString())){
			this.getView().showMessage(ResManager.loadKDString("请先中节点","CalculationmodelEdit_17",
					"mmc-phm-formplugin"));
			return;
		}
		String selectId = selectidObj.toString();

		Long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();

		DynamicObject f7DyData = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "phm_calculationmodel");

		// f7CellsData may be null; the replace loop below then only rewrites the xml.
		String f7Xml = f7DyData.getString("xml_tag");
		String f7CellsData = f7DyData.getString("cellsdata_tag");

		if(StringUtils.isEmpty(f7Xml)){
			this.getView().showMessage(String.format(ResManager.loadKDString("所选计算模型[%s]没有图像信息","CalculationmodelEdit_18",
					"mmc-phm-formplugin"),f7DyData.get("number")));
			return;
		}

		CalculationTreeNode treeNodeByXml = CalculationTreeUtils.getTreeNodeByXml(f7Xml);
		if(treeNodeByXml == null){
			return;
		}
		Map<String, CalculationTreeNode> calculationTreeNodeIdMap = CalculationTreeUtils.getCalculationTreeNodeIdMap(null, treeNodeByXml);
		Set<String> ids = calculationTreeNodeIdMap.keySet();
		// Every node id of the imported graph is replaced by a new UUID in both the XML and the
		// cell data text. This keeps imported nodes from sharing ids with nodes already on this
		// graph.
		for(String f7NodeId : ids){
			String uuid = getUUID();
			// 替换xml中的id
			f7Xml = f7Xml.replace(f7NodeId,uuid);
			// 替换节点数据中的id
			if(f7CellsData != null){
				f7CellsData = f7CellsData.replace(f7NodeId,uuid);
			}
		}
		// The tree is parsed again from the rewritten XML, so the root id, node list and relations
		// all carry the new UUIDs.
		treeNodeByXml = CalculationTreeUtils.getTreeNodeByXml(f7Xml);
		String rootId = treeNodeByXml.getId();
		// 产生一对节点和关联关系的map
		Map<String, List<Map<String, String>>> calculationTreeNodeIdMapAndRelation = CalculationTreeUtils.
				getCalculationTreeNodeIdMapAndRelation(null, treeNodeByXml);
		// 获取所有节点数据
		List<Map<String, String>> nodelist = calculationTreeNodeIdMapAndRelation.get(NODELIST);
		// 获取所有关联数据
		List<Map<String, String>> relations = calculationTreeNodeIdMapAndRelation.get(RELATIONS);
		CustomControl control = this.getView().getControl("cc_mgdesigner");
		Map<String, Object> paramsMap = new HashMap<>(8);
		paramsMap.put("Action",PHM_F7_IMPORT);
		paramsMap.put("id",selectId);
		paramsMap.put(NODELIST,nodelist);
		paramsMap.put(RELATIONS,relations);
		paramsMap.put(ROOT_ID,rootId);
		// 删除选中节点下原有的子节点
		Object xml_tag = this.getModel().getValue("xml_tag");
		// Existing descendants of the selected node are removed from cellsdata_tag, and their ids
		// go in the same command, so the imported subtree replaces them.
		List<String> idLs = getDeleteNodeIds(xml_tag, selectId);
		if(idLs != null){
			paramsMap.put(DELETECELLS,idLs);
			deleteCellsData(idLs);
		}
		control.setData(paramsMap);
		// The imported cell data is merged only after the designer command has been sent, keyed by
		// the new UUIDs that match the nodes it just received.
		addCellsData(f7CellsData,rootId);
	}

	private void deleteCellsData(List<String> ids) {
		Object cellsdataObj = getModel().getValue("cellsdata_tag");

		if (cellsdataObj != null) {
			String cellsdata = cellsdataObj.toString();

			if (StringUtils.isNotEmpty(cellsdata)) {
				Map<String, Map<String, Object>> cellsDataMap =
						(Map<String, Map<String, Object>>) JSONObject.parse(cellsdata);
				// Ids that have no entry are ignored, because Map.remove simply returns null for
				// them.
				ids.forEach(id ->{
					Map<String, Object> removedCell = cellsDataMap.remove(id);
				});

				String jsonString = JSONObject.toJSONString(cellsDataMap);
				// The JSON is written back only when the field already held non-empty text; an
				// empty field stays as it is.
				getModel().setValue("cellsdata_tag", jsonString);
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// 类型为参数时不能选择计算模型
		Object type = this.getModel().getValue(TYPE);
		// Both checks can fire on one call, so the user may see two messages. Either one alone is
		// enough to cancel the F7 list.
		if (type != null && StringUtils.equals("B",type.toString())) {
			this.getView().showMessage(ResManager.loadKDString("\"元素类型\"为'参数'不许选择\"计算模型\"。","CalculationmodelEdit_19",
					"mmc-phm-formplugin"));
			beforeF7SelectEvent.setCancel(true);
		}
		String selectID = this.getPageCache().get(SELECT_CELL_ID);
		if(StringUtils.isEmpty(selectID)){
			this.getView().showMessage(ResManager.loadKDString("请先选中需要编辑的节点","CalculationmodelEdit_0",
					"mmc-phm-formplugin"));
			beforeF7SelectEvent.setCancel(true);
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		// 复制计算模型时，清空预置标记
		this.getModel().setValue("ispreset",false);
	}

	/*
	 * 增加cells.
	 */
	private void addCellsData(String f7CellsData,String rootId) {
		// cellsDataMap stays null when the imported data is null or empty, and then cellsdata_tag
		// is not touched.
		Map<String, Map<String, Object>> cellsDataMap = null;
		if (f7CellsData != null) {
			Map<String, Map<String, Object>> f7CellsDataMap = getCellsDataMap(f7CellsData);
			if(f7CellsDataMap != null && !f7CellsDataMap.isEmpty()){
				Object cellsdata = this.getModel().getValue("cellsdata_tag");
				if (cellsdata != null) {
					cellsDataMap = getCellsDataMap(cellsdata.toString());
				} else {
					cellsDataMap = new HashMap<>(4);
				}
				for(Map.Entry<String, Map<String, Object>> cellMap : f7CellsDataMap.entrySet()){
					String key = cellMap.getKey();
					// 跳过根节点的数据
					if(StringUtils.equals(key,rootId)){
						continue;
					}
					Map<String, Object> value = cellMap.getValue();
					// 放入原有的数据中。
					cellsDataMap.put(key,value);
				}
			}

			if (cellsDataMap != null && !cellsDataMap.isEmpty()) {
				String jsonString = JSONObject.toJSONString(cellsDataMap);
				getModel().setValue("cellsdata_tag", jsonString);
			}
		}
	}

	private void addNode() {
		Map<String, Object> paramsMap = new HashMap<>();
		paramsMap.put(ACTION,ADD_PHM_NODE);
		// The plugin generates the node id, so the designer and later afterAddPHMNode handling use
		// the same UUID. The new node starts with an empty name.
		String uuId = getUUID();
		paramsMap.put(NODE_ID,uuId);
		paramsMap.put(NAME,"");
		CustomControl control = this.getView().getControl("cc_mgdesigner");
		control.setData(paramsMap);
	}

	private void clearControlData() {
		CustomControl control = this.getView().getControl("cc_mgdesigner");
		if(control == null){
			return;
		}
		// Sending null data clears whatever the control was last given.
		control.setData(null);
	}

	private void initxmlData() {
		CustomControl control = this.getView().getControl("cc_mgdesigner");
		if(control == null){
			return;
		}
		Object xml = this.getModel().getValue("xml_tag");
		if(xml == null){
			return;
		}
		String xmlStr = xml.toString();
		if(StringUtils.isNotEmpty(xmlStr)){
			Map<String, Object> paramsMap = new HashMap<>();
			paramsMap.put(ACTION,"initPHMXmlData");
			paramsMap.put(XML,xmlStr);
			control.setData(paramsMap);
			// The flag tells setxmlData to ignore the next xmlData event, so loading the stored
			// graph does not itself rewrite xml_tag.
			this.getPageCache().put(IS_INIT,"true");
		}
	}

	private void changeNodeInfo(String eventArgs) {
		String cellId = eventArgs;
		Object cellsdataObj = this.getModel().getValue("cellsdata_tag");
		// "selectid" is set even when the id is empty, so saveCellsData and the F7 handlers see
		// that nothing is selected.
		getModel().setValue("selectid", cellId);
		if (StringUtils.isEmpty(cellId)) {
			clearAttribute();
			// 取消中选择时，对节点详情置灰
			this.getView().setEnable(Boolean.FALSE,"flexpanelap4");
			return;
		}
		this.getView().setEnable(Boolean.TRUE,"flexpanelap4");
		if (cellsdataObj != null) {
			String cellsdata = cellsdataObj.toString();

			if (StringUtils.isNotEmpty(cellsdata)) {
				Map<String, Map<String, Object>> cellsDataMap =
						(Map<String, Map<String, Object>>) JSONObject.parse(cellsdata);
				// A cell with no entry yet, such as a newly added node, gets all attribute fields
				// cleared instead of keeping the previous cell's values.
				Map<String, Object> cellData = cellsDataMap.get(cellId);

				if (cellData != null) {
					Object typeObj = cellData.get(TYPE);
					getModel().setValue(MODELNAME, cellData.get(MODELNAME));
					getModel().setValue("model", cellData.get("model"));
					getModel().setValue(TYPE, typeObj);
					getModel().setValue(ISINT, cellData.get(ISINT));
					getModel().setValue(ISFLOT, cellData.get(ISFLOT));
					getModel().setValue(ISMATRIX, cellData.get(ISMATRIX));
					getModel().setValue(MODELREMARK, cellData.get(MODELREMARK));
					getModel().setValue(GRADE, cellData.get(GRADE));
					getModel().setValue(CELLSEQ, cellData.get(CELLSEQ));
					getModel().setValue(BELONG, cellData.get(BELONG));
					// Enabling or disabling fields follows the loaded type. Because the type is
					// set during init, propertyChanged does not do it here.
					contrlEnableByType(typeObj);
				} else {
					getModel().setValue(MODELNAME, null);
					getModel().setValue("model", null);
					getModel().setValue(TYPE, null);
					getModel().setValue(ISINT, null);
					getModel().setValue(ISFLOT, null);
					getModel().setValue(ISMATRIX, null);
					getModel().setValue(MODELREMARK, null);
					getModel().setValue(GRADE, null);
					getModel().setValue(CELLSEQ, null);
					getModel().setValue(BELONG, null);
				}
			}
		}
	}

	private void setxmlData(String eventArgs) {
		String isInit = this.getPageCache().get(IS_INIT) == null ? "false" : this.getPageCache().get(IS_INIT);
		boolean is_init = Boolean.parseBoolean(isInit);
		// The flag is consumed on the first event after initxmlData, and later XML changes are
		// stored normally.
		if(is_init){
			this.getPageCache().put(IS_INIT,"false") ;
			return;
		}
		getModel().setValue("xml_tag", eventArgs);
	}

	private void saveCellsData() {
		Object cellsdataObj = getModel().getValue("cellsdata_tag");
		Object upSelectid = getModel().getValue("selectid");
		// Without a selected cell nothing is written, so attribute edits cannot create an entry
		// under an empty key.
		if(upSelectid == null){
			return;
		}
		String upSelectidstr = upSelectid.toString();
		if(StringUtils.isEmpty(upSelectidstr)){
			return;
		}
		Map<String, Map<String, Object>> cellsDataMap;
		if (cellsdataObj != null) {
			String cellsdata = cellsdataObj.toString();
			if (StringUtils.isNotEmpty(cellsdata)) {
				cellsDataMap = (Map<String, Map<String, Object>>) JSONObject.parse(cellsdata);
			} else {
				cellsDataMap = new HashMap<>();
			}
		} else {
			cellsDataMap = new HashMap<>();
		}
		Map<String, Object> stringObjectMap = cellsDataMap.get(upSelectidstr);
		Map<String, Object> cellData;
		if(stringObjectMap != null){
			// An existing entry is updated in place, so any keys beyond the ten attribute fields
			// are kept.
			cellData = stringObjectMap;
		}else{
			cellData = new HashMap<>();
		}
		Object modelObj = getModel().getValue("model");
		Object modelnameObj = getModel().getValue(MODELNAME);
		Object typeObj = getModel().getValue(TYPE);
		Object isintObj = getModel().getValue(ISINT);
		Object isflotObj = getModel().getValue(ISFLOT);
		Object ismatrixObj = getModel().getValue(ISMATRIX);
		Object modelremarkObj = getModel().getValue(MODELREMARK);
		Object gradeObj = getModel().getValue(GRADE);
		Object cellseqObj = getModel().getValue(CELLSEQ);
		Object belongObj = getModel().getValue(BELONG);
		if (modelObj != null) {
			DynamicObject modelDyObj = (DynamicObject) modelObj;
			// The base data "model" field is stored as its id string, which is the same form save
			// validation and changeNodeInfo read back.
			cellData.put("model", modelDyObj.getString("id"));
		} else {
			cellData.put("model", null);
		}
		cellData.put(MODELNAME, modelnameObj);
		cellData.put(TYPE, typeObj);
		cellData.put(ISINT, isintObj);
		cellData.put(ISFLOT, isflotObj);
		cellData.put(ISMATRIX, ismatrixObj);
		cellData.put(MODELREMARK, modelremarkObj);
		cellData.put(GRADE, gradeObj);
		cellData.put(CELLSEQ, cellseqObj);
		cellData.put(BELONG, belongObj);
		cellsDataMap.put(upSelectidstr, cellData);
		String jsonString = JSONObject.toJSONString(cellsDataMap);
		getModel().setValue("cellsdata_tag", jsonString);
	}

	private String getUUID() {
		String uuid = UUID.randomUUID().toString();
		return uuid;
	}
	/**
	 * 通过JsonStr转换成Map
	 * @param cellsStr 节点数据json
	 * @return 节点id到节点数据的映射
	 */
	private Map<String, Map<String, Object>> getCellsDataMap(String cellsStr) {
		// Empty text gives an empty map, so callers can iterate without a null check. Non-empty
		// text is parsed as the same cell-id-to-attributes JSON used everywhere else.
		if(StringUtils.isEmpty(cellsStr)){
			return new HashMap<>();
		}
		Map<String, Map<String, Object>> cellsDataMap =
				(Map<String, Map<String, Object>>) JSONObject.parse(cellsStr);
		return cellsDataMap;
	}



	/**
	 * 根据元素类型控制字段是否可编辑
	 * @param type 元素类型
	 */
	private void contrlEnableByType(Object type) {
		BasedataEdit modelEdit = this.getControl("model");
		// No type: the flags and the model are all disabled, and the model is not mandatory.
		if(type == null || StringUtils.isEmpty(type.toString())){
			this.getView().setEnable(Boolean.FALSE,ISINT,
					ISFLOT,ISMATRIX);
			this.getView().setEnable(Boolean.FALSE,"model");
			modelEdit.setMustInput(false);
			return;
		}
		String typeStr = type.toString();
		// Type "A" (operator) needs a model and has no parameter flags. Every other type,
		// including "B", enables the flags and disables the model.
		if(StringUtils.equals("A",typeStr)){
			this.getView().setEnable(Boolean.FALSE,ISINT,
					ISFLOT,ISMATRIX);
			this.getView().setEnable(Boolean.TRUE,"model");
			modelEdit.setMustInput(true);
		}else{
			this.getView().setEnable(Boolean.TRUE,ISINT,
					ISFLOT,ISMATRIX);
			this.getView().setEnable(Boolean.FALSE,"model");
			modelEdit.setMustInput(false);
		}
	}
}
