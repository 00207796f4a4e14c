/*
 * Keeps a flow-definition bill's node entry rows in step with two canvas custom controls:
 * "process" is the editable graph and "process1" shows the computed schedule. Canvas custom events
 * such as add, delete, click, move, resize, connect, lane and save update page-cache state that
 * later checks read. That state is node geometry in nodeInfo, the milepost stage layout in
 * meilpost, each node's spanned stage seqs in middleFullStage and its computed position in
 * modelMessage. Cycle edits, new edges and moves are checked against stage day lengths; several of
 * them first ask the canvas to save, and saveProcess then finishes the work according to flags
 * left in the page cache. Save and Submit are cancelled and replayed once the canvas JSON is
 * stored, and opening the schedule tab lays out node dates and positions by the selected progress
 * mode.
 */
package kd.mmc.phm.formplugin.basemanager.flow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import com.google.common.collect.Lists;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.mvc.base.BaseModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.phm.common.EnableEnum;
import kd.mmc.phm.common.StatusEnum;
import kd.mmc.phm.common.enums.DealTypeEnum;
import kd.mmc.phm.common.util.FlowActiveUtil;
import kd.mmc.phm.common.util.FlowNode;
import kd.mmc.phm.common.util.FlowUtils;
import kd.mmc.phm.common.util.JsonUtil;
import kd.mmc.phm.common.util.basedata.RoleUtils;

/**
 * Form plugin for the flow definition page: reacts to property changes, row clicks,
 * and dialog callbacks for conditions, formulas, and accountability settings.
 * <p>
 * Gantt-style flow plugin: lays out node dates and horizontal positions against milestone stages,
 * keeping each node no later than its children's earliest start.
 */
public class FlowDefineEditPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener, TabSelectListener {
	private static final String KEY_CLOSE = "close";
	private static final String MILEPOST = "milepost";
	private static final String LANE = "lane";
	private static final String BASELENTH = "baselength";
	/**
	 * Milliseconds in one day (24 × 60 × 60 × 1000). It converts day counts to Date millisecond
	 * offsets and back; for example a cycle of 1.5 days becomes 129600000 ms in calcEndTime, and a
	 * 172800000 ms gap becomes 2.0000 days in calcCycleRnage.
	 */
	private static final Long DAY = 86400000L;

	/**
	 * Routes row clicks on the node and execution-flow grids to entryRowClick, four button-like
	 * controls to click(), four lookup fields to beforeF7Select and the tab container to
	 * tabSelected.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//明细页面添加单元格单击事件
		EntryGrid entryGrid = this.getControl("flownodeentryentity");
		entryGrid.addRowClickListener(this);
		EntryGrid entryGrid_ex = this.getControl("excutesubentryentity");
		entryGrid_ex.addRowClickListener(this);
		// These four keys are exactly the ones click() routes to the control-condition,
		// front/after condition and accountability dialogs.
		addClickListeners("controlconf","showfrontcondition","showaftercondition","accountabilityscalshow");
    //添加F7点击事件
		MulBasedataEdit role = this.getControl("role");
		// beforeF7Select narrows the lookup list for these fields: roles by the deliverable's
		// assigned roles, bill templates by publish state and prior use, and sub-flows by prior
		// use.
		role.addBeforeF7SelectListener(this);
		BasedataEdit flownumber = this.getControl("flownumber");
		flownumber.addBeforeF7SelectListener(this);
		BasedataEdit resource = this.getControl("resource");
		resource.addBeforeF7SelectListener(this);
		BasedataEdit flowdefineconsts = this.getControl("exflownumber");
		flowdefineconsts.addBeforeF7SelectListener(this);
		//标签页面改变事件
		Tab tab = this.getView().getControl("tabap1");
		tab.addTabSelectListener(this);
	}

	/**
	 * A new bill starts with the current user as flow leader and the 100/0/20 responsibility split
	 * with all period flags off, the same values changeAccounttabilty applies for option "0".
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		//默认填充流程负责人
      this.getModel().setValue("flowleader",new Object[]{Long.valueOf(RequestContext.get().getUserId())});
      //设置责任占比默认值
      setAccountability(new BigDecimal(100),BigDecimal.ZERO,new BigDecimal(20),Boolean.FALSE,Boolean.FALSE,Boolean.FALSE);
	}

	/**
	 * Runs on every binding, so the canvas init payload, the quote cache and the accountability
	 * display are rebuilt each time the bill is shown or refreshed.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Passing an empty field name shows the node detail panel and hides the milepost and lane
		// panels.
		milepostFlexVisable(true,"");
		//组装初始化画布所需数据
		if(this.getPageCache().get("clear")==null){
			Map<String, Object> mapData = getMapData("1",null);
			this.setCusData(mapData);
		}
		// The clear flag lasts one binding only: it is removed on every pass, so only the binding
		// right after clearCanvas skips the canvas init push.
		this.getPageCache().remove("clear");
		// Rebuilds the front/after condition references from the saved tags so that
		// beforeDeleteRow can refuse to delete a deliverable row that some condition still points
		// at.
		getExistQuoteList();
		setAccountabilityShow();
	}
	
	/**
	 * Mirrors the stored scale text into the clickable display field; with nothing stored the
	 * display keeps its current value.
	 */
	private void setAccountabilityShow() {
		Object value = this.getModel().getValue("accountabilityscal");
		if(value!=null) {
			this.getModel().setValue("accountabilityscalshow",value);
		}
	}

	/**
	 * Builds the init payload for the canvases. With sign "1" the saved flowconf_tag JSON supplies
	 * graphData and the page caches are rebuilt from it; with sign "2" (a milepost change)
	 * graphData holds only the stage cells made from meilpostListMessage. Both paths add the
	 * canvas bounds, the milepost dropdown options, the selected milepost name and a locked flag
	 * for bills whose status is not "A".
	 */
	private Map<String, Object> getMapData(String sign, List<Map<String, Object>> meilpostListMessage) {
		Map<String, Object> dataMap = new HashMap<>(8);
		List<Map<String, String>> milepostList = this.getMilepostOption();
		// With a null or empty list this yields a single zero-size placeholder milepost cell,
		// which the saved graph replaces below when flowconf_tag has content.
		Map<String, Object> cellMap = getMilepostStageMessage(meilpostListMessage);
		Map<String, Object> astrictPosition = getAstrictPosition();
		dataMap.put("astrictPosition",astrictPosition);
		dataMap.put("milepostOption",milepostList);
		dataMap.put("defaultMilepost",ResManager.loadKDString("请选择里程碑","FlowDefineEditPlugin_0","mmc-phm-formplugin"));
		//只在首次加载时才查询画布数据
		if("1".equals(sign)){
			String flowConf = (String) getModel().getValue("flowconf_tag");
			if(StringUtils.isNotEmpty(flowConf)){
				//初始化里程碑数组
				putMeilpostListMessageToCache(meilpostListMessage);
				Map<String,Object> cellMaps = (Map<String,Object>)JsonUtil.fromJsonString(flowConf, Map.class);
				cellMap = (Map<String, Object>) cellMaps.get("graphData");
				// When tabselect is "2" (the user has gone back from the schedule tab) the node
				// caches built earlier are kept as they are instead of being rebuilt from the
				// stored graph.
				if(!"2".equals(this.getPageCache().get("tabselect"))){
					//初始化缓存中的节点信息
					buildCache(cellMap);
				}
			}
		}
		//设置选中里程碑
		Object milepost = this.getModel().getValue(MILEPOST);
		if(milepost!=null){
			DynamicObject milepost_dyn = (DynamicObject) milepost;
			String name = milepost_dyn.getString("name");
			dataMap.put("defaultMilepost",name);
		}
		//状态不为A时设置锁定
		String status = (String) this.getModel().getValue("status");
		// Only status "A" leaves the canvas editable; any other status, including null on an
		// unsaved bill whose status is empty, sends locked=true.
		if(!StringUtils.equals("A",status)){
			dataMap.put("locked",Boolean.TRUE);
		}
		Map<String, Object> graphOptionMap = getBaseMessage();
		dataMap.put("graphData",cellMap);
		dataMap.put("graphOption",graphOptionMap);
		return dataMap;
	}

	/**
	 * Rebuilds the per-node caches from a saved graph. For each cell that is neither a milepost
	 * nor an edge it stores the raw cell in nodeInfo, works out the cell's stage span and
	 * cycle-driven position, and stores that position in modelMessage. The order matters:
	 * getCycleRanges reads the node back from nodeInfo and the stage list from meilpost, so the
	 * cell must be cached first and putMeilpostListMessageToCache must already have run.
	 */
	private void buildCache(Map<String, Object> cellMap) {
		List<Map<String, Object>> cells = (List<Map<String, Object>>) cellMap.get("cells");
		for(Map<String,Object> map:cells){
			Object shape = map.get("shape");
			if(shape!=null&&!"milepost".equals(shape.toString())&&!"edge".equals(shape.toString())){
				String nodeId = (String) map.get("id");
				//初始化节点基本信息到缓存
				putNodeInfoToCache(map);
				//计算节点周期范围
			 	Map<String,BigDecimal> nodeCycle = getNodeCycle();
				BigDecimal cycle = nodeCycle.get(nodeId);
				// Besides returning the ranges, this call records the node's stage span in the
				// middleFullStage cache, which edge checks and scheduling later read.
				Map<String, Object> cycleRanges = getCycleRanges(nodeId, cycle);
				//初始化modelMessageMap缓存
				putModelMessageToCache(nodeId,cycleRanges);
			}
		}
	}

	/**
	 * Stores, per node id, only the "position" part of the computed ranges: beginPostion,
	 * endPostion, width, y, height and min. getMinCycle later reads "min" from these entries for
	 * scheduling, so a node missing here has no minimum cycle.
	 */
	private void putModelMessageToCache(String nodeId,Map<String, Object> cycleRanges) {
		String modelMessage  = this.getPageCache().get("modelMessage");
		Map<String,Object> modelMessageMap;
		if(modelMessage==null){
			modelMessageMap   = new HashMap<String, Object>(8);
		}else{
			modelMessageMap = (Map<String,Object>)SerializationUtils.deSerializeFromBase64(modelMessage);
		}
		Map<String,BigDecimal> position = (Map<String, BigDecimal>) cycleRanges.get("position");
		modelMessageMap.put(nodeId,position);
		//更新缓存
		this.getPageCache().put("modelMessage", SerializationUtils.serializeToBase64(modelMessageMap));
	}

	/**
	 * Reloads the selected milepost from the database, copies its header fields onto the form,
	 * recomputes each stage's canvas width and begin,end string, and caches the list as meilpost.
	 * Does nothing when no milepost is selected.
	 */
	private void putMeilpostListMessageToCache(List<Map<String, Object>> meilpostListMessage) {
		Object milepost = this.getModel().getValue("milepost");
		DynamicObject dynamicObject = queryMilepost(milepost);
		if(dynamicObject!=null){
			setMilepostFieldValue(dynamicObject);
			meilpostListMessage = calcStageWidth(dynamicObject);
			setCellMapValue(meilpostListMessage);
			this.getPageCache().put("meilpost", SerializationUtils.serializeToBase64(meilpostListMessage));
		}
	}

	/**
	 * Drawable area of the canvas. The x range 30 to 1990 equals the stage start of 30 plus the
	 * 1960 width calcStageWidth shares among stages, and clampToCanvas enforces the same four
	 * numbers on new nodes.
	 */
	private Map<String, Object> getAstrictPosition() {
		Map<String, Object> astrictPosition = new HashMap<>(4);
		astrictPosition.put("startX", 30);
		astrictPosition.put("startY", 50);
		astrictPosition.put("endX",1990);
		astrictPosition.put("endY",900);
		return astrictPosition;
	}


	/**
	 * Sends the same "init" payload to both canvases so the editing graph and the schedule graph
	 * start from identical data; the time value makes each push differ from the previous one.
	 */
	private void setCusData(Map<String, Object> dataMap) {
		CustomControl control = this.getControl("process");
		CustomControl control1 = this.getControl("process1");
		Map<String,Object> map = new HashMap<String,Object>(8);
		map.put("isRunning", Boolean.FALSE);
		map.put("time", new Date());
		map.put("action", "init");
		map.put("data", dataMap);
		control.setData(map);
		control1.setData(map);
	}

	/**
	 * graphOption goes to the canvas as an empty map.
	 */
	private Map<String, Object> getBaseMessage() {
		Map<String, Object> graphOptionMap = new HashMap<>(8);

		return graphOptionMap;
	}

	/**
	 * 初始化里程碑阶段信息
	 */
	private Map<String, Object> getMilepostStageMessage(List<Map<String, Object>> meilpostListMessage) {
		Map<String, Object> cellMap = new HashMap<>(8);
		// A non-empty stage list becomes one full-height milepost cell per stage laid side by
		// side; otherwise a single zero-size cell with id "1" keeps the cells array non-empty.
		if(meilpostListMessage!=null&&meilpostListMessage.size()!=0){
			Object[] cell  = setCellMapValue(meilpostListMessage);
			cellMap.put("cells", cell);

		}else{
			Map<String,Object> positionMap = new HashMap<>(8);
			Object[] cell  = new Object[1];
			Map<String,Object> mileMap = new HashMap<>(8);
			positionMap.put("x", 0);
			positionMap.put("y", 0);
			mileMap.put("id", "1");
			mileMap.put("shape", "milepost");
			mileMap.put("height", 0);
			mileMap.put("width", 0);
			mileMap.put("label","1");
			mileMap.put("position", positionMap);
			cell[0] = mileMap;
			cellMap.put("cells", cell);
		}
		return cellMap;
	}

	/**
	 * Lays stages left to right from x=30, each as wide as its "length", and writes a "begin,end"
	 * string into every stage map. For lengths 980, 490 and 490 the strings are "30,1010",
	 * "1010,1500" and "1500,1990". The cell array returned is in list order, and the annotated
	 * list is cached as meilpost.
	 */
	private Object[] setCellMapValue(List<Map<String, Object>> meilpostListMessage) {
		int i = 0;
		Object[] cell  = new Object[meilpostListMessage.size()];
		BigDecimal lastLength = BigDecimal.ZERO;
		BigDecimal x = new BigDecimal("30");
		for(Map<String, Object> map:meilpostListMessage){
			Map<String,Object> positionMap = new HashMap<>(8);
			Map<String,Object> mileMap = new HashMap<>(8);
			BigDecimal length = (BigDecimal) map.get("length");
			if(i==0){
				lastLength=length;
				x= new BigDecimal("30");
			}else {
				// Here lastLength still holds the previous stage's length. It must be added before
				// lastLength is replaced by the current length.
				x = x.add(lastLength);
				lastLength =length;
			}
			// This "begin,end" string is the format getSageBeginOrEndPosition and getMilepostStage
			// split on the comma, so both numbers must stay plain decimals without exponent
			// notation.
			map.put("position",x.toPlainString()+","+x.add(lastLength).toPlainString());
			mileMap.put("id", map.get("id"));
			mileMap.put("shape", "milepost");
			// Stage cells span the full canvas height of 900, matching endY in getAstrictPosition.
			mileMap.put("height", 900);
			mileMap.put("width", length);
			positionMap.put("x", x);
			positionMap.put("y", 0);
			mileMap.put("label",map.get("stagename"));
			mileMap.put("position", positionMap);
			cell[i] = mileMap;
			i = i+1;
		}
		// The cache is overwritten with the annotated list, so any later reader sees the position
		// strings just added.
		this.getPageCache().put("meilpost", SerializationUtils.serializeToBase64(meilpostListMessage));
		return cell;
	}

	/**
	 * 清除画布
	 */
	private void clearCanvas() {
		CustomControl control1 = this.getControl("process1");
		CustomControl control = this.getControl("process");
		Map<String,Object> map = new HashMap<String,Object>(8);
		Map<String,Object> dataMap = new HashMap<>(8);
		dataMap.put("time", new Date());
		// "clearGraph" goes to both canvases with the milepost dropdown reset to its prompt text.
		map.put("action", "clearGraph");
		dataMap.put("isClear",Boolean.TRUE);
		dataMap.put("milepostOption",getMilepostOption());
		dataMap.put("defaultMilepost",ResManager.loadKDString("请选择里程碑","FlowDefineEditPlugin_0","mmc-phm-formplugin"));
		map.put("data", dataMap);
		control1.setData(map);
		dataMap.put("111",1);
		control.setData(map);
		// beforeBindData sees this flag and skips the next init push once, so the binding that
		// follows a delete does not redraw the deleted graph.
		this.getPageCache().put("clear","clearCanvas");
	}

	/**
	 * Turns the id-to-name map into value/label pairs for the milepost dropdown; the order follows
	 * HashMap iteration, not number or name.
	 */
	private List<Map<String, String>> getMilepostOption() {
		Map<String, String> milepostMap = this.queryAllMilepost();
		List<Map<String, String>> milepostList = new ArrayList<>(8);
		for(Map.Entry<String,String> mapEntry : milepostMap.entrySet()){
			Map<String, String> milepostMessage = new HashMap<>(8);
			milepostMessage.put("value",mapEntry.getKey());
			milepostMessage.put("label",mapEntry.getValue());
			milepostList.add(milepostMessage);
		}
		return milepostList;
	}


	/**
	 * 根据流程模板，获取表单中上前后置引用的输出
	 */
	private void getExistQuoteList() {
		// Cache shape: the key "select" holds front-condition references and "afterselect" holds
		// after-condition ones. Each maps a deliverables number to the list of values chosen in
		// that row's condition; values are appended to whatever the cache already holds.
		Map<String,Map<String,List<String>>> quoteCacheMap =  this.getQuoteCache();
		DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("flownodeentryentity");
		for(DynamicObject entryEntity:entryEntitys){
			DynamicObjectCollection dynamicObjectCollection = entryEntity.getDynamicObjectCollection("resourcesubentryentity");
			for(DynamicObject dynamicObject:dynamicObjectCollection){
				String frontCondition = dynamicObject.getString("frontcondition_tag");
				String afterCondition = dynamicObject.getString("aftercondition_tag");
				String deliverablesNumber = dynamicObject.getString("deliverablesnumber");
				if(frontCondition!=null&&!frontCondition.isEmpty()){
					List<String> frontList = (List<String>) SerializationUtils.deSerializeFromBase64(frontCondition);
					//更新上置or后置引用的缓存
					putValueToQuoteCacheMap("select",frontList,deliverablesNumber,quoteCacheMap);
				}
				if(afterCondition!=null&&!afterCondition.isEmpty()){
					List<String> afterList = (List<String>) SerializationUtils.deSerializeFromBase64(afterCondition);
					//更新上置or后置引用的缓存
					putValueToQuoteCacheMap("afterselect",afterList,deliverablesNumber,quoteCacheMap);
				}
			}
		}
		//更新上置or后置的缓存
		putQuoteListToCache(quoteCacheMap);
	}


	/**
	 * Each binding ends with no node selected and the node detail fields empty.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		clearSelectFlowNode();
	}

	/**
	 * 清空选中的FlowNode节点
	 */
	private void clearSelectFlowNode() {
		// The two JSON strings are empty page descriptors with zero rows, sent straight to the
		// client so the resource and sub-flow grids show nothing even though the model rows are
		// untouched.
		IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
		String resourceData = "{\"pagerows\":20,\"pr\":3,\"rowcount\":0,\"pagecount\":0,"
				+ "\"datacount\":0,\"phide\":true,\"dataindex\":{\"cprop\":13,\"role\":7,"
				+ "\"resource\":5,\"pid\":3,\"control\":6,\"controlconf\":8,\"l\":10,"
				+ "\"resourcetype\":4,\"s\":11,\"vi\":12,\"rk\":0,\"formula\":9,\"id\":2,"
				+ "\"seq\":1},\"pageindex\":1,\"isSplitPage\":false,\"rows\":[]}";
		String subFlowData = "{\"pagerows\":20,\"pr\":3,\"rowcount\":0,\"pagecount\":0,"
				+ "\"datacount\":0,\"phide\":true,\"dataindex\":{\"cprop\":9,\"s\":7,"
				+ "\"vi\":8,\"flownumber\":4,\"rk\":0,\"pid\":3,\"flowname\":5,\"id\":2,"
				+ "\"l\":6,\"seq\":1},\"pageindex\":1,\"isSplitPage\":false,\"rows\":[]}";
		clientViewProxy.setEntryProperty("resourcesubentryentity","data",
				SerializationUtils.fromJsonString(resourceData, Map.class));
		clientViewProxy.setEntryProperty("flowsubentryentity","data",
				SerializationUtils.fromJsonString(subFlowData, Map.class));
		// The header node fields are cleared inside beginInit/endInit so that flowNodeCycleChange,
		// updateNodeName and similar handlers do not run and write nulls back into a node row.
		this.getModel().beginInit();
		this.getModel().setValue("flownodecycle",null);
		this.getModel().setValue("nodenumber",null);
		this.getModel().setValue("begindates",null);
		this.getModel().setValue("enddates",null);
		this.getModel().setValue("flownodename",null);
		this.getModel().endInit();
		this.getView().updateView("flownodecycle");
		this.getView().updateView("nodenumber");
		this.getView().updateView("flownodename");
		this.getView().updateView("begindates");
		this.getView().updateView("enddates");
		// focusnode is cleared outside the init block; propertyChanged has no branch for it, so no
		// handler reacts.
		this.getModel().setValue("focusnode", null);
	}


	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (StringUtils.equals("controlconf", key)) {
			openControlconfForm();
		}else if(StringUtils.equals("showaftercondition",key)||StringUtils.equals("showfrontcondition",key)){
			openPage(key);
		}else if(StringUtils.equals("accountabilityscalshow",key)){
			openAccountabilityPage();
		}
	}



	
	/**
	 * The dialog receives the Base64 scale map kept in the accountability cache; its return data
	 * arrives in accountabilityCallBack through the "accountability" action id.
	 */
	private void openAccountabilityPage() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("phm_accountability");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.getCustomParams().put("accountability",this.getPageCache().get("accountability"));
		formShowParameter.setCloseCallBack(new CloseCallBack(this,"accountability"));
		this.getView().showForm(formShowParameter);
		
	}
	/**
	 * Does not open the condition dialog directly. It records which button and which node started
	 * the request and asks the canvas to save; saveProcess then finds openPageNodeId in the cache
	 * and opens the dialog with the current graph JSON. Nothing happens when no node row is
	 * selected.
	 */
	private void openPage(String key){
		EntryGrid entryGrid = this.getControl("flownodeentryentity");
		int[] selectRows = entryGrid.getSelectRows();
		if(selectRows==null||selectRows.length==0){
			return;
		}
		int selectRow = selectRows[0];
		DynamicObject entryRowEntity= this.getModel().getEntryRowEntity("flownodeentryentity",selectRow);
		String nodeId = entryRowEntity.getString("nodeid");
		this.getPageCache().put("openKey",key);
		this.getPageCache().put("openPageNodeId",nodeId);
		//保存流程模板信息
		actionSave();
	}

	/**
	 * 打开前置后置条件选择页面
	 */
	private void openSelectConditionPage(String openKey,String eventArgs){
		FormShowParameter showParameter = new FormShowParameter();
		Map<String,String> nodeIdAndName = new HashMap<>(8);
		//组装dcmessage
		Map<String, List<DynamicObject>> conditionNode = getConditionNode(eventArgs,openKey,nodeIdAndName);
		//获取前置条件和后置条件
		String selectCondition = getSelectCondition(openKey);
		showParameter.setFormId("phm_selectcondition");
		// dcmessage is the Base64 map from node id to that node's resource rows, the candidates
		// the dialog can pick as conditions.
		showParameter.getCustomParams().put("dcmessage",SerializationUtils.serializeToBase64(conditionNode));
		showParameter.getCustomParams().put("selectcondition",selectCondition);
		showParameter.getCustomParams().put("nodeIdAndName", SerializationUtils.serializeToBase64(nodeIdAndName));
		showParameter.setCloseCallBack(new CloseCallBack(this,"select"));
		// The callback id decides which tag conditionCloseCallBack writes: "select" for front
		// conditions, "afterselect" for after conditions.
		if(StringUtils.equals("showaftercondition",openKey)){
			showParameter.setCaption(ResManager.loadKDString("后置条件选择","FlowDefineEditPlugin_1","mmc-phm-formplugin"));
			showParameter.setCloseCallBack(new CloseCallBack(this,"afterselect"));
		}
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * Returns the stored Base64 condition tag of the selected resource row for the given button,
	 * or "" when no resource row is selected.
	 */
	private String getSelectCondition(String key) {
		EntryGrid entryGrid_resource = this.getControl("resourcesubentryentity");
		int[] selectRows = entryGrid_resource.getSelectRows();
		if(selectRows==null||selectRows.length==0){
			return "";
		}
		int selectRow_resource = selectRows[0];
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("resourcesubentryentity",selectRow_resource);
		//获取选中的条件
		String condition = "";
		if(StringUtils.equals("showaftercondition",key)){
		  condition = entryRowEntity.getString("aftercondition_tag");
		}else{
		  condition = entryRowEntity.getString("frontcondition_tag");
		}
		return condition;
	}

	/**
	 * 根据当前操作方式（前置按钮：openKey=showfrontcondition，后置按钮：openKey=showaftercondition）获取页面的条件及条件对应的节点
	 */
	private Map<String, List<DynamicObject>> getConditionNode(String eventArgs, String openKey,Map<String,String> nodeIdAndName) {
		Map<String, List<DynamicObject>> dynMessage  = new HashMap<>(8);
		EntryGrid entryGrid = this.getControl("flownodeentryentity");
		int[] selectRows = entryGrid.getSelectRows();
		if(selectRows==null||selectRows.length==0){
			return dynMessage;
		}
		// openPageNodeId was cached by openPage before the save round-trip, so it still names the
		// node chosen when the button was pressed.
		String openPageNodeId = this.getPageCache().get("openPageNodeId");
		//获取父节点id,子节点id的map集合
		Map<String, List<String>> parentRelations = FlowUtils.getParentRelations(eventArgs);
		Map<String, List<String>> childRelations = FlowUtils.getChildRelations(eventArgs);
		List<String> nodeList = new ArrayList<>();
		//后置条件取openPageNodeId的子节点，前置条件取其父节点
		if(StringUtils.equals("showaftercondition",openKey)){
			getBeforeOrAfterNode(childRelations,openPageNodeId,nodeList);
		}else{
			getBeforeOrAfterNode(parentRelations,openPageNodeId,nodeList);
		}
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("flownodeentryentity");
		for(DynamicObject dynamicObject:entryEntity){
			String nodeId = dynamicObject.getString("nodeid");
			String nodeName =dynamicObject.getString("nodename");
			if(nodeList.contains(nodeId)){
				DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("resourcesubentryentity");
				for(DynamicObject dynamicObject_resource:dynamicObjectCollection){
					List<DynamicObject> dynamicObjectList;
					if(dynMessage.containsKey(nodeId)){
						dynamicObjectList = dynMessage.get(nodeId);
					}else{
						dynamicObjectList  = new ArrayList<>();
					}
					// nodeIdAndName only gains nodes that have at least one resource row, so it
					// lists exactly the keys of dynMessage.
					nodeIdAndName.put(nodeId,nodeName);
					dynamicObjectList.add(dynamicObject_resource);
					dynMessage.put(nodeId,dynamicObjectList);
				}
			}
		}
		return dynMessage;
	}





    /**
     * Depth-first walk that appends every node reachable from openPageNodeId through the given
     * relation map. For relations {A:[B,C], B:[D]} starting at A the list becomes [B, D, C]; a
     * node reachable along two paths is appended twice.
     */
    private void getBeforeOrAfterNode(Map<String, List<String>> Relations, String openPageNodeId, List<String> nodeList) {
        if (Relations.size() != 0) {
            List<String> list = Relations.get(openPageNodeId);
            if (list != null) {
                for (String nodeId : list) {
                    nodeList.add(nodeId);
                    getBeforeOrAfterNode(Relations, nodeId, nodeList);
                }
            }
        }
    }

    /**
     * Opens the control-condition dialog for the selected resource row only after both a resource
     * type and at least one responsible person are set; with no row selected the click does
     * nothing.
     */
    private void openControlconfForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("phm_controlconf");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        EntryGrid resourecEntry = this.getControl("resourcesubentryentity");
        int[] selectIndexs = resourecEntry.getSelectRows();
        if (selectIndexs != null && selectIndexs.length != 0) {
            int selectIndex = selectIndexs[0];
            String resourceType = (String) this.getModel().getValue("resourcetype", selectIndex);
            if (resourceType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择类型。", "FlowDefineEditPlugin_2", "mmc-phm-formplugin"));
                return;
            }
            DynamicObjectCollection roles = (DynamicObjectCollection) this.getModel().getValue("depersonliable", selectIndex);
            if (roles == null || roles.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择责任人。", "FlowDefineEditPlugin_3", "mmc-phm-formplugin"));
                return;
            }
            String formula = (String) this.getModel().getValue("formula", selectIndex);
            formShowParameter.setCustomParam("formula", formula);
            formShowParameter.setCustomParam("entityName", resourceType);
            // roleSize is the number of entries in depersonliable, the responsible persons of the
            // row.
            formShowParameter.setCustomParam("roleSize", roles.size());
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "formula"));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Routes closed dialogs by action id: "formula" from the control dialog,
     * "select"/"afterselect" from the condition dialog and "accountability" from the scale dialog;
     * any other id is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if (StringUtils.equals(key, "formula")) {
            this.formulaCloseCallBack(closedCallBackEvent);
        } else if (!StringUtils.equals(key, "select") && !StringUtils.equals(key, "afterselect")) {
            if (StringUtils.equals(key, "accountability")) {
                this.accountabilityCallBack(closedCallBackEvent);
            }
        } else {
            this.conditionCloseCallBack(closedCallBackEvent, key);
        }
    }

    /**
     * The dialog returns a map whose keys match the ones setAccountability writes, with BigDecimal
     * percentages and Boolean period flags; closing without data changes nothing.
     */
    private void accountabilityCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, Object> scale = (Map) returnData;
        this.setAccountability((BigDecimal) scale.get("funtion"), (BigDecimal) scale.get("flow"), (BigDecimal) scale.get("user"), (Boolean) scale.get("mon"), (Boolean) scale.get("qua"), (Boolean) scale.get("year"));
    }

    /**
     * Stores the conditions picked in the dialog on the selected resource row: the value list as a
     * Base64 tag and a comma-joined display text, then adds the values to the quote cache.
     */
    private void conditionCloseCallBack(ClosedCallBackEvent closedCallBackEvent, String key) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, Map<String, List<String>>> quoteCache = this.getQuoteCache();
        List<String> list = new ArrayList<>(8);
        List<ValueTextItem> valueTextItems = (List) returnData;
        StringBuilder sb = new StringBuilder();

        for (ValueTextItem valueTextItem : valueTextItems) {
            String value = valueTextItem.getValue();
            sb.append(value).append(",");
            list.add(value);
        }

        String substring = "";
        // Drops the trailing comma: values "a" and "b" give "a,b,", trimmed to "a,b". A single
        // empty value gives "," of length 1, so the display stays "".
        if (sb.length() > 1) {
            substring = sb.substring(0, sb.length() - 1);
        }

        EntryGrid entryGrid = this.getControl("resourcesubentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length != 0) {
            int selectRow = selectRows[0];
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("resourcesubentryentity", selectRow);
            String deliverablesNumber = entryRowEntity.getString("deliverablesnumber");
            if (StringUtils.equals(key, "select")) {
                // The values are set on the row entity, not through the model, so propertyChanged
                // does not fire for the display field and conditionChange does not null the tag
                // written on this line.
                entryRowEntity.set("frontcondition_tag", SerializationUtils.serializeToBase64(list));
                entryRowEntity.set("showfrontcondition", substring);
                this.getView().updateView("showfrontcondition", selectRows[0]);
            } else {
                entryRowEntity.set("aftercondition_tag", SerializationUtils.serializeToBase64(list));
                entryRowEntity.set("showaftercondition", substring);
                this.getView().updateView("showaftercondition", selectRows[0]);
            }

            // References are appended to the deliverable's list, so choosing conditions again for
            // the same row adds to the earlier values.
            this.putValueToQuoteCacheMap(key, list, deliverablesNumber, quoteCache);
            this.putQuoteListToCache(quoteCache);
        }
    }

    /**
     * Merges list into quoteCache[key][deliverablesNumber], creating the inner map and list when
     * missing; the map is changed in place and must still be written back with
     * putQuoteListToCache.
     */
    private void putValueToQuoteCacheMap(String key, List<String> list, String deliverablesNumber, Map<String, Map<String, List<String>>> quoteCache) {
        Map<String, List<String>> numberAndQuote = quoteCache.get(key);
        if (numberAndQuote == null) {
            numberAndQuote = new HashMap<>(8);
        }

        List<String> quote = numberAndQuote.get(deliverablesNumber);
        if (quote == null) {
            quote = new ArrayList<>(8);
        }

        quote.addAll(list);
        numberAndQuote.put(deliverablesNumber, quote);
        quoteCache.put(key, numberAndQuote);
    }

    private void putQuoteListToCache(Map<String, Map<String, List<String>>> quoteCache) {
        this.getView().getPageCache().put("quoteCondition", SerializationUtils.serializeToBase64(quoteCache));
    }

    /**
     * Returns a fresh empty map when no quote cache exists yet, so callers can merge into it.
     */
    private Map<String, Map<String, List<String>>> getQuoteCache() {
        Map<String, Map<String, List<String>>> quoteConditions = new HashMap<>(8);
        String quoteCondition = this.getPageCache().get("quoteCondition");
        if (quoteCondition != null) {
            quoteConditions = (Map) SerializationUtils.deSerializeFromBase64(quoteCondition);
        }

        return quoteConditions;
    }

    /**
     * The values are written through setValue, so controlConfChange and controlChange run; with a
     * non-empty controlconf and control set to true both leave the row as it is.
     */
    private void formulaCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, String> returnData = (Map) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        EntryGrid resourecEntry = this.getControl("resourcesubentryentity");
        int[] selectIndexs = resourecEntry.getSelectRows();
        if (selectIndexs != null && selectIndexs.length != 0) {
            int selectIndex = selectIndexs[0];
            this.getModel().setValue("controlconf", returnData.get("controlconf"), selectIndex);
            this.getModel().setValue("formula", returnData.get("formula"), selectIndex);
            this.getModel().setValue("control", Boolean.TRUE, selectIndex);
        }
    }

    /**
     * Execution-flow rows only toggle the delete button. A node row copies its values into the
     * header edit fields, and a click that hits no row (row -1) clears those fields.
     */
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
        if ("excutesubentryentity".equals(entryKey)) {
            this.setExflowdeleteButtonVisable(row);
        } else if (row != -1) {
            String nodename = (String) this.getModel().getValue("nodename", row);
            Object nodecycle = this.getModel().getValue("nodecycle", row);
            Object nodecomplete = this.getModel().getValue("nodecomplete", row);
            Object nodedataisolation = this.getModel().getValue("nodedataisolation", row);
            Object begindate = this.getModel().getValue("begindate", row);
            Object enddate = this.getModel().getValue("enddate", row);
            Object personliables = this.getModel().getValue("personliable", row);
            Object liableorgs = this.getModel().getValue("liableorg", row);
            // The copy runs inside beginInit/endInit so the header handlers such as
            // flowNodeCycleChange and nodeFiledChange do not fire and write the same values back
            // into the row.
            this.getModel().beginInit();
            this.getModel().setValue("begindates", begindate);
            this.getModel().setValue("enddates", enddate);
            this.getModel().setValue("personliables", personliables);
            this.getModel().setValue("liableorgs", liableorgs);
            this.getModel().setValue("flownodecycle", nodecycle);
            this.getModel().setValue("flownodename", nodename);
            this.getModel().setValue("complete", nodecomplete);
            this.getModel().setValue("dataisolation", nodedataisolation);
            this.getModel().endInit();
            this.getView().updateView("flownodecycle");
            this.getView().updateView("flownodename");
            this.getView().updateView("complete");
            this.getView().updateView("begindates");
            this.getView().updateView("enddates");
            this.getView().updateView("personliables");
            this.getView().updateView("liableorgs");
            this.getView().updateView("dataisolation");
        } else {
            this.clearSelectFlowNode();
        }

    }

    /**
     * Disables the delete button when the row's flow model belongs to one of the two bills in
     * addFlowModel, so those preset rows cannot be removed from the grid; every other row enables
     * it.
     */
    private void setExflowdeleteButtonVisable(int row) {
        if (row == -1) {
            return;
        }
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("excutesubentryentity", row);
        DynamicObject dynamicObject = entryRowEntity.getDynamicObject("exflownumber");
        List<String> initFlowModel = this.addFlowModel();
        if (dynamicObject != null && initFlowModel.contains(dynamicObject.getString("entrabill"))) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"exflowdelete"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"exflowdelete"});
        }

    }

    /**
     * Dispatches field changes. Header node fields are copied into the selected node row, resource
     * row fields get their own checks, and milepost changes rebuild the canvas.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String key = property.getName();
        if (StringUtils.equals("flownodecycle", key)) {
            this.flowNodeCycleChange(e);
        } else if (StringUtils.equals("control", key)) {
            this.controlChange(e);
        } else if (StringUtils.equals("controlconf", key)) {
            this.controlConfChange(e);
        } else if (StringUtils.equals("flownodename", key)) {
            this.updateNodeName(e);
        } else if (StringUtils.equals("resource", key)) {
            this.resourceChange(e);
        } else if (StringUtils.equals("complete", key)) {
            this.nodeCompleteChange(e);
        } else if (StringUtils.equals("dealtype", key)) {
            this.dealTypeChange(e);
        } else if (StringUtils.equals("dataisolation", key)) {
            this.nodeDataisolationChange(e);
        } else if (StringUtils.equals("milepost", key)) {
            this.milepostChange(e);
        } else if (StringUtils.equals("personliables", key)) {
            this.nodeFiledChange(e, "personliable", "personliables");
        } else if (StringUtils.equals("liableorgs", key)) {
            this.nodeFiledChange(e, "liableorg", "liableorgs");
        } else if (!StringUtils.equals("showfrontcondition", key) && !StringUtils.equals("showaftercondition", key)) {
            if (!StringUtils.equals("warningcycle", key) && !StringUtils.equals("seriousoverduecycle", key)) {
                if (!StringUtils.equals("laneorgs", key) && !StringUtils.equals("laneprojects", key) && !StringUtils.equals("laneusers", key) && !StringUtils.equals("laneroles", key) && !StringUtils.equals("laneremakes", key) && !StringUtils.equals("lanenames", key) && !StringUtils.equals("laneorglevels", key)) {
                    if (StringUtils.equals("role", key)) {
                        this.roleFiledChange(e);
                    } else if (StringUtils.equals("depersonliable", key)) {
                        this.personliableFiledChange(e);
                    } else if (StringUtils.equals("accountability", key)) {
                        this.changeAccounttabilty(e);
                    } else if (StringUtils.equals("accountabilityscalshow", key)) {
                        this.setOldValue(e);
                    }
                } else {
                    this.setLaneEntryentityValue(e, key);
                }
            } else {
                this.judgeDate(e, key);
            }
        } else {
            this.conditionChange(key);
        }

    }

    /**
     * Blocks emptying the display field: a null or blank new value is replaced by the old one
     * inside init, so this handler is not entered a second time.
     */
    private void setOldValue(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        if (newValue == null || newValue.toString().isEmpty()) {
            this.getModel().beginInit();
            this.getModel().setValue("accountabilityscalshow", oldValue);
            this.getModel().endInit();
        }

    }

    /**
     * Preset splits by option: "0" gives 100/0, "1" gives 0/100 and "2" gives 50/50 for the first
     * two ratios, with the member ratio 20 and all period flags off in each case; any other value
     * leaves the split untouched.
     */
    private void changeAccounttabilty(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        if (newValue != null) {
            String value = newValue.toString();
            if ("0".equals(value)) {
                this.setAccountability(new BigDecimal(100), BigDecimal.ZERO, new BigDecimal(20), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
            } else if ("1".equals(value)) {
                this.setAccountability(BigDecimal.ZERO, new BigDecimal(100), new BigDecimal(20), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
            } else if ("2".equals(value)) {
                this.setAccountability(new BigDecimal(50), new BigDecimal(50), new BigDecimal(20), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
            }
        }

    }

    /**
     * WAIT is accepted only while some resource row has the MANUAL deal type; otherwise the row's
     * old value is restored and a tip explains the rule.
     */
    private void dealTypeChange(PropertyChangedArgs e) {
        Object newData = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (DealTypeEnum.WAIT.getName().equals(newData)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("resourcesubentryentity");
            // The row just changed already holds WAIT, so it never counts toward the MANUAL rows.
            long count = entryEntity.stream().filter((x) -> {
                return DealTypeEnum.MANUAL.getName().equals(x.getString("dealtype"));
            }).count();
            if (count == 0L) {
                // The "wait" page-cache flag is held only while the old value is restored: should
                // that restore re-enter this method, the re-entry restores without a second tip.
                if (this.getPageCache().get("wait") == null) {
                    this.getPageCache().put("wait", "wait");
                    // Restoring through setValue without beginInit fires propertyChanged again;
                    // the page-cache flag above keeps that re-entry from showing the tip a second
                    // time, and is cleared once the restore is done.
                    this.getModel().setValue("dealtype", oldValue, rowIndex);
                    this.getPageCache().remove("wait");
                    this.getView().updateView("resourcesubentryentity", rowIndex, 3);
                    this.getView().showTipNotification(ResManager.loadKDString("有为手工的处理方式时才可选择等待。", "FlowDefineEditPlugin_4", "mmc-phm-formplugin"));
                } else {
                    this.getPageCache().put("wait", null);
                    this.getModel().setValue("dealtype", oldValue, rowIndex);
                    this.getView().updateView("resourcesubentryentity", rowIndex, 3);
                }

            }
        }
    }

    /**
     * Mirrors the header data-isolation field into the selected node row, inside init so no
     * further change handler runs; without a selected node row the header value stays unmatched.
     */
    private void nodeDataisolationChange(PropertyChangedArgs e) {
        Object newData = e.getChangeSet()[0].getNewValue();
        EntryGrid entryGrid = this.getControl("flownodeentryentity");
        int[] selectIndexs = entryGrid.getSelectRows();
        if (selectIndexs != null && selectIndexs.length != 0) {
            int select = selectIndexs[0];
            this.getModel().beginInit();
            this.getModel().setValue("nodedataisolation", newData, select);
            this.getModel().endInit();
            this.getView().updateView("nodedataisolation", select);
        }
    }

    /**
     * Mirrors the header completion field into the selected node row the same way
     * nodeDataisolationChange does.
     */
    private void nodeCompleteChange(PropertyChangedArgs e) {
        Object newData = e.getChangeSet()[0].getNewValue();
        EntryGrid entryGrid = this.getControl("flownodeentryentity");
        int[] selectIndexs = entryGrid.getSelectRows();
        if (selectIndexs != null && selectIndexs.length != 0) {
            int select = selectIndexs[0];
            this.getModel().beginInit();
            this.getModel().setValue("nodecomplete", newData, select);
            this.getModel().endInit();
            this.getView().updateView("nodecomplete", select);
        }
    }

    /**
     * Clears the role of the selected resource row when its resource changes; the clear runs
     * inside init, so roleFiledChange does not add any users to depersonliable.
     */
    private void resourceChange(PropertyChangedArgs e) {
        EntryGrid entryGrid = this.getControl("resourcesubentryentity");
        int[] selectIndexs = entryGrid.getSelectRows();
        if (selectIndexs != null && selectIndexs.length != 0) {
            int selectIndex = selectIndexs[0];
            IDataModel model = this.getModel();
            model.beginInit();
            model.setValue("role", null, selectIndex);
            model.endInit();
            this.getView().updateView("role", selectIndex);
        }
    }

    /**
     * Copies the edited name into the selected node row and pushes an updateOneNode action so the
     * canvas label changes too. Without a selected row the header name is cleared again.
     */
    protected void updateNodeName(PropertyChangedArgs e) {
        String newData = (String) e.getChangeSet()[0].getNewValue();
        EntryGrid entryGrid = this.getControl("flownodeentryentity");
        int[] selectIndexs = entryGrid.getSelectRows();
        if (selectIndexs != null && selectIndexs.length != 0) {
            int selectIndex = selectIndexs[0];
            this.getModel().beginInit();
            this.getModel().setValue("nodename", newData, selectIndex);
            this.getModel().endInit();
            this.getView().updateView("nodename", selectIndex);
            CustomControl control = (CustomControl) this.getView().getControl("process");
            // Read without a row index, so the model's current row of the node entry supplies the
            // id sent to the canvas.
            String upSelectid = (String) this.getModel().getValue("nodeid");
            Map<String, Object> paramsMap = new HashMap<>(2);
            paramsMap.put("action", "updateOneNode");
            Map<String, Object> data = new HashMap<>(2);
            data.put("id", upSelectid);
            data.put("name", newData);
            paramsMap.put("data", data);
            control.setData(paramsMap);
        } else {
            this.getModel().beginInit();
            this.getModel().setValue("flownodename", null);
            this.getModel().endInit();
            this.getView().updateView("flownodename");
        }
    }

    /**
     * Refuses to empty the control condition of the selected resource row: a blank value is
     * replaced by the previous text inside init.
     */
    private void controlConfChange(PropertyChangedArgs e) {
        String newData = (String) e.getChangeSet()[0].getNewValue();
        String oldValue = (String) e.getChangeSet()[0].getOldValue();
        EntryGrid entryGrid = this.getControl("resourcesubentryentity");
        int[] selectIndexs = entryGrid.getSelectRows();
        if (selectIndexs != null && selectIndexs.length != 0) {
            int selectIndex = selectIndexs[0];
            if (StringUtils.isEmpty(newData)) {
                this.getModel().beginInit();
                this.getModel().setValue("controlconf", oldValue, selectIndex);
                this.getModel().endInit();
                this.getView().updateView("controlconf", selectIndex);
            }
        }
    }

    /**
     * Unticking control clears the row's condition text and formula together, so a row without
     * control never keeps a stale formula.
     */
    private void controlChange(PropertyChangedArgs e) {
        Boolean newData = (Boolean) e.getChangeSet()[0].getNewValue();
        EntryGrid entryGrid = this.getControl("resourcesubentryentity");
        int[] selectIndexs = entryGrid.getSelectRows();
        if (selectIndexs != null && selectIndexs.length != 0) {
            int selectIndex = selectIndexs[0];
            if (!newData) {
                this.getModel().beginInit();
                this.getModel().setValue("controlconf", null, selectIndex);
                this.getModel().setValue("formula", null, selectIndex);
                this.getModel().endInit();
                this.getView().updateView("controlconf", selectIndex);
                this.getView().updateView("formula", selectIndex);
            }
        }
    }

    /**
     * Validates a new node cycle typed into the header field for the selected node row and
     * restores the old value when the stage rules reject it. Without a selected row the header
     * value is cleared.
     */
    private void flowNodeCycleChange(PropertyChangedArgs e) {
        Object newData = e.getChangeSet()[0].getNewValue();
        Object oldData = e.getChangeSet()[0].getOldValue();
        EntryGrid entryGrid = this.getControl("flownodeentryentity");
        int[] selectIndexs = entryGrid.getSelectRows();
        if (selectIndexs != null && selectIndexs.length != 0) {
            int select = selectIndexs[0];
            // Cache format "row,old,new": row 2 changed from 5 to 8 days gives "2,5,8".
            // checkNodeRule prefixes the node id, giving "n7,2,5,8", which
            // checkRelationNodeCycleAndSetFieldValue splits after the save round-trip.
            this.getPageCache().put("nodecycle", select + "," + oldData + "," + newData);
            if (!this.checkNodeRule(newData, select)) {
                this.setNodeCycleAndEntryCycleValue(oldData.toString(), select);
            }

        } else {
            this.getModel().beginInit();
            this.getModel().setValue("flownodecycle", null);
            this.getModel().endInit();
            this.getView().updateView("flownodecycle");
        }
    }


    /**
     * Puts the previous cycle back into the header field and the node row. The "three" flag, set
     * by checkCycle when the node spans two or more stages, and a zero old cycle both send the
     * header restore through the data entity's init block, where the flag is also cleared.
     */
    private void setNodeCycleAndEntryCycleValue(String old_cycles, int select){
        BigDecimal old_cycle = new BigDecimal(old_cycles);

        String cycleCheckFailed = this.getPageCache().get("three");// 周期校验未通过时的标记
        // A non-zero old cycle without the flag is restored through a plain setValue, which raises
        // propertyChanged again, so flowNodeCycleChange re-checks the old value.
        if (old_cycle.compareTo(BigDecimal.ZERO)!=0 && cycleCheckFailed == null) {
            // 单据界面设置的值变化
            this.getModel().setValue("flownodecycle", old_cycle);
        } else {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            dataEntity.beginInit();
            this.getModel().setValue("flownodecycle", old_cycle);
            this.getPageCache().remove("three");
            dataEntity.endInit();
        }

        // The row value is written inside init because propertyChanged has no branch for nodecycle
        // and only the grid needs refreshing.
        this.getModel().beginInit();
        this.getModel().setValue("nodecycle", old_cycle, select);
        this.getModel().endInit();
        this.getView().updateView("nodecycle", select);
        this.getView().updateView("flownodecycle");
    }

    /**
     * Checks a cycle for the node in row select against the stages its current canvas box spans.
     * When it passes, the change is either deferred to the save round-trip, which also checks
     * related nodes, or applied at once by moving the node on the canvas and in the caches.
     * Returns false when the stage check fails.
     */
    private boolean checkNodeRule(Object newData,int select) {
        // Only the tip is used here: when no milepost is selected the user sees it, and the checks
        // below still run on the cached stages.
        checkMilepost();
        BigDecimal cycle = new BigDecimal(newData.toString());
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("flownodeentryentity", select);
        String nodeId = entryRowEntity.getString("nodeid");//获取NodeId
        //获取当前节点周期范围
        Map<String, Object> cycleRanges = getCycleRanges(nodeId, cycle);
        //校验周期合法
        boolean ckeck = checkCycle(cycleRanges,cycle,nodeId);
        if (!ckeck) {
            return false;
        }
        //记录节点周和开始位置
        if(this.getPageCache().get("nodecycle") != null){
            String nodecycle = this.getPageCache().get("nodecycle");
            this.getPageCache().put("cycleRanges", SerializationUtils.serializeToBase64(cycleRanges));
            // The key becomes "nodeId,row,old,new" and cycleRanges is parked in the cache so
            // saveProcess can apply exactly the geometry checked here.
            this.getPageCache().put("nodecycle", nodeId+","+nodecycle);
            //保存节点周期
            actionSave();
        }else {
            putModelMessageToCache(nodeId, cycleRanges);//将节点信息存入缓存
            Map<String, BigDecimal> position = (Map<String, BigDecimal>) cycleRanges.get("position");
            //更新页面节点的位置
            updateOneNodePosition(nodeId,position);
            //更新缓存
            updateNodeCache(nodeId,position);
        }
        return true;
    }

    /**
     * Writes the recomputed x, y, width and height into the node's cached cell so later overlap
     * and span checks see the new box. The node must already be in nodeInfo, since its size and
     * position maps are changed in place.
     */
    private void updateNodeCache(String nodeId, Map<String, BigDecimal> positions) {
        //获取节点模型节点的信息
        Map<String, Object> nodeInfoToCache = getNodeInfoToCache();
        Map<String, Object> nodeMessage = (Map<String, Object>) nodeInfoToCache.get(nodeId);
        Map<String, Object> size = (Map<String, Object>) nodeMessage.get("size");
        Map<String, Object> position = (Map<String, Object>) nodeMessage.get("position");
        //更新节点大小、位置
        position.put("x",positions.get("beginPostion"));
        position.put("y",positions.get("y"));
        size.put("width",positions.get("width"));
        size.put("height",positions.get("height"));
        this.getPageCache().put("nodeInfo", SerializationUtils.serializeToBase64(nodeInfoToCache));
    }

    /**
     * Parses a stage's "begin,end" position string, as written by setCellMapValue, and returns the
     * begin number for "begin" and the end number for any other sign.
     */
    private BigDecimal getSageBeginOrEndPosition(Map<String, Object> milepostMap_lastsec,String sign) {
        Object positions = milepostMap_lastsec.get("position");
        String[] split = positions.toString().split(",");
        BigDecimal position;
        if("begin".equals(sign)) {
            position = new BigDecimal(split[0]);
        }else {
            position = new BigDecimal(split[1]);
        }
        return  position;
    }

    /**
     * Shows a tip when the form has no milepost or the milepost cannot be loaded.
     */
    private boolean checkMilepost() {
        Object value = this.getModel().getValue("milepost");
        DynamicObject dynamicObject = queryMilepost(value);
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("里程碑为空，请先选择。",
                "FlowDefineEditPlugin_5", "mmc-phm-formplugin", new Object[0]));
            return false;
        }
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        if (dynamicObjectCollection.size() == 0) {
            return false;
        }
        return false;
    }


    /**
     * Rounds a millisecond timestamp down to whole seconds by formatting it with a seconds pattern
     * and parsing it back, both in the default time zone; for example 10:00:00.750 comes back as
     * 10:00:00.000. A parse failure is rethrown as KDBizException.
     */
    private Date longTimeToDate(long time){//将long时间转化为date时间
        Date parse = null;
        try {
            SimpleDateFormat df =new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");//设置日期格式
            Date db = new Date(time);//设置Date类型日期
            String s = df.format(db);//将Date类型字符串日期转换为String类型
            parse = df.parse(s);
        } catch (Exception e) {
            throw new KDBizException("longTimeToDate :"+e.getMessage());
        }
        return parse;
    }

    //根据阶段编号获取里程碑阶段信息
    public Map<String,Object> getMilepostMap(int seq,List<Map<String,Object>> milepostList){
        for(Map<String, Object> map:milepostList){
            if( ((int) map.get("seq")) == seq)
                return map;
        }
        return null;
    }

    /**
     * Rejects a cycle longer than the total days of the spanned stages, or, for spans of more than
     * two stages, one not longer than the interior stages' days. With stages of 10, 20 and 15
     * days, total is 45 and min is 20, so 20 and 46 fail while 21 to 45 pass.
     */
    private boolean checkCycle(Map<String, Object> cycleRanges,BigDecimal cycle,String nodeId) {
        BigDecimal total = (BigDecimal) cycleRanges.get("total");
        List<Integer> middleFullStage = (List<Integer>) cycleRanges.get("middleFullStage");
        BigDecimal min = (BigDecimal) cycleRanges.get("min");
        // The "three" flag is set here only for spans of at least two stages, and always in the
        // min branch below; setNodeCycleAndEntryCycleValue reads it to restore the old cycle
        // inside init.
        if (total.compareTo(cycle) < 0) {
            if (middleFullStage.size() >= 2) {
                this.getPageCache().put("three", "1");
            }
            this.getView().showTipNotification(ResManager.loadKDString("当前周期大于节点所在的阶段的总时间。",
                "FlowDefineEditPlugin_6", "mmc-phm-formplugin", new Object[0]));
            return false;
        }else if (middleFullStage.size() > 2 && min.compareTo(cycle) >= 0) {
            this.getPageCache().put("three", "1");
            this.getView().showTipNotification(ResManager.loadKDString("当前周期小于节点所在的阶段的最短时间。",
                "FlowDefineEditPlugin_7", "mmc-phm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Recomputes a node's box for a new cycle. It reads the node's cached x and width, finds the
     * stages that box touches, positions the node so that the cycle's days map onto those stages,
     * and adds the span's total and minimum day counts. The node must already be in the nodeInfo
     * cache and the stage list in meilpost.
     */
    private Map<String, Object> getCycleRanges(String nodeId, BigDecimal cycle) {
        //调模型缓存取信息
        Map<String, Object> nodeInfos = getNodeInfoToCache();
        List<Map<String, Object>> milepostList = getMilepostListToCache();
        //根据节点ID找节点信息
        Map<String, Object> nodeInfo = (Map<String, Object>)nodeInfos.get(nodeId);
        //获取当前节点的范围
        Map<String, Object> position = (Map) nodeInfo.get("position");
        BigDecimal x = new BigDecimal(position.get("x").toString());
        BigDecimal y = new BigDecimal(position.get("y").toString());
        Map<String, Object> size = (Map<String, Object>) nodeInfo.get("size");
        BigDecimal width = new BigDecimal(size.get("width").toString());
        BigDecimal height = new BigDecimal(size.get("height").toString());
        BigDecimal endx = x.add(width);
        //获取里程碑阶段信息
        List<Integer> middleFullStage = calcMiddleFullStage(milepostList,x,endx,nodeId);
        Map<String, BigDecimal> nodePosttion = getNodePosttion(middleFullStage, endx, x, cycle, milepostList);
        nodePosttion.put("y",y);
        nodePosttion.put("height",height);
        Map<String,Object> message = calcCycleRnage(middleFullStage,milepostList);
        nodePosttion.put("min",(BigDecimal) message.get("min"));
        message.put("position",nodePosttion);
        return message;
    };

    /**
     * Returns the Base64-decoded nodeInfo map, keyed by cell id, or a fresh empty map when nothing
     * has been cached.
     */
    private Map<String, Object> getNodeInfoToCache() {
       Map<String, Object> nodeInfos;
        //调模型缓存取信息
        String nodeInfo_cache = this.getPageCache().get("nodeInfo");
        if (nodeInfo_cache != null) {
            nodeInfos = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(nodeInfo_cache);
        }else {
            nodeInfos = new HashMap<>(8);
        }
        return nodeInfos;
    }

    /**
     * Maps the box from x to endx to the inclusive range of stage seqs it touches and records that
     * range for the node in the middleFullStage cache; a box whose begin or end lies outside every
     * stage yields an empty list.
     */
    private List<Integer> calcMiddleFullStage(List<Map<String, Object>> milepostList,BigDecimal x,BigDecimal endx,String nodeId) {
        //获取位置对应的里程碑阶段
        String  beginmilepostStage = getMilepostStage(milepostList,x,endx,"begin");
        String  endmilepostStage = getMilepostStage(milepostList,x,endx,"end");
        //第一个与最后一个阶段
        List<Integer> middleFullStage = getMiddleFullStage(beginmilepostStage, endmilepostStage);
        //存储里程碑阶段信息
        putMiddleFullStageToCache(middleFullStage, nodeId);
        return middleFullStage;
    }

    /**
     * Turns a cycle in days into a new horizontal extent inside the spanned stages. Each stage
     * converts days to pixels with its own pixels-per-day from getLengthDay. Overflow past the
     * last stage's end is shifted left, and overflow before the first stage's begin is shifted
     * right. An empty span leaves begin and end at 0.
     */
    private Map<String, BigDecimal> getNodePosttion(List<Integer> middleFullStage, BigDecimal endx, BigDecimal x,
                                                    BigDecimal cycle, List<Map<String, Object>> milepostList) {
        //获取节点占整段的百分比
        BigDecimal endPostion = BigDecimal.ZERO;//结束位置
        BigDecimal beginPostion = BigDecimal.ZERO;//开始位置
        BigDecimal width = BigDecimal.ZERO;
        BigDecimal ratio_lastStage;//节点占结束阶段的百分比
        Map<String, BigDecimal> position = new HashMap<>();
        // Multi-stage case: the cycle is split between first and last stage in the proportion of
        // the node's current width lying in each. Stages A "30,530" (10 days, 50 px/day) and B
        // "530,1030" (20 days, 25 px/day) with x=430 and width 200 give 0.5 and 0.5. A cycle of 8
        // then puts 4 days (200 px) left of 530 and 4 days (100 px) right of it, so begin is 330,
        // end 630 and width 300.
        if (middleFullStage.size() > 1) {
            Integer first = middleFullStage.get(0);
            Integer last = middleFullStage.get(middleFullStage.size() - 1);
            Map<String, Object> milepostMap_first = getMilepostMap(first, milepostList);
            Map<String, Object> milepostMap_last = getMilepostMap(last, milepostList);
            BigDecimal end_first = getSageBeginOrEndPosition(milepostMap_first, "end");
            BigDecimal begin_first = getSageBeginOrEndPosition(milepostMap_first, "begin");
            BigDecimal begin_last = getSageBeginOrEndPosition(milepostMap_last, "begin");
            BigDecimal end_last = getSageBeginOrEndPosition(milepostMap_last, "end");
            BigDecimal width_node = endx.subtract(x);//当前节点的长度
            BigDecimal multiply_firstStage = end_first.subtract(x);
            BigDecimal multiply_lastStage = endx.subtract(begin_last);
            // Ratios keep 4 decimals and round down, so the first and last shares can add up to
            // slightly less than 1; interior stages receive no share.
            ratio_lastStage = multiply_lastStage.divide(width_node,4, RoundingMode.DOWN);//节点占结束阶段的百分比
            BigDecimal ratio_firstStage = multiply_firstStage.divide(width_node,4, RoundingMode.DOWN);//节点占开始阶段的百分比
            BigDecimal first_day = ratio_firstStage.multiply(cycle);//节点占阶段时间
            BigDecimal last_day = ratio_lastStage.multiply(cycle);//节点占阶段时间
            BigDecimal lengthDay_first = getLengthDay(milepostMap_first);//每天阶段占的长度
            BigDecimal lengthDay_last = getLengthDay(milepostMap_last);//每天阶段占的长度
            BigDecimal length_firstStage = first_day.multiply(lengthDay_first);//第一个所占长度
            BigDecimal length_lastStage = last_day.multiply(lengthDay_last);//最后一个阶段所占长度
            BigDecimal surplus = BigDecimal.ZERO;
            endPostion = begin_last.add(length_lastStage.add(surplus));
            if (endPostion.compareTo(end_last) > 0) {//超出了阶段最后段
                surplus =  endPostion.subtract(end_last);
                endPostion =  end_last;
            }
            // surplus still holds any overflow cut off at the last stage's end, so that length is
            // added on the left side instead of being lost.
            beginPostion = end_first.subtract(length_firstStage.add(surplus));
            if (beginPostion.compareTo(begin_first) < 0) {//超出了阶段起始
                surplus = begin_first.subtract(beginPostion);
                beginPostion = begin_first;
                endPostion = endPostion.add(surplus);
                if (endPostion.compareTo(end_last) > 0) {
                    endPostion = end_last;
                }
            }
            width = endPostion.subtract(beginPostion);
        }else if(middleFullStage.size()!= 0){
            Integer first = middleFullStage.get(0);//获取第一个
            Map<String, Object> milepostMap_first = getMilepostMap(first, milepostList);
            BigDecimal lengthDay = getLengthDay(milepostMap_first);//每天阶段占的长度
            BigDecimal end = getSageBeginOrEndPosition(milepostMap_first, "end");
            BigDecimal begin = getSageBeginOrEndPosition(milepostMap_first, "begin");
            BigDecimal addValue = endx.add(x);
            BigDecimal dividePos = addValue.divide(new BigDecimal("2"), 4, RoundingMode.DOWN);//中间位置
            BigDecimal cyclePos = cycle.divide(new BigDecimal("2"), 4, RoundingMode.DOWN);
            BigDecimal subtract = cyclePos.multiply(lengthDay);//一半长度
            endPostion = dividePos.add(subtract);
            BigDecimal surplus = BigDecimal.ZERO;
            if (endPostion.compareTo(end) > 0) {//超出了阶段最后段
                surplus = endPostion.subtract(end);
                endPostion = end;
            }
            beginPostion = dividePos.subtract(subtract.add(surplus));
            if (beginPostion.compareTo(begin) < 0) {//超出了阶段起始
                surplus = begin.subtract(beginPostion);
                beginPostion = begin;
                endPostion = endPostion.add(surplus);
            }
            width = endPostion.subtract(beginPostion);
        }
        position.put("beginPostion",beginPostion);
        position.put("endPostion",endPostion);
        // A zero width is bumped to 0.1 so the canvas never receives a zero-width node, which
        // happens when the span is empty.
        if(width.compareTo(BigDecimal.ZERO) == 0){
            width = new BigDecimal("0.1");
        }
        position.put("width",width);
        return position;
    }

    /**
     * Pixels per day for one stage: canvas width divided by its day count, kept to 4 decimals and
     * rounded down. A 500-pixel stage of 10 days gives 50.0000; 500 pixels over 3 days gives
     * 166.6666. A zero baselength makes BigDecimal.divide throw ArithmeticException.
     */
    private BigDecimal getLengthDay(Map<String, Object> milepostMap_first) {
        BigDecimal end = getSageBeginOrEndPosition(milepostMap_first, "end");
        BigDecimal begin = getSageBeginOrEndPosition(milepostMap_first, "begin");
        BigDecimal width = end.subtract(begin);
        BigDecimal baselength = (BigDecimal) milepostMap_first.get("baselength");
        BigDecimal baseLenth_day = width.divide(baselength,4,RoundingMode.DOWN);
        return baseLenth_day;
    }

    /**
     * Stores the stage seqs a node spans, keyed by node id, in the middleFullStage cache,
     * replacing any earlier span of that node.
     */
    private void putMiddleFullStageToCache(List<Integer> middleFullStage, String nodeId) {//存储节点跨越的里程碑阶段
        String middleFullStages = this.getPageCache().get("middleFullStage");
        Map<String, List<Integer>> middleFullStageMap;
        if (middleFullStages != null) {
            middleFullStageMap = (Map<String, List<Integer>>)
                SerializationUtils.deSerializeFromBase64(middleFullStages);
        } else {
            middleFullStageMap = new HashMap<>();
        }
        middleFullStageMap.put(nodeId, middleFullStage);
        this.getPageCache().put("middleFullStage", SerializationUtils.serializeToBase64(middleFullStageMap));
    }

    /**
     * Sums the day counts of the spanned stages into total and derives min, the shortest cycle
     * allowed for a span of more than two stages. Two stages give min as the smaller of the two,
     * for example 10 and 20 give 10. Longer spans give min as the sum of the interior stages only,
     * so 10, 20, 15 give 20. A single stage leaves min at 0.
     */
    private Map<String, Object> calcCycleRnage(List<Integer> middleFullStage, List<Map<String, Object>> milepostList) {
        Map<String,Object> message = new HashMap<>();
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal mintotal = BigDecimal.ZERO;
        BigDecimal gapDays = BigDecimal.ZERO;
        BigDecimal preBaseLength = BigDecimal.ZERO;//前一个的阶段长度
        int size = middleFullStage.size();//阶段个数
        int k = -1;//第一个阶段
        Date endTime = null;//上一个阶段结束时间
        int j = 0;//记录个数
        for (int i : middleFullStage) {
            for(Map<String, Object> map:milepostList){
                if(((int) map.get("seq")) != i){
                    continue;
                }
                //里程碑阶段的长度
                BigDecimal baselength = new BigDecimal(map.get("baselength").toString());
                // k keeps the first seq of the span for the whole loop, so the gap test below can
                // only match the stage whose seq is one more than the first.
                if (k == -1) {
                    k = i;//记录第一个阶段
                }else {
                    // gapDays adds the days between the previous stage's end time and this stage's
                    // begin time; an end of Jan 10 and a begin of Jan 12 add 2.0000.
                    if (k == i-1 && map.get("begintime")!=null && endTime!=null){//阶段连续
                        long begintime = ((Date) map.get("begintime")).getTime()-endTime.getTime();
                        gapDays = gapDays.add(BigDecimal.valueOf(begintime).divide(BigDecimal.valueOf(DAY), 4,RoundingMode.DOWN));
                    }
                    //获取最小值
                    if (size == 2 && j == size-1) {
                        if (baselength.compareTo(preBaseLength) <= 0){
                            mintotal = baselength;
                        }else {
                            mintotal = preBaseLength;
                        }
                    }
                    // For spans of more than two stages every stage except the first and the last
                    // adds its days to min.
                    if (size != 2 && j != size-1) {
                        mintotal = mintotal.add(baselength);
                    }
                }
                //获取阶段结束时间
                endTime = (Date) map.get("endtime");
                total = total.add(baselength);//获取总时长
                preBaseLength = baselength;
                break;
            }
            j++;

        }
        //存储日期范围,包括阶段标识、总时间和最小时间
        message.put("gayDay",gapDays);
        message.put("total",total);
        message.put("min",mintotal);
        message.put("middleFullStage",middleFullStage);
        message.put("milepostList",milepostList);
        return message;
    }

    //获取相连的中间阶段的标识
    private List<Integer> getMiddleFullStage(String beginmilepostStage, String endmilepostStage) {
        List<Integer> MiddleFullStage = new ArrayList<>(8);
        if (beginmilepostStage ==null || beginmilepostStage.isEmpty()
            ||endmilepostStage== null || endmilepostStage.isEmpty()) {//节点超出了阶段范围
            return MiddleFullStage;
        }else {
            int beginStage = Integer.parseInt(beginmilepostStage);
            int endStage = Integer.parseInt(endmilepostStage);
            for (int i=beginStage;i <= endStage;i++) {
                MiddleFullStage.add(i);
            }
        }
        return MiddleFullStage;
    }


    /**
     * Selects the entry row of a canvas node: sets focusnode, fills the number, org and person
     * header fields, loads the node's execution flows and selects the row so the row-click handler
     * fills the remaining header fields. An unknown id selects nothing.
     */
    private void selectFlowNode(String nodeInfo) {
        if(nodeInfo == null) {// 节点地址为空
            return;
        }
        DynamicObjectCollection nodes = this.getModel().getEntryEntity("flownodeentryentity");
        for (DynamicObject node : nodes) {
            String nodeid = node.getString("nodeid");
            if (!StringUtils.equals(nodeid, nodeInfo)) {
                continue;
            }
            // seq is 1-based while grid row indexes are 0-based, hence the minus one used
            // throughout this class.
            int index = node.getInt("seq") - 1;
            this.getView().setEnable(Boolean.TRUE,"exflowdelete");
            this.getModel().setValue("focusnode", nodeid);
            // The number, org and person fields are filled without change events, so their
            // handlers do not copy this node's values onto the row selected before.
            this.getModel().beginInit();
            this.getModel().setValue("nodenumber",nodeid);
            this.getModel().setValue("liableorgs",node.get("liableorg"));
            this.getModel().setValue("personliables",node.get("personliable"));
            this.getModel().endInit();
            this.getView().updateView("nodenumber");
            this.getView().updateView("liableorgs");
            setExcutesubentryentityValue(node);
            selectFolwNodeRow(index,"flownodeentryentity");
            break;
        }
    }

    /**
     * Locks the flow-model field of each execution row whose model belongs to one of the preset
     * bills, so those rows keep their model; other rows stay editable.
     */
    private void setExcutesubentryentityEnable(DynamicObject node,List<String> initFlowModel) {//锁定流程模型
        DynamicObjectCollection dynamicObjectCollection = node.getDynamicObjectCollection("excutesubentryentity");
        int i=0;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            DynamicObject dynamicObject_ex = dynamicObject.getDynamicObject("exflownumber");
            if (dynamicObject_ex != null && initFlowModel.contains(dynamicObject_ex.getString("entrabill"))) {
                this.getView().setEnable(Boolean.FALSE,i,"exflownumber");
            }else {
                this.getView().setEnable(Boolean.TRUE,i,"exflownumber");
            }
            i++;
        }
    }

    /**
     * Fills an empty execution-flow entry with one row per enabled audit-flow model of the preset
     * bills, but only when a model is found for every preset bill; otherwise only a tip is shown.
     */
    private void setExcutesubentryentityValue(DynamicObject node) {
        DynamicObjectCollection dynamicObjectCollection =
            node.getDynamicObjectCollection("excutesubentryentity");
        //初始化流程模板
        List<String> initFlowModel = addFlowModel();//添加需要初始化的流程
        setExcutesubentryentityEnable(node,initFlowModel);
        //流程模型是否初始化
        if (dynamicObjectCollection != null && dynamicObjectCollection.size() == 0) {
            Map<Object, DynamicObject> flowModelMap = queryFlowModel(initFlowModel);//查找流程模型
            // Fewer models than preset bills means at least one bill has no enabled audit flow, so
            // no row is added and the user is told to create or enable the template.
            if (flowModelMap == null || flowModelMap.size() < initFlowModel.size()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("运控中心不存在相应单据的流程模板，请先新增或者启动。",
                        "FlowDefineEditPlugin_8", "mmc-phm-formplugin", new Object[0]));
                return;
            }
            for (Map.Entry<Object, DynamicObject> flowModel : flowModelMap.entrySet()) {//初始化节点流程实体
                DynamicObject value = flowModel.getValue();
                DynamicObject dynamicObject = dynamicObjectCollection.addNew();
                dynamicObject.set("exflownumber",value);
            }
        }
    }

    /**
     * Loads enabled audit-flow definitions whose entrabill number is in the given list, keyed by
     * primary key; the caller counts the map size against the list size.
     */
    private Map<Object, DynamicObject> queryFlowModel(List<String> initFlowModel){//查询启用且类型为审核流的流程模型

        QFilter entrabill_qFilter = new QFilter("entrabillid.number", "in", initFlowModel);
        QFilter enable_qFilter = new QFilter("enable", "=", "enable");
        QFilter audit_qFilter = new QFilter("type","=", "AuditFlow");

        Map<Object, DynamicObject> flowModelMap = BusinessDataServiceHelper.loadFromCache("wf_processdefinition",
             new QFilter[] {entrabill_qFilter, enable_qFilter,audit_qFilter});
        return flowModelMap;
    }

    /**
     * The fixed bill numbers whose flow models are pre-filled for every node and locked in the
     * execution grid.
     */
    private List<String> addFlowModel() {
        List<String> flowModelList = new ArrayList<>(8);
        flowModelList.add("phm_tasknotice");//手工维护任务
        flowModelList.add("phm_taskunusualnotice");//异常任务
        return flowModelList;
    }
	
	/**
	 * selectRows only marks the row; entryRowClick raises the row-click event so this plugin's
	 * entryRowClick fills the header fields.
	 */
	private void selectFolwNodeRow(int index,String sign) {
		EntryGrid entryGrid = this.getControl(sign);
		entryGrid.addRowClickListener(this);
		entryGrid.selectRows(index);
		entryGrid.entryRowClick(index);
	}
	
	//添加流程节点
	public void addFlowNode(List<Map<String,Object>> nodeInfos) {
		if(nodeInfos ==null) {
			return;
		}
		//设置默认的责任人信息
		Object value = this.getModel().getValue("milepost");
		Object userliable=null;
		Object liableorg=null;
		// Without a selected milepost both defaults stay null; addProcessNode only calls this
		// after isSelectMilepost has passed.
		if(value!=null) {
			userliable = ((DynamicObject) value).getDynamicObject("userliable").getPkValue();
			liableorg = ((DynamicObject) value).getDynamicObject("liableorg").getPkValue();
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		//给实体批量赋值
		TableValueSetter tvs = new TableValueSetter(new String[]{"nodeid","nodename","personliable","liableorg"});
		for(Map<String, Object> nodeInfo : nodeInfos) {
			tvs.addRow(nodeInfo.get("id"),nodeInfo.get("name"), userliable,liableorg);
		}
		model.batchCreateNewEntryRow("flownodeentryentity", tvs);
		//选中节点
		selectCacheFolwNode();
		model.endInit();
		this.getView().updateView("flownodeentryentity");
	}
	
	//根据焦点节点，找到对应的结点并进行选择
	private void selectCacheFolwNode() {
		String focusnodeId = (String) this.getModel().getValue("focusnode");
		int index = getNodeIndex(focusnodeId, "flownodeentryentity", "nodeid");
		selectFolwNodeRow(index,"flownodeentryentity");
	}

	/**
	 * Returns the 0-based row index of the row whose NodeSign field equals the id, or -1 when the
	 * entry is empty or no row matches.
	 */
	private int getNodeIndex(String focusnodeId,String sign,String NodeSign) {
		DynamicObjectCollection nodes = this.getModel().getEntryEntity(sign);
		if(nodes==null) {
			return -1;
		}
		for(DynamicObject node : nodes) {
			String nodeid = node.getString(NodeSign);
			if(StringUtils.equals(focusnodeId, nodeid)) {
				return node.getInt("seq")-1;
			}
		}
		return -1;
	}

	//删除流程节点
	public void deleteFlowNode(List<Map<String,Object>> nodeInfos) {
		if (nodeInfos==null) {
			return;
		}
		//注意去重
		Set<String> nodeids = nodeInfos.stream().map(k -> String.valueOf(k.get("id"))).collect(Collectors.toSet());
		for(String nodeid : nodeids) {
			removNodeCache(nodeid);
		}
		DynamicObjectCollection nodes = this.getModel().getEntryEntity("flownodeentryentity");
		// The array is sized by the number of distinct ids, so it can only hold every row if each
		// id matches at most one row; ids with no matching row leave unused trailing slots, which
		// are cut off before deletion.
		int[] indexs = new int[nodeids.size()];
		int i = 0;
		String focusnodeId = (String) this.getModel().getValue("focusnode");
		for(DynamicObject node : nodes) {
			String nodeid = node.getString("nodeid");
			if(nodeids.contains(nodeid)) {
				int seq = node.getInt("seq");
				indexs[i] = seq-1;
				i++;
				// A deleted node cannot stay focused, so focusnode is cleared before the rows go.
				if(StringUtils.equals(focusnodeId, nodeid)) {
					this.getModel().setValue("focusnode", null);
				}
			}
		}
		// None of the ids matched a row, so there is nothing to delete and the selection stays as
		// it is.
		if(i==0) {
			return;
		}
		this.getModel().deleteEntryRows("flownodeentryentity", Arrays.copyOf(indexs, i));
		//选中流程节点
		selectCacheFolwNode();
	}
	
	//移除缓存节点
	private void removNodeCache(String nodeid) {
		Map<String, Object> nodeInfoToCache = getNodeInfoToCache();
		//将指定的节点移除
		if(nodeInfoToCache.containsKey(nodeid)) {
			nodeInfoToCache.remove(nodeid);
		}
		this.getPageCache().put("nodeInfo", SerializationUtils.serializeToBase64(nodeInfoToCache));
	}
	
	//自定义事件
	@Override
	public void customEvent(CustomEventArgs e) {
		String eventName = e.getEventName();
		String eventArgs = e.getEventArgs();
		switch (eventName) {
		case "addProcessNode":
			addProcessNode(eventArgs);
			break;
		case "deleteProcessNode":
			deleteProcessNode(eventArgs);
			break;
		case "clickProcessNode":
			clickProcessNode(eventArgs);
			break;
		case "saveProcess":
			saveProcess(eventArgs);
			break;
		case "reset":
			clearFlowCustom();
			break;
		case "clickProcessMilepost":
			clickMilepost();
			break;
		case "addProcessLane":
			addLane(eventArgs);
			break;
		// Here eventArgs is the milepost id itself. It is set through the model, so milepostChange
		// runs and rebuilds the canvas for the new milepost.
		case "setMilepost":
			this.getModel().setValue("milepost", eventArgs);
			this.getView().updateView("milepost");
			break;
		case "clickProcessLane":
			clickLane(eventArgs);
			break;
		case "nodeMoved":
			nodeMoved(eventArgs);
			break;
		case "nodeResized":
			nodeResized(eventArgs);
			break;
		case "connectedEdge":
			connectedEdge(eventArgs);
			break;
		default:
			break;
		}
	}

	//连接节点
	private void connectedEdge(String eventArgs) {
		Map<String, Object> nodeInfo = SerializationUtils.fromJsonString(eventArgs, Map.class);
		if(nodeInfo == null || nodeInfo.isEmpty()) {
			return;
		}
		String edgeId = (String) nodeInfo.get("edgeId");
		//先检查源节点
		Map<String, Object> sourceNode = (Map<String, Object>) nodeInfo.get("sourceNode");
		// The source is checked first and the target only when the source passes, so the user sees
		// at most one tip per edge.
		Boolean checkPass = checkNodeCycle(sourceNode, "sourceNode");
		if(!checkPass) {
			deleteEdge(edgeId, "edgeId");
		}else {
			//检查目标节点
			Map<String, Object> targetNode = (Map<String, Object>) nodeInfo.get("targetNode");
			checkPass = checkNodeCycle(targetNode, "targetNode");
			if(!checkPass) {
				deleteEdge(edgeId, "edgeId");
			}else {
				//添加边的时候保存用
				this.getPageCache().put("edge", eventArgs);
				actionSave();
			}
		}
	}

	//删除指定的连接线或节点
	private  void deleteEdge(String edgeId,String sign) {
		CustomControl control = this.getControl("process");
		Map<String, Object> map = new HashMap<>();//全部参数
		Map<String, Object> oneEdgeObject = new HashMap<>();//指定的边
		Map<String, Object> data = new HashMap<>();//边的参数
		map.put("time", new Date());//通过时间去区分不同的数据推送
		map.put("action", "deleteOneCell");
		oneEdgeObject.put(sign, edgeId);
		data.put("oneCellObject", oneEdgeObject);
		map.put("data",data);
		control.setData(map);
	}

	//检查节点周期
	private Boolean checkNodeCycle(Map<String, Object> nodeInfo,String sign) {
		String nodeId = (String) nodeInfo.get("id");
		//查找节点
		DynamicObject nodeInfoDyn = getNodeInfoByNodeId(nodeId);
		if(nodeInfoDyn!=null) {
			//取出周期
			BigDecimal nodecycle = (BigDecimal) nodeInfoDyn.get("nodecycle");
			if(nodecycle==null||BigDecimal.ZERO.compareTo(nodecycle)==0) {
				if("sourceNode".equals(sign)) {
					//请先设置源节点的周期
					this.getView().showTipNotification(ResManager.loadKDString("请先设置源节点的周期", "FlowDefineEditPlugin_9", "mmc-phm-formplugin"));
				}else {
					//请先设置目标节点的周期
					this.getView().showTipNotification(ResManager.loadKDString("请先设置目标节点的周期", "FlowDefineEditPlugin_10", "mmc-phm-formplugin"));
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Linear search of the node rows by node id; returns null when no row matches.
	 */
	private DynamicObject getNodeInfoByNodeId(String nodeId) {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("flownodeentryentity");
		for (DynamicObject dynamicObject : entryEntity) {
			if(nodeId.equals(dynamicObject.getString("nodeId"))) {
				return dynamicObject;
			}
		}
		return null;
	}

	//节点大小变更
	private void nodeResized(String eventArgs) {
		Map<String, Object> nodeInfo = SerializationUtils.fromJsonString(eventArgs, Map.class);
		if(nodeInfo == null || nodeInfo.isEmpty()) {
			return;
		}
		String id = nodeInfo.get("id").toString();
		DynamicObject nodeInfoByNodeId = getNodeInfoByNodeId(id);
		if(nodeInfoByNodeId==null) {
			return;
		}
		BigDecimal nodecycle = nodeInfoByNodeId.getBigDecimal("nodecycle");
		// An unknown node is ignored above; here a node without a cycle simply has its new box
		// cached.
		if(nodecycle==null||nodecycle.compareTo(BigDecimal.ZERO)==0) {
			putNodeInfoToCache(nodeInfo);
		}else {
			this.getView().showTipNotification(ResManager.loadKDString("确定周期之后不能拖动节点的大小。", "FlowDefineEditPlugin_11", "mmc-phm-formplugin"));
			Map<String, Object> nodeInfoToCache = getNodeInfoToCache();
			Map<String, Object> nodeInfoTo_old = (Map<String, Object>) nodeInfoToCache.get(id);
			Object position = nodeInfoTo_old.get("position");
			Map<String, Object> size = (Map<String, Object>) nodeInfoTo_old.get("size");
			updateOneNodePosAndSize(id, position,size);
		}
	}

	//节点移动
	private void nodeMoved(String eventArgs) {
		Map<String, Object> nodeInfo = SerializationUtils.fromJsonString(eventArgs, Map.class);
		if(nodeInfo == null || nodeInfo.isEmpty()) {
			return;
		}
		Map<String, Object> nowNode = (Map<String, Object>) nodeInfo.get("nodeMoved");
		String shape = nowNode.get("shape").toString();
		//普通节点检查前后节点，泳道单独处理
		if("x-rect".equals(shape)|| "x-circle".equals(shape)|| "x-diamond".equals(shape)) {
			checkNodePosition(nowNode, nodeInfo);
		}else if("x-lane".equals(shape)||"y-lane".equals(shape)) {//泳道
			//判断泳道有没有重叠，有重叠就不能移动，没有重叠就保存
			String id = nowNode.get("id").toString();
			boolean isOverlap = isOverlapLane(nowNode);
			if(isOverlap) {
				Map<String, Object> nodeInfoToCache = getNodeInfoToCache();
				Map<String, Object> nodeInfoTo_old = (Map<String, Object>) nodeInfoToCache.get(id);
				Object position = nodeInfoTo_old.get("position");
				updateOneNode(id, position,"position");
			}else {
				putNodeInfoToCache(nowNode);
			}
		}
	}

	//判断与按前后节点是否存在冲突
	private void checkNodePosition(Map<String, Object> nowNode, Map<String, Object> nodeInfo) {
		//判断移动到这个位置，是否与前后节点重叠，存在重叠就标红并提示
		BigDecimal beginNow_x = getBeginOrEndX(nowNode,"begin");
		BigDecimal endNow_x = getBeginOrEndX(nowNode,"end");
		List<Map<String, Object>> frontNodes = (List<Map<String, Object>>) nodeInfo.get("frontNodes");
		List<String> nodeIds = new ArrayList<>();
		List<Map<String, Object>> afterNodes = (List<Map<String, Object>>) nodeInfo.get("afterNodes");
		for(Map<String, Object> frontNode : frontNodes) {
			BigDecimal endotherNode_x = getBeginOrEndX(frontNode,"end");
			// Example: a front node at x=100 with width 200 ends at 300, so a moved node starting
			// at 250 conflicts while one starting at exactly 300 does not.
			if(beginNow_x.compareTo(endotherNode_x)<0) {
				nodeIds.add(frontNode.get("id").toString());
			}
		}
		for(Map<String, Object> afterNode : afterNodes) {
			BigDecimal otherNode_x = getBeginOrEndX(afterNode, "begin");
			if(endNow_x.compareTo(otherNode_x)>0) {
				nodeIds.add(afterNode.get("id").toString());
			}
		}
		if(nodeIds.size()!=0) {
			for(String nodeId : nodeIds) {
				updateOneNode(nodeId, "red","bgColor");
			}
			String nodeId = (String) nowNode.get("id");
			//自己的节点也变红
			updateOneNode(nodeId, "red","bgColor");
			nodeIds.add(nodeId);
			// The red node ids and the moved node are parked in the cache for confirmCallBack,
			// which restores the moved node when the user cancels.
			this.getPageCache().put("updateNode", SerializationUtils.serializeToBase64(nodeIds));//要变的节点id
			this.getPageCache().put("nowNode", nodeId);//当前操作的节点ID
			this.getView().showConfirm(ResManager.loadKDString("节点存在冲突，请确认数据的正确性", "FlowDefineEditPlugin_12", "mmc-phm-formplugin"),
					MessageBoxOptions.OK, new ConfirmCallBackListener("node", this));
			return;
		}
		//计算跨越中间的里程碑信息
		calcMiddleFullStage(getMilepostListToCache(), beginNow_x, endNow_x, (String)nowNode.get("id"));//跨越的计算
		//更新本地缓存节点信息
		putNodeInfoToCache(nowNode);
		Object value = this.getModel().getValue("flownodecycle");
		EntryGrid entryGrid = (EntryGrid) this.getControl("flownodeentryentity");
		int[] selectIndexs = entryGrid.getSelectRows();
		// The check uses the grid's selected row and the header cycle, so it re-validates whatever
		// node is selected at that moment.
		if(selectIndexs!=null&&selectIndexs.length!=0&&value!=null&&BigDecimal.ZERO.compareTo((BigDecimal) value)!=0) {
			boolean checkNodeRule = checkNodeRule(value,selectIndexs[0]);
			if(!checkNodeRule) {
				//回滚
				this.getModel().beginInit();
				this.getModel().setValue("flownodecycle", null);
				this.getModel().endInit();
				this.getView().updateView("flownodecycle");
				this.getModel().setValue("nodecycle", null, selectIndexs[0]);
			}
		}
	}

	/**
	 * Sends a single-attribute updateOneNode action; sign names the attribute, for example
	 * "bgColor", "position" or "name". The time value makes repeated identical updates differ.
	 */
	private void updateOneNode(String id,Object red,String sign) {
		CustomControl control = this.getControl("process");
		Map<String, Object> paramsMap = new HashMap<>(2);//全部参数
		paramsMap.put("action", "updateOneNode");
		Map<String, Object> data = new HashMap<>(2);//cell的数据
		data.put("id", id);
		data.put(sign, red);
		data.put("time", new Date());//通过时间去区分不同的数据推送
		paramsMap.put("data", data);
		control.setData(paramsMap);
	}
	
	/**
	 * Resets a node's box on the canvas to the given position and size, used when a resize is
	 * refused.
	 */
	private void updateOneNodePosAndSize(String id,Object pos,Map<String, Object> size) {
		CustomControl control = this.getControl("process");
		Map<String, Object> paramsMap = new HashMap<>(2);//全部参数
		paramsMap.put("action", "updateOneNode");
		Map<String, Object> data = new HashMap<>(2);//cell的数据
		data.put("id", id);
		data.put("position", pos);
		data.put("width", size.get("width"));
		data.put("height", size.get("height"));
		data.put("time", new Date());//通过时间去区分不同的数据推送
		paramsMap.put("data", data);
		control.setData(paramsMap);
	}

	//变更颜色
	private void updateOneNodeColor(String id,Object red,String sign) {
		CustomControl control = this.getControl("process");
		Map<String, Object> paramsMap = new HashMap<>(2);//全部参数
		paramsMap.put("action", "updateOneNode");
		Map<String, Object> data = new HashMap<>(2);//cell的数据
		data.put("id", id);
		data.put(sign, red);
		data.put("bgColor", "white");
		paramsMap.put("data", data);
		control.setData(paramsMap);
	}

	/**
	 * Pushes a recomputed box to the canvas, using beginPostion as the x coordinate and keeping y
	 * and height from the cached cell.
	 */
	private void updateOneNodePosition(String id,Map<String,BigDecimal> positions) {
		CustomControl control = this.getControl("process");
		Map<String, Object> paramsMap = new HashMap<>(2);//全部参数
		Map<String, BigDecimal> position = new HashMap<>(2);
		paramsMap.put("action", "updateOneNode");
		Map<String, Object> data = new HashMap<>(2);//cell的数据
		data.put("id", id);
		position.put("x", positions.get("beginPostion"));
		position.put("y", positions.get("y"));
		data.put("position", position);
		data.put("width", positions.get("width"));
		data.put("height", positions.get("height"));
		paramsMap.put("data", data);
		control.setData(paramsMap);
	}
	
	/**
	 * Left edge of a cell for "begin", otherwise left edge plus width; x=120 with width 80 gives
	 * an end of 200.
	 */
	private BigDecimal getBeginOrEndX(Map<String, Object> nodeInfo,String sign) {
		Map<String, Object> position = (Map<String, Object>) nodeInfo.get("position");
		Map<String, Object> size = (Map<String, Object>) nodeInfo.get("size");
		BigDecimal position_x = new BigDecimal(position.get("x").toString());
		//是否是结束的下标，不是开始的下标，根据节点宽度+开始坐标才得出结尾坐标
		if(!"begin".equals(sign)) {
			BigDecimal width = new BigDecimal(size.get("width").toString());
			position_x = position_x.add(width);
		}
		return position_x;
	}
	
	/**
	 * Adds a lane only when a milepost is selected and the first new lane does not overlap another
	 * of the same direction; every lane in the event becomes a lane row that stores the whole
	 * event JSON, and the last one is selected.
	 */
	private void addLane(String eventArgs) {
		List<Map<String,Object>> nodeInfos = SerializationUtils.fromJsonString(eventArgs, List.class);
		Map<String, Object> map = nodeInfos.get(0);
		String id = map.get("id").toString();
		//判断有没有选择里程碑
		if(!isSelectMilepost(id)) {
			return;
		}
		boolean isOverlap = isOverlapLane(map);
		if(isOverlap) {
			//删除本次生成的泳道
			deleteEdge(id, "nodeId");
		}else {
			putNodeInfoToCache(map);
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			model.beginInit();
			//给实体批量赋值
			TableValueSetter tvs = new TableValueSetter(new String[]{"laneid","lanemessage"});
			Object focusnodeId=null;
			for(Map<String, Object> nodeInfo : nodeInfos) {
				focusnodeId = nodeInfo.get("id");
				// Every lane row stores the full event JSON, not just its own cell.
				tvs.addRow(focusnodeId,eventArgs);
			}
			model.batchCreateNewEntryRow("laneentryentity", tvs);
			model.endInit();
			//选中泳道
			int index = getNodeIndex((String)focusnodeId,"laneentryentity","laneid");
			selectFolwNodeRow(index,"laneentryentity");
			this.getView().updateView("laneentryentity");
		}
	}
	
	//判断有没有选中里程碑
	private boolean isSelectMilepost(String id) {
		Object value = this.getModel().getValue("milepost");
		if(value == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择里程碑。", "FlowDefineEditPlugin_13", "mmc-phm-formplugin"));
			deleteEdge(id, "nodeId");
			return false;
		}
		return true;
	}

	//判断泳道是否有重叠
	private boolean isOverlapLane(Map<String, Object> map) {
		Map<String, Object> nodeInfoToCache = getNodeInfoToCache();
		String shape = map.get("shape").toString();
		String id_other;
		String shape_other;
		String id = map.get("id").toString();
		Map<String, Object> position_now = (Map<String, Object>) map.get("position");
		Map<String, Object> size_now = (Map<String, Object>) map.get("size");
		BigDecimal begin_now;
		BigDecimal end_now;
		if("x-lane".equals(shape)) {
			begin_now = (new BigDecimal(position_now.get("y").toString()));
			BigDecimal length_now = new BigDecimal(size_now.get("height").toString());
			end_now = begin_now.add(length_now);
		}else {
			begin_now = (new BigDecimal(position_now.get("x").toString()));
			BigDecimal length_now = new BigDecimal(size_now.get("width").toString());
			end_now = begin_now.add(length_now);
		}
		BigDecimal begin;
		BigDecimal end;
		for(Map.Entry<String, Object> mapEntry : nodeInfoToCache.entrySet()) {
			Map<String, Object> value = (Map<String, Object>)mapEntry.getValue();
			shape_other = value.get("shape").toString();
			id_other = value.get("id").toString();
			if(id_other.equals(id)|| !shape.equals(shape_other)) {
				continue;
			}
			Map<String, Object> position = (Map<String, Object>) value.get("position");
			Map<String, Object> size = (Map<String, Object>) value.get("size");
			if("x-lane".equals(shape)) {
				begin = (new BigDecimal(position.get("y").toString()));
				BigDecimal length = new BigDecimal(size.get("height").toString());
				end = begin.add(length);
			}else {
				begin = (new BigDecimal(position.get("x").toString()));
				BigDecimal length = new BigDecimal(size.get("width").toString());
				end = begin.add(length);
			}
			if((begin_now.compareTo(begin)>0&&begin_now.compareTo(end)<0)
					||(end_now.compareTo(begin)>0&&end_now.compareTo(end)<0)||(begin_now.compareTo(begin)==0&&end_now.compareTo(end)==0)) {
				this.getView().showTipNotification(ResManager.loadKDString("当前泳道与其他泳道存在重叠。", "FlowDefineEditPlugin_14", "mmc-phm-formplugin"));
				return true;
			}
		}
		return false;
	}
	

    /**
     * Shows the lane panel, selects the lane's row and copies its values into the header lane
     * fields.
     */
    private void clickLane(String eventArgs) {
    	this.milepostFlexVisable(true, "lane");
        // 选中泳道所在行
        Map<String, String> nodeInfos = SerializationUtils.fromJsonString(eventArgs, Map.class);
        Object focusnodeId = nodeInfos.get("id");
        int index = this.getNodeIndex((String) focusnodeId, "laneentryentity", "laneid");
        this.selectFolwNodeRow(index, "laneentryentity");
        this.setLaneShowValue();
    }

    /**
     * These setValue calls run outside beginInit, so each lane key raises propertyChanged;
     * setLaneEntryentityValue then writes the same value back to the row, and lanenames also
     * renames the canvas cell.
     */
    private void setLaneShowValue() {
        EntryGrid entryGrid = this.getControl("laneentryentity");
        int[] selectIndexs = entryGrid.getSelectRows();
        if (selectIndexs == null || selectIndexs.length == 0) {
            return;
        }
        int selectRow = selectIndexs[0];

        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("laneentryentity", selectRow);
        // 赋值
        this.getModel().setValue("laneids", entryRowEntity.get("laneid"));
        this.getModel().setValue("laneorgs", entryRowEntity.get("laneorg"));
        this.getModel().setValue("laneprojects", entryRowEntity.get("laneproject"));
        this.getModel().setValue("laneroles", entryRowEntity.get("lanerole"));
        this.getModel().setValue("laneremakes", entryRowEntity.get("laneremake"));
        this.getModel().setValue("laneusers", entryRowEntity.get("laneuser"));
        this.getModel().setValue("lanenames", entryRowEntity.get("lanename"));
        this.getModel().setValue("laneorglevels", entryRowEntity.get("laneorglevel"));
    }

    /**
     * Shows the milepost panel and refreshes the milepost header fields from the database.
     */
    private void clickMilepost() {
    	this.milepostFlexVisable(true, "milepost");
        Object newData = this.getModel().getValue("milepost");
        DynamicObject dynamicObject = this.queryMilepost(newData);
        this.setMilepostFieldValue(dynamicObject);
    }

    /**
     * Exactly one of three panels is visible: flexpanelap3 for "milepost", flexpanelap31 for
     * "lane", and flexpanelap1 for any other field name.
     */
    private void milepostFlexVisable(boolean isShow, String field) {
        if ("milepost".equals(field)) {
            this.getView().setVisible(isShow, new String[] { "flexpanelap3" });
            this.getView().setVisible(!isShow, new String[] { "flexpanelap1", "flexpanelap31" });
        } else if ("lane".equals(field)) {
            this.getView().setVisible(isShow, new String[] { "flexpanelap31" });
            this.getView().setVisible(!isShow, new String[] { "flexpanelap1", "flexpanelap3" });
        } else {
            this.getView().setVisible(isShow, new String[] { "flexpanelap1" });
            this.getView().setVisible(!isShow, new String[] { "flexpanelap31", "flexpanelap3" });
        }
    }

    /**
     * 清除流程图控件数据
     */
    private void clearFlowCustom() {
        CustomControl control = this.getView().getControl("process");
        control.setData(null);
    }

    /**
     * Handles the canvas save event. The graph JSON is always stored in flowconf_tag, and then the
     * first matching cached flag decides what follows: tabselect "1" draws the schedule, edge
     * checks a new connection, openPageNodeId opens the condition dialog, and nodecycle checks a
     * cycle change. With none set, the bill's own Save or Submit resumes.
     */
    private void saveProcess(String eventArgs) {
        // 保存流程图界面，包含流程图文件，元素，连线等数据
        this.getModel().setValue("flowconf_tag", eventArgs);
        // Set by tabSelected when the schedule tab opens; the schedule is computed only when the
        // graph holds at least one task node.
        if ("1".equals(this.getPageCache().get("tabselect"))) {
            boolean isInclude = this.isCountNode(eventArgs);
            this.setOtherTabStyle(eventArgs, "setCus", isInclude);
            this.getPageCache().remove("tabselect");
        }
        // 被拖拽连线，且连线值为连线ID情况
        else if (this.getPageCache().get("edge") != null) {
            // 获取所有子节点前后关系
            Map<String, List<String>> childRelations = FlowUtils.getChildRelations(eventArgs);
            // 获取所有父节点前后置关系
            Map<String, List<String>> parentRelations = FlowUtils.getParentRelations(eventArgs);
            String edge = this.getPageCache().get("edge");
            this.hasTime(childRelations, parentRelations, edge);
            this.getPageCache().remove("edge");
        }
        // 配置节点后调用保存，只打开条件设置页面，不调用其他按钮操作
        else if (this.getPageCache().get("openPageNodeId") != null) {
            String openKey = this.getPageCache().get("openKey");
            // 打开到条件设置
            this.openSelectConditionPage(openKey, eventArgs);
            this.getPageCache().remove("openPageNodeId");
        }
        else if (this.getPageCache().get("nodecycle") != null) {
            // 校验节点周期设置是否合理
            String nodecycle = this.getPageCache().get("nodecycle");
            this.checkRelationNodeCycleAndSetFieldValue(nodecycle, eventArgs);
            this.getPageCache().remove("nodecycle");
            this.getPageCache().remove("cycleRanges");
        }

        else {
            // 保存整个单据界面，包含基础资料，流程节点，签审角色，横道泳道等数据
            String save = this.setOtherTabStyle(eventArgs, "save", true);
            // The stored snapshot carries the recomputed node positions from setOtherTabStyle.
            this.getModel().setValue("sysflowconf_tag", save);
            // 继续执行缓存中记录的操作
            String operate = this.getPageCache().get("operate");
            // operate was cached by beforeDoOperation. Setting hasSaveProcess makes
            // processSavePending false, so the replayed operation is not diverted again;
            // afterDoOperation clears both keys.
            if (StringUtils.isNotEmpty(operate)) {
                this.getPageCache().put("hasSaveProcess", "true");
                this.getView().invokeOperation(operate);
            }
        }
    }

    /**
     * Second stage of a header cycle change. It gathers every node chained to the changed node
     * through shared stages, together with all stages those links touch. The chained nodes'
     * cycles, with the increase added, must fit the total days of those stages; otherwise the old
     * cycle is restored, and when they fit the geometry parked by checkNodeRule is applied.
     */
    private void checkRelationNodeCycleAndSetFieldValue(String nodecycle, String eventArgs) {
        // 解析节点树
        FlowNode root = FlowUtils.resolveFlowTree(eventArgs);
        Map<String, List<Integer>> middleFullStageToCache = this.getMiddleFullStageToCache();
        // The value is "nodeId,row,old,new" as built in checkNodeRule; the fields are read by
        // position.
        if (nodecycle.contains(",")) {
            Set<Integer> allStage = new HashSet<Integer>();
            Set<String> nodeIds = new HashSet<String>();
            String[] split = nodecycle.split(",");
            String nodeId = split[0];
            int select = Integer.parseInt(split[1]);
            String old_cycle = split[2];
            String new_cycle = split[3];
            List<FlowNode> childNode = new ArrayList<FlowNode>(8);

            // 获取节点的子节点
            FlowUtils.getChildNode(root, nodeId, childNode);
            // 获取所有子节点前后关系
            Map<String, List<String>> childRelations = FlowUtils.getChildRelations(eventArgs);
            // 获取所有父节点前后置关系
            Map<String, List<String>> parentRelations = FlowUtils.getParentRelations(eventArgs);
            /*
             * 思路 1.获取所配置节点的阶段以及关联的节点集合 2.获取所配置节点的子节点，遍历所述子节点剩余节点的全阶段以及所有关联的节点 3.获取所配置节点的父节点，遍历所述父节点剩余节点的全阶段以及关联的节点 4.获取上述集合中节点的
             * 总周期与总阶段周期相比较 5.若总周期大于总阶段周期则提示修改配置周期的时间
             */
            // 存放各个阶段集合
            List<Integer> sourceNodeStage = middleFullStageToCache.get(nodeId);
            nodeIds.add(nodeId);
            allStage.addAll(sourceNodeStage);
            if (childNode.size() > 0) {
                for (FlowNode flowNode : childNode) {
                    // i restarts at 0 for each direct child, so a child sharing no stage with the
                    // node still adds its stages to the total.
                    int i = 0;
                    String childNodeId = flowNode.getId();
                    this.getStageAndNode(middleFullStageToCache, nodeId, childNodeId, childRelations, allStage, nodeIds,
                            i);
                }
            }
            // 汇总父节点涉及的阶段与节点
            this.getParentStageAndNode(middleFullStageToCache, nodeId, parentRelations, allStage, nodeIds);
            // Sums the cycles currently in the rows; the changed row still holds its old cycle,
            // because nodecycle is written only after this check passes.
            BigDecimal totalCycle = this.getTotalCycle(nodeIds);

            // 由于此时界面中的节点周期时间的还没来得及赋值进行比较
            BigDecimal newBig_cycle = new BigDecimal(new_cycle);
            BigDecimal oldBig_cycle = new BigDecimal(old_cycle);
            // Only an increase is added; a shorter cycle is compared with the old value still
            // counted, so a decrease can only fail here if the old total already did. Example: old
            // 5, new 8 and a related node of 6 give 5+6+3=14, which fails against stages totalling
            // 12.
            if (newBig_cycle.compareTo(oldBig_cycle) > 0) {
                BigDecimal diff_cycle = newBig_cycle.subtract(oldBig_cycle);
                totalCycle = totalCycle.add(diff_cycle);
            }

            BigDecimal totalStageCycle = this.getTotalStageCycle(allStage);
            // Too long for the shared stages: the tip is shown and both header and row go back to
            // the old cycle.
            if (totalCycle.compareTo(totalStageCycle) > 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前周期大于阶段所在的周期，请调整。", "FlowDefineEditPlugin_15", "mmc-phm-formplugin"));
                this.setNodeCycleAndEntryCycleValue(old_cycle, select);
            } else {
                // 此处进行内存数据刷新与更新节点坐标
                String cycleRange = this.getPageCache().get("cycleRanges");
                Map<String, Object> cycleRanges = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(cycleRange);
                Map<String, BigDecimal> position = (Map<String, BigDecimal>) cycleRanges.get("position");
                // 缓存节点周期占比到内存与单据模型
                this.putModelMessageToCache(nodeId, cycleRanges);
                // 更新节点的坐标点
                this.updateOneNodePosition(nodeId, position);
                // 更新内存的节点缓存
                this.updateNodeCache(nodeId, position);
                this.getModel().beginInit();
                this.getModel().setValue("nodecycle", new_cycle, select);
                this.getModel().endInit();
                this.getView().updateView("nodecycle", select);
            }

        }
    }

    /**
     * True as soon as one cell is a task node (rect, circle or diamond); a graph of only
     * mileposts, lanes and edges needs no scheduling.
     */
    private boolean isCountNode(String eventArgs) {
        boolean isInclude = false;
        Map<String, Object> nodeInfo = SerializationUtils.fromJsonString(eventArgs, Map.class);
        Map<String, Object> graphData = (Map<String, Object>) nodeInfo.get("graphData");
        List<Map<String, Object>> cells = (List<Map<String, Object>>) graphData.get("cells");

        for (Map<String, Object> map : cells) {
            String shape = (String) map.get("shape");
            if ("x-rect".equals(shape) || "x-circle".equals(shape) || "x-diamond".equals(shape)) {
                isInclude = true;
                break;
            }
        }
        return isInclude;

    }

    // 拖拽连线中隐藏字段存在数值则进行判断是否进行删除的工作
    private void hasTime(Map<String, List<String>> childRelations, Map<String, List<String>> parentRelations,
            String edge) {

        Map<String, Object> nodeInfo = SerializationUtils.fromJsonString(edge, Map.class);
        // 全阶段数值
        Map<String, List<Integer>> middleFullStageMap = this.getMiddleFullStageToCache();

        String edgeId = (String) nodeInfo.get("edgeId");
        Map<String, Object> sourceNode = (Map<String, Object>) nodeInfo.get("sourceNode");
        Map<String, Object> targetNode = (Map<String, Object>) nodeInfo.get("targetNode");
        String sourceNodeId = (String) sourceNode.get("id");
        String targetNodeId = (String) targetNode.get("id");

        Set<Integer> allStage = new HashSet<Integer>();
        Set<String> nodeIds = new HashSet<String>();
        nodeIds.add(sourceNodeId);
        nodeIds.add(targetNodeId);
        int i = 0;

        //若针对内部流程图，即配置流程上点击节点，从后向前连线，予以删除
        Boolean isForwardConnect = this.isForwardConnect(middleFullStageMap,sourceNodeId,targetNodeId);
        if(isForwardConnect){
            this.getView().showTipNotification(
                    ResManager.loadKDString("连线不能从后阶段往前阶段连线请调整。", "FlowDefineEditPlugin_16", "mmc-phm-formplugin"));
            this.deleteEdge(edgeId, "edgeId");
            return;
        }

        // 汇总出涉及到的阶段与节点
        this.getStageAndNode(middleFullStageMap, sourceNodeId, targetNodeId, childRelations, allStage, nodeIds, i);
        this.getParentStageAndNode(middleFullStageMap, sourceNodeId, parentRelations, allStage, nodeIds);

        // 当涉及到的阶段全在子集节点中，此时是算不到阶段周期的
        if (allStage.size() != 0) {
            BigDecimal totalCycle = this.getTotalCycle(nodeIds);
            // 获取总阶段周期
            BigDecimal totalStageCycle = this.getTotalStageCycle(allStage);
            if (totalCycle.compareTo(totalStageCycle) > 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前连线的周期大于阶段所在的周期，请调整。", "FlowDefineEditPlugin_17", "mmc-phm-formplugin"));
                this.deleteEdge(edgeId, "edgeId");
            }

        }

    }

    /**
     * 判断连线是否是从后阶段往前阶段连
     * @param middleFullStageMap
     * @param sourceNodeId
     * @param targetNodeId
     */
    private Boolean isForwardConnect(Map<String, List<Integer>> middleFullStageMap, String sourceNodeId, String targetNodeId) {
        List<Integer> sourceNodeStage = middleFullStageMap.get(sourceNodeId);
        List<Integer> targetNodeStage = middleFullStageMap.get(targetNodeId);
        Integer min_sou = Collections.min(sourceNodeStage);
        Integer min_tar = Collections.min(targetNodeStage);
        // Compares where each span starts: source [2, 3] and target [1, 2] give 1 < 2, so the edge
        // is backward; equal starting seqs count as forward.
        if(min_tar < min_sou){
            return true;
        }
        return false;
    }

    /**
     * Adds the day counts of every cached stage whose seq is in the set; seqs with no cached stage
     * add nothing.
     */
    private BigDecimal getTotalStageCycle(Set<Integer> allStage) {
        // 总阶段周期
        BigDecimal total = BigDecimal.ZERO;
        String milepost = this.getView().getPageCache().get("meilpost");
        List<Map<String, Object>> milepostList = (List<Map<String, Object>>) SerializationUtils
                .deSerializeFromBase64(milepost);
        for (Map<String, Object> map : milepostList) {
            Integer seq = (Integer) map.get("seq");
            if (allStage.contains(seq)) {
                BigDecimal baselength = (BigDecimal) map.get("baselength");
                total = total.add(baselength);
            }
        }
        return total;
    }

    /**
     * Adds the cycles of every node row whose id is in the set.
     */
    private BigDecimal getTotalCycle(Set<String> nodeIds) {

        // 总周期
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("flownodeentryentity");
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : entryEntity) {
            String nodeId = dynamicObject.getString("nodeid");
            if (nodeIds.contains(nodeId)) {
                BigDecimal bigDecimal = dynamicObject.getBigDecimal("nodecycle");
                total = total.add(bigDecimal);
            }
        }
        return total;
    }

    /**
     * Walks ancestors upward, but only through parents whose stage span shares at least one seq
     * with the child's. Each such parent joins nodeIds and the union of both spans joins allStage.
     * For spans [1, 2] and [2, 3] the shared part [2] plus the differing part [1, 3] give {1, 2,
     * 3}.
     */
    private void getParentStageAndNode(Map<String, List<Integer>> middleFullStageMap, String sourceNodeId,
            Map<String, List<String>> parentRelations, Set<Integer> allStage, Set<String> nodeIds) {
        List<Integer> sourceNodeStage = middleFullStageMap.get(sourceNodeId);
        List<String> list = parentRelations.get(sourceNodeId);
        if (list != null) {
            for (String s : list) {
                List<Integer> targetNodeStage = middleFullStageMap.get(s);
                // getCross plus getDifference together form the union of the two spans, split only
                // so the shared part can decide whether to continue.
                List<Integer> cross = this.getCross(sourceNodeStage, targetNodeStage);
                List<Integer> difference = this.getDifference(sourceNodeStage, targetNodeStage);
                if (cross.size() != 0) {
                    nodeIds.add(s);
                    allStage.addAll(difference);
                    allStage.addAll(cross);
                    this.getParentStageAndNode(middleFullStageMap, s, parentRelations, allStage, nodeIds);
                }
            }
        }
    }

    /**
     * Walks descendants the same way as the ancestor walk, adding linked targets and the union of
     * their spans, and recursing into the target's children. i counts shared hops along the
     * current path; it is a value parameter, so an increment is seen only by deeper calls.
     */
    private void getStageAndNode(Map<String, List<Integer>> middleFullStageMap, String sourceNodeId,
            String targetNodeId, Map<String, List<String>> childRelations, Set<Integer> allStage, Set<String> nodeIds,
            int i) {
        List<Integer> sourceNodeStage = middleFullStageMap.get(sourceNodeId);
        List<Integer> targetNodeStage = middleFullStageMap.get(targetNodeId);
        List<Integer> cross = this.getCross(sourceNodeStage, targetNodeStage);
        List<Integer> difference = this.getDifference(sourceNodeStage, targetNodeStage);
        if (cross.size() != 0) {
            i++;
            nodeIds.add(targetNodeId);
            allStage.addAll(difference);
            allStage.addAll(cross);
            List<String> list = childRelations.get(targetNodeId);
            if (list != null) {
                for (String s : list) {
                    this.getStageAndNode(middleFullStageMap, targetNodeId, s, childRelations, allStage, nodeIds, i);
                }
            }
        } else {
            // On the first hop, a target sharing no stage is not added as a node, but the stages
            // of both ends, which is all difference holds here, still join the total.
            if (i == 0) {
                allStage.addAll(difference);
            }
        }
    }

    /**
     * Symmetric difference of two spans, in source order then target order: [1, 2] and [2, 3] give
     * [1, 3].
     */
    private List<Integer> getDifference(List<Integer> sourceNodeStage, List<Integer> targetNodeStage) {
        List<Integer> onlyInSource = sourceNodeStage.stream()
                .filter(item -> !targetNodeStage.contains(item)).collect(Collectors.toList());
        List<Integer> onlyInTarget = targetNodeStage.stream()
                .filter(item -> !sourceNodeStage.contains(item))
                .collect(Collectors.toList());
        onlyInSource.addAll(onlyInTarget);
        return onlyInSource;
    }

    /**
     * Elements of the source span also found in the target, in source order: [1, 2, 3] and [2, 3,
     * 4] give [2, 3].
     */
    private List<Integer> getCross(List<Integer> sourceNodeStage, List<Integer> targetNodeStage) {
        // 交集
        List<Integer> intersection = sourceNodeStage.stream().filter(item -> targetNodeStage.contains(item))
                .collect(Collectors.toList());
        return intersection;
    }

    /**
     * The row is selected before the panels switch, and the clicked cell's current geometry
     * replaces its cached copy, so checks made afterwards use the box as it now stands.
     */
    private void clickProcessNode(String eventArgs) {
        // 选中情况下操作,一单击就调用此方法，不是选中也抛事件
        Map<String, Object> nodeInfo = SerializationUtils.fromJsonString(eventArgs, Map.class);
        if (nodeInfo == null || nodeInfo.isEmpty()) {
            return;
        }
        this.selectFlowNode(nodeInfo.get("id").toString());
        // 隐藏阶段信息，只保留流程节点信息
        this.milepostFlexVisable(true, "");
        // 将节点信息存入缓存
        this.putNodeInfoToCache(nodeInfo);
    }

    /**
     * The event JSON is a list of cell maps; deleteFlowNode reads only their ids.
     */
    private void deleteProcessNode(String eventArgs) {
        List<Map<String, Object>> nodeInfos = SerializationUtils.fromJsonString(eventArgs, List.class);
        this.deleteFlowNode(nodeInfos);
    }

    /**
     * Validates and caches a newly drawn task node. Without a milepost the cell is removed; a cell
     * outside the canvas bounds is moved back inside, both on the canvas and in the cached map,
     * before its row is created.
     */
    private void addProcessNode(String eventArgs) {
        List<Map<String, Object>> nodeInfos = SerializationUtils.fromJsonString(eventArgs, List.class);
        Map<String, Object> map = nodeInfos.get(0);
        String id = map.get("id").toString();
        // 先校验，校验通过后再将节点保存到内存
        if (!this.isSelectMilepost(id)) {
            return;
        }
        // clampToCanvas edits the cell's own position map, so the corrected coordinates are what
        // the canvas receives and what putNodeInfoToCache stores.
        if (this.clampToCanvas(map)) {
            this.updateOneNode(id, map.get("position"), "position");
        }

        // 进行缓存
        this.addFlowNode(nodeInfos);
        this.putNodeInfoToCache(map);

    }

    /**
     * Pulls a cell inside the area set by getAstrictPosition: x into 30 to 1990 minus width and y
     * into 50 to 900 minus height. A cell 120 wide at x=1900 moves to x=1870. Returns true when
     * any coordinate changed.
     */
    private boolean clampToCanvas(Map<String, Object> nodeInfos) {
        // 节点坐标超出画布边界时修正到边界内

        boolean isOver = false;
        Map<String, Object> position = (Map<String, Object>) nodeInfos.get("position");
        BigDecimal x = new BigDecimal(position.get("x").toString());
        BigDecimal y = new BigDecimal(position.get("y").toString());
        Map<String, Object> size = (Map<String, Object>) nodeInfos.get("size");
        BigDecimal width = new BigDecimal(size.get("width").toString());
        BigDecimal end_x = new BigDecimal("1990").subtract(width);
        BigDecimal height = new BigDecimal(size.get("height").toString());
        BigDecimal end_y = new BigDecimal("900").subtract(height);

        if (x.compareTo(new BigDecimal("30")) < 0) {
            position.put("x", new BigDecimal("30"));
            isOver = true;
        }
        if (x.compareTo(end_x) > 0) {
            position.put("x", end_x);
            isOver = true;
        }
        if (y.compareTo(new BigDecimal("50")) < 0) {
            position.put("y", new BigDecimal("50"));
            isOver = true;
        }
        if (y.compareTo(end_y) > 0) {
            position.put("y", end_y);
            isOver = true;
        }
        return isOver;
    }

    /**
     * Stores a canvas cell in the nodeInfo cache under its id, replacing any earlier copy of that
     * cell.
     */
    private void putNodeInfoToCache(Map<String, Object> nodeInfosMap) {
        Map<String, Object> map = null;
        if (this.getPageCache().get("nodeInfo") != null) {
            String nodeInfo = this.getPageCache().get("nodeInfo");
            map = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(nodeInfo);
        } else {
            map = new HashMap<String, Object>(8);
        }
        map.put(nodeInfosMap.get("id").toString(), nodeInfosMap);
        this.getPageCache().put("nodeInfo", SerializationUtils.serializeToBase64(map));
    }

    /**
     * 如果起点横坐标落在多个阶段中，取最后一个，如果终点横坐标落在多个阶段中，取第一个
     *
     * @param milepostList
     * @param b_x
     * @param e_x
     * @param sign
     */
    private String getMilepostStage(List<Map<String, Object>> milepostList, BigDecimal b_x, BigDecimal e_x,
            String sign) {
        String seq_end = null;
        System.out.println();
        for (Map<String, Object> map : milepostList) {
            Object positions = map.get("position");
            String[] split = positions.toString().split(",");
            BigDecimal begin = new BigDecimal(split[0]);
            BigDecimal end = new BigDecimal(split[1]);
            String seq = map.get("seq").toString();
            // A box that matches a stage exactly returns that stage for either sign.
            if ((b_x.compareTo(begin) == 0) && (e_x.compareTo(end) == 0)) {
                return seq;
            } else if ("begin".equals(sign)) {
                // Bounds are inclusive and later matches overwrite earlier ones, so with stages
                // "30,530" and "530,1030" a begin x of 530 resolves to the second stage.
                if (((begin.compareTo(b_x)) <= 0) && (end.compareTo(b_x) >= 0)) {
                    seq_end = seq;
                }
            } else {
                // For the end coordinate the first matching stage wins at once, so an end x of 530
                // resolves to the first stage; a coordinate outside every stage returns null.
                if (((begin.compareTo(e_x)) <= 0) && (end.compareTo(e_x) >= 0)) {
                    return seq;
                }
            }
        }
        return seq_end;
    }

    /**
     * Only role, resource and flownumber get filters here; other registered lookup fields open
     * unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        if (StringUtils.equals("role", name)) {
            this.beforeRoleF7Select(event);
        } else if (StringUtils.equals("resource", name)) {
            this.beforeResourceF7Select(event);
        } else if (StringUtils.equals("flownumber", name)) {
            // 子流程过滤
            this.beforeSubFlowNumberF7Select(event);
        }
    }

    /**
     * 子流程选择,过滤掉已添加过的子流程
     *
     * @param event
     */
    private void beforeSubFlowNumberF7Select(BeforeF7SelectEvent event) {
        DynamicObjectCollection resouces = this.getModel().getEntryEntity("flowsubentryentity");
        if (resouces == null || resouces.isEmpty()) {
            return;
        }
        List<Long> selectedIds = Lists.newArrayListWithCapacity(6);
        for (DynamicObject resource : resouces) {
            long id = resource.getLong("flownumber_id");
            // Rows with no sub-flow chosen hold id 0 and are skipped, so the exclusion lists only
            // real selections.
            if (id != 0) {
                selectedIds.add(id);
            }
        }
        if (selectedIds.size() == 0) {
            return;
        }
        // 将已选中的id参与过滤
        event.getCustomQFilters().add(new QFilter("id", "not in", selectedIds));
    }

    /**
     * 流程节点关联的资源F7选择
     *
     * @param event
     */
    private void beforeResourceF7Select(BeforeF7SelectEvent event) {
        int row = event.getRow();
        String type = (String) this.getModel().getValue("resourcetype", row);
        if (StringUtils.equals("phm_billtemp", type)) {
            this.beforeDataTempF7Select(event);
        }

    }


    /**
     * Published templates only, as publish "2", minus the templates already used by other
     * bill-template resource rows; the publish filter applies even when the grid is empty.
     */
    private void beforeDataTempF7Select(BeforeF7SelectEvent event) {
        // 只显示已发布的模板，并排除已选的单据模板
        event.getCustomQFilters().add(new QFilter("publish", "=", "2"));
        DynamicObjectCollection resouces = this.getModel().getEntryEntity("resourcesubentryentity");
        if (resouces == null || resouces.isEmpty()) {
            return;
        }
        List<Long> selectedIds = Lists.newArrayListWithCapacity(6);
        for (DynamicObject resource : resouces) {
            String resourceType = resource.getString("resourcetype");
            if (StringUtils.equals("phm_billtemp", resourceType)) {
                long id = resource.getLong("resource_id");
                if (id != 0) {
                    selectedIds.add(id);
                }
            }
        }
        if (selectedIds.size() == 0) {
            return;
        }
        event.getCustomQFilters().add(new QFilter("id", "not in", selectedIds));
    }

    /**
     * Restricts the role lookup to audited, enabled roles assigned to the selected row's
     * deliverable. The lookup is cancelled with a tip when no deliverable is chosen or when none
     * of its roles qualify; with no resource row selected it opens unfiltered.
     */
    private void beforeRoleF7Select(BeforeF7SelectEvent event) {
        EntryGrid entryGrid = this.getControl("resourcesubentryentity");
        int[] selectIndexs = entryGrid.getSelectRows();
        if (selectIndexs == null || selectIndexs.length == 0) {
            return;
        }

        int selectIndex = selectIndexs[0];
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("resourcesubentryentity", selectIndex);

        DynamicObject resource = entryRowEntity.getDynamicObject("deliverables");
        if (resource == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择“交付物编码”。", "FlowDefineEditPlugin_18", "mmc-phm-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }
        List<Long> roleIds = getRoleIdsByResource(resource.getLong("id"));
        if (roleIds.isEmpty()) {
            this.getView()
                    .showTipNotification(String.format(
                            ResManager.loadKDString("%s:该交付物未分配角色。", "FlowDefineEditPlugin_19", "mmc-phm-formplugin", new Object[0]),
                            resource.getString("number")));
            event.setCancel(true);
            return;

        }
        QFilter qFilter = new QFilter("id", "in", roleIds);
        event.getCustomQFilters().add(qFilter);
    }

    /**
     * Queries phm_role ids whose entryentity2 lists the resource and which are audited and
     * enabled.
     */
    private List<Long> getRoleIdsByResource(Long resourceId) {
        QFilter resourceFielter = new QFilter("entryentity2.resources", "=", resourceId);
        resourceFielter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
        resourceFielter.and(new QFilter("enable", "=", EnableEnum.ENABLE.getValue()));
        List<Long> roleIds = Lists.newArrayListWithCapacity(4);
        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "phm_role", "id",
                resourceFielter.toArray(), null)) {
            for (Row row : ds) {
                roleIds.add(row.getLong(0));
            }
        }
        return roleIds;
    }

    /**
     * 操作之前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // 获取操作的key
        FormOperate formOperate = (FormOperate) args.getSource();
        if (formOperate instanceof Save || formOperate instanceof Submit) {
            // While processSavePending() is true the platform operation is cancelled, and the operate
            // key is cached so the diverted save knows whether Save or Submit started it.
            if (processSavePending()) {
                this.getPageCache().put("operate", formOperate.getOperateKey());
                this.actionSave();
                args.setCancel(true);
            }
        }
    }

    /**
     * 操作之后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        // 判断是否操作成功
        boolean success = args.getOperationResult() != null && args.getOperationResult().isSuccess();
        if (formOperate instanceof Save || formOperate instanceof Submit) {
            // Both keys are cleared after every Save or Submit, successful or not, so the next one
            // is diverted through the canvas save again.
            this.getPageCache().remove("operate");
            this.getPageCache().remove("hasSaveProcess");
        }
        // A successful submit locks the canvas and a successful unsubmit or unaudit unlocks it; a
        // successful delete clears both canvases.
        if (formOperate instanceof Submit && success) {
            this.lockProcessControl(true);
        }
        if (formOperate instanceof Delete && success) {
            this.clearCanvas();
        }
        if ((formOperate instanceof UnSubmit || formOperate instanceof UnAudit) && success) {
            this.lockProcessControl(false);
        }
    }

    /**
     * Sends a "lock" action to the editing canvas only; process1 receives locked through its init
     * data.
     */
    public void lockProcessControl(boolean lock) {
        CustomControl control = (CustomControl) this.getView().getControl("process");

        Map<String, Object> paramsMap = new HashMap<>(2);
        Map<String, Object> data = new HashMap<>(2);
        data.put("locked", lock);
        paramsMap.put("action", "lock");
        paramsMap.put("data", data);
        control.setData(paramsMap);
    }

    /**
     * True until saveProcess has stored the canvas JSON for the pending operation, that is while
     * hasSaveProcess is missing or empty.
     */
    public boolean processSavePending() {
        String hasSaveProcess = this.getPageCache().get("hasSaveProcess");
        return StringUtils.isEmpty(hasSaveProcess);
    }

    /**
     * 关闭弹窗之前
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the changed flags of the header edit, display and lane fields that mirror entry
        // rows or the canvas, so only real bill changes prompt the user on close. Once
        // confirmCallBack has stored the close key, the else branch turns off the platform's
        // data-change check instead.
        if (this.getPageCache().get("close") == null) {
            DynamicObject dataEntity1 = this.getModel().getDataEntity(true);
            int flowNodeName1 = dataEntity1.getDynamicObjectType().getProperty("flownodename").getOrdinal();
            dataEntity1.getDataEntityState().setBizChanged(flowNodeName1, false);

            int flowNodeCycle1 = dataEntity1.getDynamicObjectType().getProperty("flownodecycle").getOrdinal();
            dataEntity1.getDataEntityState().setBizChanged(flowNodeCycle1, false);

            int focusNode1 = dataEntity1.getDynamicObjectType().getProperty("focusnode").getOrdinal();
            dataEntity1.getDataEntityState().setBizChanged(focusNode1, false);

            int plan1 = dataEntity1.getDynamicObjectType().getProperty("plan").getOrdinal();
            dataEntity1.getDataEntityState().setBizChanged(plan1, false);

            int txtdesc1 = dataEntity1.getDynamicObjectType().getProperty("txtdesc").getOrdinal();
            dataEntity1.getDataEntityState().setBizChanged(txtdesc1, false);

            int flowconf_tag1 = dataEntity1.getDynamicObjectType().getProperty("flowconf_tag").getOrdinal();
            dataEntity1.getDataEntityState().setBizChanged(flowconf_tag1, false);

            int begindates = dataEntity1.getDynamicObjectType().getProperty("begindates").getOrdinal();
            dataEntity1.getDataEntityState().setBizChanged(begindates, false);

            int enddates = dataEntity1.getDynamicObjectType().getProperty("enddates").getOrdinal();
            dataEntity1.getDataEntityState().setBizChanged(enddates, false);

            int nodenumber = dataEntity1.getDynamicObjectType().getProperty("nodenumber").getOrdinal();
            dataEntity1.getDataEntityState().setBizChanged(nodenumber, false);

            int personliables = dataEntity1.getDynamicObjectType().getProperty("personliables_id").getOrdinal();
            dataEntity1.getDataEntityState().setBizChanged(personliables, false);

            int liableorgs = dataEntity1.getDynamicObjectType().getProperty("liableorgs_id").getOrdinal();
            dataEntity1.getDataEntityState().setBizChanged(liableorgs, false);

            int flownodename = dataEntity1.getDynamicObjectType().getProperty("flownodename").getOrdinal();
            dataEntity1.getDataEntityState().setBizChanged(flownodename, false);

            int laneids = dataEntity1.getDynamicObjectType().getProperty("laneids").getOrdinal();
            dataEntity1.getDataEntityState().setBizChanged(laneids, false);

            int lanenames = dataEntity1.getDynamicObjectType().getProperty("lanenames").getOrdinal();
            dataEntity1.getDataEntityState().setBizChanged(lanenames, false);

            int laneorglevels = dataEntity1.getDynamicObjectType().getProperty("laneorglevels_id").getOrdinal();
            dataEntity1.getDataEntityState().setBizChanged(laneorglevels, false);

            int laneprojects = dataEntity1.getDynamicObjectType().getProperty("laneprojects_id").getOrdinal();
            dataEntity1.getDataEntityState().setBizChanged(laneprojects, false);

            int laneremakes = dataEntity1.getDynamicObjectType().getProperty("laneremakes").getOrdinal();
            dataEntity1.getDataEntityState().setBizChanged(laneremakes, false);

            int laneorgs = dataEntity1.getDynamicObjectType().getProperty("laneorgs_id").getOrdinal();
            dataEntity1.getDataEntityState().setBizChanged(laneorgs, false);

            int laneroles = dataEntity1.getDynamicObjectType().getProperty("laneroles_id").getOrdinal();
            dataEntity1.getDataEntityState().setBizChanged(laneroles, false);

            int laneusers = dataEntity1.getDynamicObjectType().getProperty("laneusers_id").getOrdinal();
            dataEntity1.getDataEntityState().setBizChanged(laneusers, false);

            int milepostname = dataEntity1.getDynamicObjectType().getProperty("milepostname").getOrdinal();
            dataEntity1.getDataEntityState().setBizChanged(milepostname, false);
            // Checked after the flags are cleared, so editing a mirror field alone does not
            // prompt.
            if (this.getModel().getDataChanged() == true) {
                e.setCancel(true);
                this.getView().showConfirm(
                        ResManager.loadKDString("数据已经改变，是否继续退出？", "FlowDefineEditPlugin_20", "mmc-phm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("close", this));
            }
        } else {
            e.setCheckDataChange(false);
        }
    }

    /**
     * "close" with Yes marks the page and closes it. "node" with Cancel moves the dragged node
     * back to its cached position and resets its colour.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if ("close".equals(event.getCallBackId()) && event.getResult().equals(MessageBoxResult.Yes)) {
            this.getPageCache().put("close", "");
            this.getView().close();
        } else if ("node".equals(event.getCallBackId()) && event.getResult().equals(MessageBoxResult.Cancel)) {
            // 节点信息更改，取消
            String updateNode = this.getPageCache().get("updateNode");
            String nowNode = this.getPageCache().get("nowNode");
            if (updateNode != null) {
                Map<String, Object> nodeInfos = this.getNodeInfoToCache();
                // The cache still holds the node's pre-move box, because checkNodePosition returns
                // before putNodeInfoToCache on conflict.
                Map<String, Object> nowNodeInfo = (Map<String, Object>) nodeInfos.get(nowNode);
                Object position = nowNodeInfo.get("position");
                this.updateOneNodeColor(nowNode, position, "position");
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        this.copyFlowConf(e);
    }

    /**
     * 复制流程配置
     */
    private void copyFlowConf(EventObject e) {
        BaseModel model = (BaseModel) e.getSource();
        DynamicObject flowDefine = model.getDataEntity();
        String flowConf = flowDefine.getString("flowconf_tag");
        //复制节点
        DynamicObjectCollection flowNodes = flowDefine.getDynamicObjectCollection("flownodeentryentity");
        if (flowNodes == null || flowNodes.isEmpty()) {
            return;
        }
        // One batch of ids for all node rows, used in row order.
        long[] nodeids = ID.genLongIds(flowNodes.size());
        int nodeSize = 0;
        for (DynamicObject node : flowNodes) {
            String nodeId = node.getString("nodeid");
            String uuid = UUID.randomUUID().toString();
            // String.replace swaps every occurrence of the old id in the JSON, including
            // references inside edges.
            flowConf = flowConf.replace(nodeId, uuid);
            node.set("nodeid", uuid);
            long nodeid = nodeids[nodeSize];
            nodeSize += 1;
            node.set("id", nodeid);
            //节点复制交付物实体
            DynamicObjectCollection resources = node.getDynamicObjectCollection("resourcesubentryentity");
            if (resources != null && !resources.isEmpty()) {
                long[] subEntry = ID.genLongIds(resources.size());
                // Deliverable rows receive fresh numbers from the code rule instead of the source
                // bill's numbers.
                String[] codeRules = this.getCodeRules(resources.size());
                int subEntryIndex = 0;
                for (DynamicObject resource : resources) {
                    resource.set("id", subEntry[subEntryIndex]);
                    resource.set("deliverablesnumber", codeRules[subEntryIndex]);
                    subEntryIndex++;
                }
            }
            //节点复制流程实体
            DynamicObjectCollection subFlows = node.getDynamicObjectCollection("flowsubentryentity");
            if (subFlows != null && !subFlows.isEmpty()) {
                long[] subEntry = ID.genLongIds(subFlows.size());
                int subEntryIndex = 0;
                for (DynamicObject subFlow : subFlows) {
                    subFlow.set("id", subEntry[subEntryIndex]);
                    subEntryIndex++;
                }
            }
        }
        flowDefine.set("flowconf_tag", flowConf);
    }

    /**
     * 责任人字段变化
     * 设置执行数量并按责任人更新上级
     */
    private void personliableFiledChange(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        MulBasedataDynamicObjectCollection mulBasedataDynamicObjectCollection = (MulBasedataDynamicObjectCollection) newValue;
        EntryGrid entryGrid = this.getControl("resourcesubentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        int selectRow = selectRows[0];
        List<Long> userlist = new ArrayList<Long>(8);
        // Collects the ids of the persons now in depersonliable from the new multi-value
        // collection.
        for (DynamicObject dynamicObject : mulBasedataDynamicObjectCollection) {
            userlist.add(dynamicObject.getLong("fbasedataid_id"));
        }
        // 执行次数规则
        this.setControlNum(selectRow);
        // Looks up each person's main org, then the director of those orgs for the persons, and
        // stores the directors as the row's superior, written inside init so no further change
        // handler runs.
        List<Long> managerOrglist = this.getMainOrg(userlist);
        Map<Long, Long> userDirector = FlowActiveUtil.getUserDirector(managerOrglist, userlist);
        Object[] userPkid = this.getSuperiorValue(userDirector);
        this.getModel().beginInit();
        this.getModel().setValue("superior", userPkid, selectRow);
        this.getModel().endInit();
        this.getView().updateView("superior", selectRow);
    }

    /**
     * 控制条件为空时设置执行数量为1
     */
    private void setControlNum(int selectRow) {
        Object controlconf = this.getModel().getValue("controlconf", selectRow);
        // Only an empty string triggers the default; a null condition is left as it is. The
        // default puts a one-execution text and its matching formula on the row.
        if (controlconf != null && controlconf.toString().isEmpty()) {
            this.getModel().setValue("controlconf", ResManager.loadKDString("执行数量=1", "FlowDefineEditPlugin_21", "mmc-phm-formplugin", new Object[0]),
                    selectRow);
            this.getModel().setValue("formula", "perform_number;1;1", selectRow);
        }
    }

    /**
     * Collects the director ids in map iteration order; the same director reached through several
     * persons is added again each time.
     */
    private Object[] getSuperiorValue(Map<Long, Long> userDirector) {
        Object[] userPkid = new Object[userDirector.size()];
        int i = 0;
        for (Map.Entry<Long, Long> mapEntry : userDirector.entrySet()) {
            userPkid[i] = mapEntry.getValue();
            i++;
        }
        return userPkid;
    }

    /**
     * 返回userlist中人员的主组织id集合
     *
     * @param userlist 人员的id集合
     */
    private List<Long> getMainOrg(List<Long> userlist) {
        List<Long> managerOrglist = new ArrayList<Long>(8);
        List<Map<Long, Long>> userMainOrgId = UserServiceHelper.getUserMainOrgId(userlist);
        // For each result map only the first person of userlist found in it contributes an org id.
        for (Map<Long, Long> map : userMainOrgId) {
            for (Long userId : userlist) {
                if (map.containsKey(userId)) {
                    managerOrglist.add(map.get(userId));
                    break;
                }
            }
        }
        return managerOrglist;
    }

    /**
     * 角色字段改变事件
     */
    private void roleFiledChange(PropertyChangedArgs e) {
        // Adds every user of the newly chosen roles to the row's responsible persons; writing
        // depersonliable then runs personliableFiledChange, which sets the superiors.
        List<Long> roleUsers = this.getRoleUsers(e);
        this.setDepersonliableValue(roleUsers);
    }

    /**
     * 设置责任人值
     */
    private void setDepersonliableValue(List<Long> roleUsers) {
        EntryGrid entryGrid = this.getControl("resourcesubentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        int selectRow = selectRows[0];
        // 取出已有的
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("resourcesubentryentity", selectRow);
        MulBasedataDynamicObjectCollection mulBasedataDynamicObjectCollection = (MulBasedataDynamicObjectCollection) entryRowEntity.get("depersonliable");

        // Existing persons come first and the role users follow; ids already present are added
        // again, not merged.
        int size = mulBasedataDynamicObjectCollection.size() + roleUsers.size();
        Object[] pkId = new Object[size];
        int i = 0;
        for (DynamicObject dynamicObject : mulBasedataDynamicObjectCollection) {
            pkId[i] = dynamicObject.getLong("fbasedataid_id");
            i++;
        }
        for (Long l : roleUsers) {
            pkId[i] = l;
            i++;
        }
        // Written outside init on purpose of the change chain: propertyChanged then routes
        // depersonliable to personliableFiledChange.
        this.getModel().setValue("depersonliable", pkId, selectRow);
    }

    /**
     * 返回新选角色下的全部用户
     */
    private List<Long> getRoleUsers(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        MulBasedataDynamicObjectCollection mudyn = (MulBasedataDynamicObjectCollection) newValue;
        List<Long> allUserByRole = new ArrayList<>();
        for (DynamicObject dynamicObject : mudyn) {
            // Each role contributes all of its users; users found through several roles are added
            // once per role.
            allUserByRole.addAll(RoleUtils.getAllUserByRole(dynamicObject.getLong("fbasedataid_id")));
        }
        return allUserByRole;
    }

    /**
     * Copies a header lane field into the selected lane row; a changed lane name is also pushed to
     * the canvas cell. Without a selected lane row nothing happens.
     */
    private void setLaneEntryentityValue(PropertyChangedArgs e, String key) {
        ChangeData changeSet = e.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        EntryGrid entryGrid = this.getControl("laneentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        int selectRow = selectRows[0];
        // 取出已有的
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("laneentryentity", selectRow);
        // 泳道名称
        if (StringUtils.equals("lanenames", key)) {
            String laneId = (String) entryRowEntity.get("laneid");
            this.updateOneNode(laneId, newValue.toString(), "name");
        }
        // 去掉字段名末尾的 s 得到分录字段名
        String value = key.substring(0, key.length() - 1);
        this.getModel().beginInit();
        entryRowEntity.set(value, newValue);
        this.getModel().endInit();
        this.getView().updateView(value, selectRow);
    }


    /**
     * Row cycle checks: the warning cycle may not exceed the header node cycle, and the
     * serious-overdue cycle may not be shorter than the row's overdue cycle. With a node cycle of
     * 10, a warning of 12 is put back to its old value. Without a reference value only a tip is
     * shown.
     */
    private void judgeDate(PropertyChangedArgs e, String key) {
        ChangeData changeSet = e.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        Object oldValue = changeSet.getOldValue();
        EntryGrid entryGrid = this.getControl("resourcesubentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        int selectRow = selectRows[0];
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("resourcesubentryentity", selectRow);
        // Equality is allowed: a warning cycle equal to the node cycle passes, as does a
        // serious-overdue cycle equal to the overdue one.
        if (StringUtils.equals("warningcycle", key)) {
            Object value = this.getModel().getValue("flownodecycle");
            if (value == null || ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写节点周期。", "FlowDefineEditPlugin_22", "mmc-phm-formplugin", new Object[0]));
                return;
            }
            if (((BigDecimal) value).compareTo((BigDecimal) newValue) < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("预警周期应小于节点周期。", "FlowDefineEditPlugin_23", "mmc-phm-formplugin", new Object[0]));
                entryRowEntity.beginInit();
                entryRowEntity.set("warningcycle", oldValue);
                entryRowEntity.endInit();
                this.getView().updateView("warningcycle", selectRow);
            }
        } else if (StringUtils.equals("seriousoverduecycle", key)) {
            Object value = entryRowEntity.get("overduecycle");
            if (value == null || ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写逾期周期。", "FlowDefineEditPlugin_24", "mmc-phm-formplugin", new Object[0]));
                return;
            }
            if (((BigDecimal) value).compareTo((BigDecimal) newValue) > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("严重逾期周期应大于逾期周期。", "FlowDefineEditPlugin_25", "mmc-phm-formplugin", new Object[0]));
                entryRowEntity.beginInit();
                entryRowEntity.set("seriousoverduecycle", oldValue);
                entryRowEntity.endInit();
                this.getView().updateView("seriousoverduecycle", selectRow);
            }
        }

    }

    /**
     * Editing a condition display field by hand drops the stored condition tag of the selected
     * resource row; a new tag comes only from the selection dialog.
     */
    private void conditionChange(String key) {
        EntryGrid entryGrid = this.getControl("resourcesubentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        int selectRow = selectRows[0];
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("resourcesubentryentity", selectRow);
        if (StringUtils.equals(key, "showfrontcondition")) {
            entryRowEntity.set("frontcondition_tag", null);
        } else {
            entryRowEntity.set("aftercondition_tag", null);
        }

    }

    /**
     * Copies a header node field (sign is the row field, showSign the header field) into the
     * selected node row; without a selected node row the header value is cleared again.
     */
    private void nodeFiledChange(PropertyChangedArgs e, String sign, String showSign) {
        Object newData = e.getChangeSet()[0].getNewValue();
        EntryGrid entryGrid = this.getControl("flownodeentryentity");
        int[] selectIndexs = entryGrid.getSelectRows();
        if (selectIndexs == null || selectIndexs.length == 0) {
            this.getModel().beginInit();
            this.getModel().setValue(showSign, null);
            this.getModel().endInit();
            this.getView().updateView(showSign);
            return;

        }
        int select = selectIndexs[0];
        this.getModel().beginInit();
        this.getModel().setValue(sign, newData, select);
        this.getModel().endInit();
        this.getView().updateView(sign, select);
    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        if ("resourcesubentryentity".equals(name)) {
            // Each new resource row gets the next number from the code rule; with an empty result
            // the row keeps no number.
            String codeRuleNumber = getCodeRule();
            if (codeRuleNumber != null
                    && !codeRuleNumber.isEmpty()) {
                RowDataEntity rowDataEntity = e.getRowDataEntities()[0];
                this.getModel().setValue("deliverablesnumber", codeRuleNumber, rowDataEntity.getRowIndex());
            }
        } else if ("excutesubentryentity".equals(name)) {
            RowDataEntity rowDataEntity = e.getRowDataEntities()[0];
            DynamicObject dynamicObject = rowDataEntity.getDataEntity().getDynamicObject("exflownumber");
            List<String> initFlowModel = addFlowModel();
            if (dynamicObject != null && initFlowModel.contains(dynamicObject.getString("entrabill"))) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"exflowdelete"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"exflowdelete", "exflownumber", "excutesubentryentity"});
            }
        }
    }

    /**
     * After deleting execution rows the delete button follows the row that is now current.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        if ("excutesubentryentity".equals(name)) {
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("excutesubentryentity");
            setExflowdeleteButtonVisable(entryCurrentRowIndex);
        }
    }

    /**
     * Deleting resource rows is refused when any of them is still referenced by a front or after
     * condition.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        if ("resourcesubentryentity".equals(name)) {
            List<String> tipList = judgeIsNeedDelete(e);
            produceTip(e, tipList);
        }
    }

    /**
     * 生成提示语信息，有提示时取消删除
     *
     * @param e
     * @param tipList
     */
    private void produceTip(BeforeDeleteRowEventArgs e, List<String> tipList) {
        if (tipList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String s : tipList) {
                sb.append(s).append("\n");
            }
            // One dialog lists every blocked row, and the whole deletion is cancelled, including
            // rows that had no reference.
            this.getView().showConfirm(ResManager.loadKDString("删除失败", "FlowDefineEditPlugin_26", "mmc-phm-formplugin", new Object[0]), sb.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
            e.setCancel(true);
        }
    }

    /**
     * 判断任务是否可以被删除
     *
     * @param e
     * @return tip 提示信息
     */
    private List<String> judgeIsNeedDelete(BeforeDeleteRowEventArgs e) {
        int[] rowIndexs = e.getRowIndexs();
        Map<String, Map<String, List<String>>> quoteCache = this.getQuoteCache();
        List<String> tipList = new ArrayList<>(8);
        // Each row is checked against the quote cache, and its deliverables number is looked up in
        // every row's condition lists.
        for (int rowIndex : rowIndexs) {
            boolean isCon = true;
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("resourcesubentryentity", rowIndex);
            String deliverablesNumber = entryRowEntity.getString("deliverablesnumber");
            for (Map.Entry<String, Map<String, List<String>>> mapEntry : quoteCache.entrySet()) {
                if (!isCon) {
                    break;
                }
                String key = mapEntry.getKey();
                Map<String, List<String>> quoteTasks = mapEntry.getValue();
                for (Map.Entry<String, List<String>> quoteTask : quoteTasks.entrySet()) {
                    String taskNumber = quoteTask.getKey();
                    List<String> quoteTaskList = quoteTask.getValue();
                    // The first reference found for a row gives its tip and the search for that
                    // row stops; the tip names the referenced number and the referencing row's
                    // number.
                    if (quoteTaskList.contains(deliverablesNumber)) {
                        String tip;
                        if ("select".equals(key)) {
                            tip = String.format(ResManager.loadKDString("交付物编码为：%1s的任务已被编码为：%2s的前置条件所引用。", "FlowDefineEditPlugin_27", "mmc-phm-formplugin", new Object[0]), deliverablesNumber, taskNumber);
                        } else {
                            tip = String.format(ResManager.loadKDString("交付物编码为：%1s的任务已被编码为：%2s的后置条件所引用。", "FlowDefineEditPlugin_28", "mmc-phm-formplugin", new Object[0]), deliverablesNumber, taskNumber);
                        }
                        // 一行只需一条提示，找到引用后不再继续查找
                        tipList.add(tip);
                        isCon = false;
                        break;
                    }
                }
            }
        }
        return tipList;
    }

    /**
     * 获取当前任务编码单个编码
     */
    private String getCodeRule()
    {
        // 创建新的数据
        DynamicObject newBill = ORM.create().newDynamicObject("phm_orglevelgroup");

        // The number comes from the code rule of phm_orglevelgroup for the current org, applied to
        // a blank object of that type.
        String codeRuleNumber = CodeRuleServiceHelper.getNumber("phm_orglevelgroup", newBill, String.valueOf(RequestContext.get().getOrgId()));

        return codeRuleNumber;
    }


    /**
     * Fetches nums numbers in one call with the same code rule, one per copied deliverable row in
     * order.
     */
    private String[] getCodeRules(int nums)
    {
        // 创建新的数据
        DynamicObject newBill = ORM.create().newDynamicObject("phm_orglevelgroup");

        String[] codeRuleNumber = CodeRuleServiceHelper.getBatchNumber("phm_orglevelgroup", newBill, String.valueOf(RequestContext.get().getOrgId()), nums);

        return codeRuleNumber;
    }

    /**
     * 里程碑编码发生变化保存值并对编码发生的变化做处理
     *
     */

    private void milepostChange(PropertyChangedArgs e) {
        milepostFlexVisable(true, "milepost");
        Object newData = e.getChangeSet()[0].getNewValue();
        DynamicObject dynamicObject = queryMilepost(newData);
        // Changing the milepost discards all node and resource rows, because their positions and
        // spans refer to the old stages.
        this.getModel().deleteEntryData("flownodeentryentity");
        this.getModel().deleteEntryData("resourcesubentryentity");

        if (dynamicObject != null) {
            setMilepostFieldValue(dynamicObject);
            List<Map<String, Object>> meilpostListMessage = calcStageWidth(dynamicObject);
            // The node geometry cache goes too; middleFullStage and modelMessage keep their
            // entries until nodes are rebuilt.
            this.getPageCache().remove("nodeInfo");
            if (meilpostListMessage != null) {
                // Sign "2" keeps getMapData from reading the old saved graph, so the canvas shows
                // only the new stages.
                Map<String, Object> mapData = getMapData("2", meilpostListMessage);
                setCusData(mapData);
            }
        }

    }

    /**
     * 根据阶段类型不同,按照比例分配阶段宽度或者长度并返回阶段信息
     *
     * @param dynamicObject
     */
    private List<Map<String, Object>> calcStageWidth(DynamicObject dynamicObject) {
        Object milepoststagetype = getModel().getValue("milepoststagetype");
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        List<Map<String, Object>> list = new ArrayList<>();
        if (dynamicObjectCollection.size() == 0) {
            return list;
        }
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject dynamicObject1 : dynamicObjectCollection) {
            Map<String, Object> map = new HashMap<>(8);
            BigDecimal baselenth = dynamicObject1.getBigDecimal("baselenth");
            map.put("id", dynamicObject1.getString("id"));
            map.put("stagename", dynamicObject1.getString("stagename"));
            map.put("begintime", dynamicObject1.get("begintime"));
            map.put("endtime", dynamicObject1.get("endtime"));
            map.put("baselength", baselenth);
            map.put("seq", dynamicObject1.getInt("seq"));
            total = total.add(baselenth);
            list.add(map);
        }
        if (milepoststagetype != null) {
            BigDecimal size = BigDecimal.valueOf(list.size());
            // Equal widths keep 4 decimals rounded down: 3 stages give 653.3333 each.
            BigDecimal width = new BigDecimal("1960").divide(size, 4, RoundingMode.DOWN);
            for (Map<String, Object> map : list) {
                if ("2".equals(milepoststagetype.toString())) {
                    map.put("length", width);
                } else if ("1".equals(milepoststagetype.toString())) {
                    // Shares are rounded up to 4 decimals, so the widths may slightly exceed 1960:
                    // day counts 10, 20 and 30 give 0.1667, 0.3334 and 0.5, which is 326.732,
                    // 653.464 and 980, a total of 1960.196.
                    BigDecimal divide = ((BigDecimal) map.get("baselength")).divide(total, 4, RoundingMode.UP);
                    map.put("length", divide.multiply(new BigDecimal(1960)));
                }
            }
        }
        return list;
    }

    /**
     * 将里程碑信息保存在界面上的编号，名称等字段上
     *
     * @param dynamicObject
     */

    private void setMilepostFieldValue(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return;
        }
        // The values go through setValue; propertyChanged has no branch for these milepost fields,
        // so no handler runs.
        this.getModel().setValue("milepostnumber", dynamicObject.get("number"));
        this.getModel().setValue("milepostname", dynamicObject.get("name"));
        this.getModel().setValue("milepostproject", dynamicObject.get("project"));
        this.getModel().setValue("milepostcontract", dynamicObject.get("contract"));
        this.getModel().setValue("milepoststatus", dynamicObject.get("status"));
        this.getModel().setValue("milepostenable", dynamicObject.get("ENABLE"));
        this.getModel().setValue("milepostuserliable", dynamicObject.get("userliable"));
        this.getModel().setValue("milepostliableorg", dynamicObject.get("liableorg"));
        this.getModel().setValue("milepostbegintimes", dynamicObject.get("begintimes"));
        this.getModel().setValue("milepostendtimes", dynamicObject.get("endtimes"));
        this.getModel().setValue("milepostcreateorg", dynamicObject.get("createorg"));
        this.getModel().setValue("milepostcreator", dynamicObject.get("creator"));
        this.getModel().setValue("milepostcreatetime", dynamicObject.get("createtime"));
        this.getModel().setValue("milepostremarks", dynamicObject.get("remarks"));
    }

    /**
     * 按所选里程碑的id加载完整的里程碑信息
     *
     * @param newData
     */
    private DynamicObject queryMilepost(Object newData) {
        DynamicObject dynamicObject = null;
        if (newData != null) {
            // Reads the id of the selected milepost object and reloads the full phm_milepost
            // record with its stage entries.
            Object id = ((DynamicObject) newData).get("id");
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, "phm_milepost");
        }
        return dynamicObject;
    }

    /**
     * 查找所有已审核且可用的里程碑
     *
     * @return Map<String, String>, Key是id，value是name
     */
    private Map<String, String> queryAllMilepost() {
        // Only numbered mileposts in status "C" that are enabled appear in the dropdown.
        DynamicObjectCollection mileposts = QueryServiceHelper.query("phm_milepost", "id,name,number",
                new QFilter[]{new QFilter("number", "!=", null).and("status", "=", "C")
                        .and("enable", "=", "1")});
        Map<String, String> map = new HashMap<>(8);
        for (DynamicObject dynamicObject : mileposts) {
            map.put(dynamicObject.getString("id"), dynamicObject.getString("name"));
        }
        return map;
    }


    /**
     * 解析图形信息，按需重算节点位置与时间，按需写入自定义控件，并返回图形信息的json
     *
     * @param eventArgs
     */

    private String setOtherTabStyle(String eventArgs, String sign, Boolean isInclude) {
        Map<String, Object> nodeInfo = (Map<String, Object>) SerializationUtils.fromJsonString(eventArgs, Map.class);
        CustomControl control = this.getControl("process1");
        Map<String, Object> map = new HashMap<>();
        map.put("time", new Date());
        map.put("action", "init");
        Map<String, Object> dataMap = new HashMap<>();
        Map<String, Object> astrictPosition = getAstrictPosition();
        List<Map<String, String>> milepostList = getMilepostOption();
        dataMap.put("astrictPosition", astrictPosition);
        dataMap.put("milepostOption", milepostList);

        Map<String, List<Map<String, Object>>> cells = (Map<String, List<Map<String, Object>>>) nodeInfo.get("graphData");
        List<Map<String, Object>> nodeMessages = cells.get("cells");
        // nodeMessages are the cell maps inside nodeInfo itself, so setDataToCells edits the
        // parsed graph in place and the returned JSON carries the new x and width.
        if (isInclude) {
            Map<String, Map<String, Object>> stringListMap = rankNodeAndCalcTime(nodeMessages, eventArgs);
            setDataToCells(nodeMessages, stringListMap);
        }
        dataMap.put("graphData", nodeInfo.get("graphData"));
        // Only "setCus" draws process1; the "save" call from saveProcess just returns the
        // recomputed JSON for sysflowconf_tag.
        if ("setCus".equals(sign)) {
            dataMap.put("locked", Boolean.TRUE);
            map.put("data", dataMap);
            control.setData(map);
        }

        String nodeInfo_save = JsonUtil.toJsonString(nodeInfo);
        return nodeInfo_save;
    }


    /**
     * @description: 将页面中排序信息写入到对应的图形上并更新页面上看到的排序信息
     * @param nodeMessages
     * @param stringListMap
     * @return: void
     */
    private void setDataToCells(List<Map<String, Object>> nodeMessages, Map<String, Map<String, Object>> stringListMap) {
        for (Map<String, Object> map : nodeMessages) {
            String id = (String) map.get("id");
            if (stringListMap.containsKey(id)) {
                Map<String, Object> maps = stringListMap.get(id);
                // 位置信息
                Map<String, Object> position = (Map<String, Object>) map.get("position");
                // 大小信息
                Map<String, Object> size = (Map<String, Object>) map.get("size");
                BigDecimal begin_position = (BigDecimal) maps.get("begin_position");
                BigDecimal end_position = (BigDecimal) maps.get("end_position");
                // 将节点的开始、结束时间写入分录并刷新界面
                setBeginAndEndTime(maps, id);
                if (end_position != null && begin_position != null) {
                    // The new width is end minus begin, and both x and width change only when both
                    // positions were computed; the y position is never changed.
                    BigDecimal width = end_position.subtract(begin_position);
                    position.put("x", maps.get("begin_position"));
                    size.put("width", width);
                }
            }
        }
    }

    /**
     * @description: 设置对应节点的开始与结束时间
     * @param maps
     * @param id
     * @return: void
     */
    private void setBeginAndEndTime(Map<String, Object> maps, String id) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("flownodeentryentity");
        for (DynamicObject dynamicObject : entryEntity) {
            String nodeId = dynamicObject.getString("nodeid");
            if (nodeId.equals(id)) {
                // 当前行的序号，行下标为序号减一
                int seq = dynamicObject.getInt("seq");
                Date beginTime = (Date) maps.get("beginTime");
                Date endTime = (Date) maps.get("endTime");
                // Written through setValue, which leaves the header date fields holding the last
                // matched node's dates; the row dates go to row seq-1.
                this.getModel().setValue("begindates", beginTime);
                this.getModel().setValue("begindate", beginTime, seq - 1);
                this.getModel().setValue("enddates", endTime);
                this.getModel().setValue("enddate", endTime, seq - 1);
                this.getView().updateView("begindate", seq - 1);
                this.getView().updateView("enddate", seq - 1);
                this.getView().updateView("begindates");
                this.getView().updateView("enddates");
            }
        }
    }




    /**
     * Opening tabpageap1 asks the canvas to save with tabselect "1", so saveProcess computes and
     * draws the schedule, and locks the cycle field. Any other tab sets tabselect "2" and redraws
     * the editing canvas from the saved graph without rebuilding node caches.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if ("tabpageap1".equals(tabKey)) {
            // 在切换tab之前进行数据保存
            actionSave();
            this.getPageCache().put("tabselect", "1");
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"flownodecycle"});
        } else {
            this.getPageCache().put("tabselect", "2");
            Map<String, Object> mapData = getMapData("1", null);
            setCusData(mapData);
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"flownodecycle"});
        }
    }







    /**
     * 节点从上到下排序并计算排期
     * @param nodeMessages  节点信息列表
     * @param eventArgs   流程图参数字符串
     * @return   节点id以及其计算好的排期
     */
    private Map<String,Map<String, Object>> rankNodeAndCalcTime(List<Map<String, Object>> nodeMessages,String eventArgs){
        // Builds the schedule from the cached spans, cycles and minimum cycles plus the graph's
        // parent and child relations, returning for each node id its begin and end time and its
        // begin and end position.
        FlowNode flowNodes = FlowUtils.resolveFlowTree(eventArgs);                    //nodes==>树结构
        Map<String, List<String>> childRelations = FlowUtils.getChildRelations(eventArgs);      //父节点--子节点依赖
        Map<String, List<String>> parentRelations = FlowUtils.getParentRelations(eventArgs);    //子节点--父节点依赖
        // Progress "0" runs a forward pass from the roots, "1" places isolated nodes and then runs
        // a backward pass from the end nodes, and any other value runs both and averages them.
        String progress = (String) this.getModel().getValue("progress");                        //典型进度
        List<Map<String, Object>> milepostList = this.getMilepostListToCache();                 //要标注的区间列表
        Map<String, Map<String, Object>> modelMessage = this.getModelMessageToCache();
        Map<String, BigDecimal> minCycle = getMinCycle(modelMessage);                                //每个节点的最小周期
        Map<String, List<Integer>> middleFullStageMap = this.getMiddleFullStageToCache();          //每个节点对应的要跨越的区间段
        Map<String, BigDecimal> nodeCycle = this.getNodeCycle();                                //节点周期
        Map<String, Map<String, BigDecimal>> nodeInfo = getNodeInfo(nodeMessages);
        Map<String, List<Map<String, Object>>> newNodeInfo = new HashMap<>();      //存储已经计算排期的节点
        Map<String, Map<String, Object>> newNodePostion = new HashMap<>();         //存储节点id和其最新的排期
        //典型进度：0:经典网络；1:关键链；其他:均衡曲线
        if("0".equals(progress)){
            //经典网络
            getNodePosition(flowNodes,middleFullStageMap,nodeCycle,nodeInfo,newNodeInfo,milepostList,parentRelations,newNodePostion,minCycle);
        }else if("1".equals(progress)){
            //关键链
            List<String> aloneList = FlowUtils.getAloneNodeIds(childRelations, flowNodes,parentRelations);     //孤立节点Id
            //孤立节点排期
            rankAloneNode(middleFullStageMap,nodeCycle,nodeInfo, newNodeInfo, milepostList,minCycle,aloneList,newNodePostion);
            //最后一个节点排期
            Set<String> endNodes = FlowUtils.getLastOrBeginNodeIds(childRelations,parentRelations,"end");
            // rankEnd starts at the end nodes and walks up through parents, so each parent is
            // limited by the earliest scheduled start among its children.
            rankEnd(middleFullStageMap,nodeCycle,nodeInfo,newNodeInfo,milepostList,parentRelations,childRelations,minCycle,endNodes,newNodePostion);
        }else{
            //计算最早节点的排期
            Map<String,Map<String, Object>> earliestNodePostion = new HashMap<>();
            // Forward results go to a separate map, but newNodeInfo is shared, so the backward
            // passes below also see the forward records when they look up related nodes.
            getNodePosition(flowNodes,middleFullStageMap,nodeCycle,nodeInfo,newNodeInfo,milepostList,parentRelations,earliestNodePostion,minCycle);
            //计算最晚节点的排期
            //孤立节点排期
            List<String> aloneList = FlowUtils.getAloneNodeIds(childRelations, flowNodes,parentRelations);     //孤立节点Id
            rankAloneNode(middleFullStageMap,nodeCycle,nodeInfo, newNodeInfo, milepostList,minCycle,aloneList,newNodePostion);
            //最后一个节点排期
            Set<String> endNodes = FlowUtils.getLastOrBeginNodeIds(childRelations,parentRelations,"end");
            rankEnd(middleFullStageMap,nodeCycle,nodeInfo,newNodeInfo,milepostList,parentRelations,childRelations,minCycle,endNodes,newNodePostion);
            //平均曲线
            Map<String,Map<String, Object>> nodePostion = new HashMap<>();
            // Averages the forward and backward results node by node while walking the tree from
            // its roots.
            averageStar(flowNodes,earliestNodePostion,newNodePostion,nodePostion);
            // The averaged schedule replaces the backward one as the result.
            newNodePostion.clear();
            newNodePostion.putAll(nodePostion);
        }
        return newNodePostion;
    }


    /**
     * Midpoint of the forward and backward schedules for each node in tree order: begin positions
     * 100 and 200 give 150, and the times average in milliseconds before being cut to whole
     * seconds. A child missing from the forward results stops the loop at that level.
     */
    private void averageStar(FlowNode flowNodes,Map<String,Map<String, Object>> earliestNodePostion,Map<String, Map<String, Object>> newNodePostion,Map<String,Map<String, Object>> nodePostion){
        List<FlowNode> children = flowNodes.getChildren();
        for (FlowNode flowNode : children) {
            Map<String, Object> timeAndPositionMap = new HashMap<>(8);
            String id = flowNode.getId();
            Map<String,Object> earliestmap = earliestNodePostion.get(id);
            if(earliestmap==null){
                return;
            }
            Map<String,Object> end_map = newNodePostion.get(id);
            BigDecimal beginposition_ear = (BigDecimal) earliestmap.get("begin_position");
            BigDecimal endposition_ear = (BigDecimal) earliestmap.get("end_position");
            BigDecimal beginposition_end = (BigDecimal) end_map.get("begin_position");
            BigDecimal endposition_end = (BigDecimal) end_map.get("end_position");

            Date beginTime_ear = (Date) earliestmap.get("beginTime");
            Date endTime_ear = (Date) earliestmap.get("endTime");
            Date beginTime_end = (Date) end_map.get("beginTime");
            Date endTime_end = (Date) end_map.get("endTime");

            BigDecimal beginposition_new = (beginposition_ear.add(beginposition_end)).divide(new BigDecimal("2"),4 , RoundingMode.HALF_UP);
            BigDecimal endposition_new = (endposition_ear.add(endposition_end)).divide(new BigDecimal("2"),4,RoundingMode.HALF_UP);

            // The timestamp sum is done in long arithmetic before BigDecimal, and the average
            // keeps 4 decimals before longValue drops them.
            Date beginTime_new = longTimeToDate(new BigDecimal(beginTime_ear.getTime() + beginTime_end.getTime()).divide(new BigDecimal("2"),4,RoundingMode.HALF_UP).longValue());
            Date endTime_new = longTimeToDate(new BigDecimal(endTime_ear.getTime() + endTime_end.getTime()).divide(new BigDecimal("2"),4,RoundingMode.HALF_UP).longValue());

            timeAndPositionMap.put("beginTime",beginTime_new);
            timeAndPositionMap.put("endTime",endTime_new);
            timeAndPositionMap.put("begin_position",beginposition_new);
            timeAndPositionMap.put("end_position",endposition_new);
            nodePostion.put(id, timeAndPositionMap);
            averageStar(flowNode,earliestNodePostion,newNodePostion,nodePostion);
        }
    }

    /**
     * Takes "min" from each node's cached position entry, the minimum cycle computed by
     * calcCycleRnage for the node's span.
     */
    private Map<String,BigDecimal> getMinCycle(Map<String, Map<String, Object>> modelMessage){
        Map<String, BigDecimal> minCycleMap = new HashMap<>(8);
        for(Map.Entry<String,Map<String, Object>> mapEntry:modelMessage.entrySet()){
            Map<String, Object> value = mapEntry.getValue();
            minCycleMap.put(mapEntry.getKey(),(BigDecimal) value.get("min"));
        }
        return minCycleMap;
    }


    /**
     * 经典网络情况下节点排期
     */
    private void getNodePosition(FlowNode flowNodes, Map<String, List<Integer>> middleFullStageMap, Map<String, BigDecimal> nodeCycle, Map<String, Map<String, BigDecimal>> nodeInfo, Map<String, List<Map<String, Object>>> newNodeInfo, List<Map<String, Object>> milepostList, Map<String, List<String>> parentRelations, Map<String, Map<String, Object>> newNodePos, Map<String,BigDecimal> minCycleMap) {
        List<FlowNode> children = flowNodes.getChildren();
        for (FlowNode flowNode : children) {
            Date beginTime = null;
            Date endTime = null;
            BigDecimal begin_position = null;
            BigDecimal end_position = null;
            Map<String, Object> timeAndPositionMap = new HashMap<>(4);
            String id = flowNode.getId();
            // Stage span of the node as cached by calcMiddleFullStage; stage.get(0) is the first
            // stage the node touches.
            List<Integer> stage = middleFullStageMap.get(id);
            if(stage==null){
                return;
            }
            int fullStageSize = stage.size();
            Map<String, Object> milepostMap = getMilepostMap(stage.get(0),milepostList);
            Map<String, BigDecimal> nodeMessge = nodeInfo.get(id);
            BigDecimal begin_node = nodeMessge.get("begin");
            BigDecimal width_node = nodeMessge.get("width");
            begin_node.add(width_node);

            BigDecimal baselength_me = (BigDecimal) milepostMap.get("baselength");
            Date begintime_me = (Date) milepostMap.get("begintime");
            Date endtime_me = (Date) milepostMap.get("endtime");

            BigDecimal cycle = nodeCycle.get(id);
            BigDecimal minCycle = minCycleMap.get(id);
            //计算父节点的最晚结束时间（用来和本节点的排期做比较，若本节点的开始时间早于父节点的最晚结束时间，则需要从父节点的最晚结束时间开始重新计算）
            //也防止上方和左方的节点相交
            Map<String,Object> parentNodeEndTime = getParentNodeEndTime(id,parentRelations,newNodeInfo,"endTime");
            if(fullStageSize>1){
                Map<String, Object> milepostMap_last = getMilepostMap(stage.get(fullStageSize-1),milepostList);
                if(fullStageSize==2){
                    // Two stages, first stage shorter than the cycle: start at the first stage's
                    // begin, or later if a parent ends later, and put the remaining days into the
                    // second stage. With a first stage Jan 1 to Jan 11 and a 12-day cycle, 2 days
                    // spill over, so the end position is the second stage's begin plus 2 × its
                    // pixels per day.
                    if(baselength_me.compareTo(cycle)<0){
                        beginTime = begintime_me;
                        beginTime = getRankBeginTime(parentNodeEndTime, beginTime);
                        long stage_l = endtime_me.getTime() - beginTime.getTime();
                        BigDecimal cycle_l = cycle.multiply(new BigDecimal(DAY));
                        //  剩余时长（毫秒）
                        BigDecimal surplus_l = cycle_l.subtract(new BigDecimal(stage_l));
                        //  剩余时长转化为天数
                        BigDecimal day_stage = surplus_l.divide(new BigDecimal(DAY),4,RoundingMode.HALF_UP);
                        //  最后一个区间的画布长度
                        BigDecimal lengthDay = getLengthDay(milepostMap_last);
                        BigDecimal multiply = day_stage.multiply(lengthDay);
                        BigDecimal begin = getSageBeginOrEndPosition(milepostMap_last,"begin");
                        end_position = begin.add(multiply);
                        if(parentNodeEndTime.size()==0){
                            begin_position = getSageBeginOrEndPosition(milepostMap,"begin");
                        }else{
                            begin_position = (BigDecimal) parentNodeEndTime.get("end_position");
                        }

                    }else{
                        //从区间结束时间按周期向前推算开始时间
                        beginTime = calcEndTime(endtime_me,cycle,"end");
                        //判断上下级是否冲突
                        beginTime = getRankBeginTime(parentNodeEndTime,beginTime);
                        long stage_l = endtime_me.getTime() - beginTime.getTime();
                        BigDecimal cycle_l = cycle.multiply(new BigDecimal(DAY));
                        // Starting cycle days before the first stage ends, a parent can push the
                        // start later. If the remaining time in the first stage is then shorter
                        // than the cycle, the extra days go into the second stage; otherwise the
                        // node ends exactly at the first stage's end.
                        if(cycle_l.compareTo(new BigDecimal(stage_l))>0){
                            // 超出部分落在最后一个区间，从其开始点向后计算
                            BigDecimal surplus_l = cycle_l.subtract(new BigDecimal(stage_l));
                            BigDecimal lengthDay = getLengthDay(milepostMap_last);
                            BigDecimal day_stage = surplus_l.divide(new BigDecimal(DAY),4,RoundingMode.DOWN);
                            BigDecimal multiply = day_stage.multiply(lengthDay);
                            BigDecimal begin = getSageBeginOrEndPosition(milepostMap_last,"begin");
                            end_position = begin.add(multiply);
                            begin_position = (BigDecimal) parentNodeEndTime.get("end_position");
                        }else{
                            // 从首个区间的结束点往前数一个周期的长度
                            BigDecimal lengthDay = getLengthDay(milepostMap);
                            end_position = getSageBeginOrEndPosition(milepostMap,"end");
                            BigDecimal cycle_leng = cycle.multiply(lengthDay);
                            begin_position = end_position.subtract(cycle_leng);
                        }
                    }
                }else{
                    // Three or more stages: the days beyond the minimum (the interior stages) must
                    // be shared between first and last stage.
                    BigDecimal surplus_day = cycle.subtract(minCycle);
                    //首个区间的画布长度
                    BigDecimal lengthDay = getLengthDay(milepostMap);
                    //   剩余天数大于首个区间的基准天数
                    if(surplus_day.compareTo(baselength_me)>0){
                        // More spare days than the first stage holds: start at the first stage's
                        // begin (or the parent's end), spend the time left in that stage there and
                        // put the rest into the last stage.
                        beginTime = begintime_me;
                        beginTime = getRankBeginTime(parentNodeEndTime, beginTime);
                        BigDecimal divide = new BigDecimal(endtime_me.getTime()-beginTime.getTime()).divide(new BigDecimal(DAY),4,RoundingMode.HALF_UP);
                        BigDecimal surplus_last = surplus_day.subtract(divide);
                        BigDecimal multiply_first = divide.multiply(lengthDay);
                        BigDecimal end_first = getSageBeginOrEndPosition(milepostMap,"end");
                        begin_position = end_first.subtract(multiply_first);
                        BigDecimal lengthDay_last = getLengthDay(milepostMap_last);
                        BigDecimal multiply_last = surplus_last.multiply(lengthDay_last);
                        BigDecimal begin_last = getSageBeginOrEndPosition(milepostMap_last,"begin");
                        end_position = begin_last.add(multiply_last);
                    }else{
                        // Otherwise start the spare days before the first stage ends; if a parent
                        // shortened that, the leftover goes into the last stage, and if not the
                        // node ends at the second-to-last stage's end.
                        Map<String, Object> milepostMap_sec = getMilepostMap(stage.get(fullStageSize - 2),milepostList);
                        //  从首个区间的结束时间按剩余天数向前推算开始时间
                        beginTime = calcEndTime(endtime_me,surplus_day,"end");
                        beginTime = getRankBeginTime(parentNodeEndTime,beginTime);
                        BigDecimal divide = new BigDecimal(endtime_me.getTime()-beginTime.getTime()).divide(new BigDecimal(DAY),4,RoundingMode.HALF_UP);
                        BigDecimal multiply = divide.multiply(lengthDay);
                        BigDecimal end_first = getSageBeginOrEndPosition(milepostMap,"end");
                        begin_position = end_first.subtract(multiply);
                        BigDecimal lengthDay_last = getLengthDay(milepostMap_last);
                        if(divide.compareTo(surplus_day)!=0){
                            BigDecimal subtract = surplus_day.subtract(divide);
                            BigDecimal multiply_last = subtract.multiply(lengthDay_last);
                            BigDecimal begin_last = getSageBeginOrEndPosition(milepostMap_last,"begin");
                            end_position = begin_last.add(multiply_last);
                        }else{
                            end_position = getSageBeginOrEndPosition(milepostMap_sec,"end");
                        }
                    }
                }
                // For multi-stage nodes the end time always follows from the chosen begin time
                // plus the full cycle.
                endTime = calcEndTime(beginTime,cycle,"begin");
            }else{
                // 只跨一个区间：从父节点结束后的开始时间按周期计算结束时间
                beginTime = getRankBeginTime(parentNodeEndTime,begintime_me);
                endTime = calcEndTime(beginTime,cycle,"begin");
                BigDecimal begin = getSageBeginOrEndPosition(milepostMap,"begin");
                // Single stage: the position starts at the later of the stage's begin and the
                // latest parent's end, and keeps the node's current width.
                begin_position = getBeginPosition(parentNodeEndTime,begin);
                end_position = begin_position.add(width_node);
            }
            timeAndPositionMap.put("beginTime",beginTime);
            timeAndPositionMap.put("endTime",endTime);
            timeAndPositionMap.put("begin_position",begin_position);
            timeAndPositionMap.put("end_position",end_position);
            // Each visit records a schedule. A node under several parents is visited once per
            // parent, appends a record each time in newNodeInfo and ends with the last one in
            // newNodePos.
            newNodePos.put(id,timeAndPositionMap);
            List<Map<String, Object>> maps = new ArrayList<>();
            if(newNodeInfo.containsKey(id)){
                 maps = newNodeInfo.get(id);
            }
            maps.add(timeAndPositionMap);
            newNodeInfo.put(id,maps);
            // Depth-first: the node's children are scheduled right after it, while its parent's
            // record already exists for getParentNodeEndTime.
            getNodePosition(flowNode,middleFullStageMap,nodeCycle,nodeInfo,newNodeInfo,milepostList,parentRelations,newNodePos,minCycleMap);
        }
    }


    /**
     * 处理关键链中孤立节点
     */
    private void rankAloneNode(Map<String, List<Integer>> middleFullStageMap, Map<String, BigDecimal> nodeCycle, Map<String, Map<String, BigDecimal>> nodeInfo, Map<String, List<Map<String, Object>>> newNodeInfo, List<Map<String, Object>> milepostList, Map<String,BigDecimal> minCycleMap, List<String> aloneList, Map<String, Map<String, Object>> newNodePostion) {
        for(String id:aloneList){
            Date beginTime = null;
            Date endTime = null;
            BigDecimal begin_position = null;
            BigDecimal end_position = null;
            Map<String, Object> timeAndPositionMap = new HashMap<>();
            // Isolated nodes have no relations, so only their stages decide where they sit.
            List<Integer> stage = middleFullStageMap.get(id);
            if(stage==null){
                return;
            }
            int fullStageSize = stage.size();
            Map<String, Object> milepostMap = getMilepostMap(stage.get(0),milepostList);
            Map<String, BigDecimal> nodeMessge = nodeInfo.get(id);
            BigDecimal begin_node = nodeMessge.get("begin");
            BigDecimal width_node = nodeMessge.get("width");
            begin_node.add(width_node);

            BigDecimal baselength_me = (BigDecimal) milepostMap.get("baselength");
            Date begintime_me = (Date) milepostMap.get("begintime");
            Date endtime_me = (Date) milepostMap.get("endtime");

            BigDecimal cycle = nodeCycle.get(id);
            BigDecimal minCycle = minCycleMap.get(id);
            if(fullStageSize>1){
                Map<String, Object> milepostMap_last = getMilepostMap(stage.get(fullStageSize-1),milepostList);
                BigDecimal baselength_last = (BigDecimal) milepostMap_last.get("baselength");
                if(fullStageSize==2){
                    // Two stages where the last stage alone outlasts the cycle: the whole node
                    // sits in the last stage from its begin.
                    if(baselength_last.compareTo(cycle)>0){
                        //  从最后一个区间的开始点向后计算
                        beginTime = (Date) milepostMap_last.get("begintime");
                        endTime = calcEndTime(beginTime,cycle,"begin");
                        begin_position = getSageBeginOrEndPosition(milepostMap_last,"begin");
                        BigDecimal lengthDay = getLengthDay(milepostMap_last);
                        BigDecimal multiply = cycle.multiply(lengthDay);
                        end_position = begin_position.add(multiply);
                    }else{
                        //  从最后一个区间的结束点向前计算
                        endTime = (Date) milepostMap_last.get("endtime");
                        beginTime = calcEndTime(endTime,cycle,"end");
                        // Otherwise the node ends at the last stage's end and the days beyond that
                        // stage's length reach back into the first stage from its end.
                        BigDecimal surplus = cycle.subtract(baselength_last);
                        BigDecimal lengthDay = getLengthDay(milepostMap);
                        BigDecimal surplus_length = surplus.multiply(lengthDay);
                        BigDecimal end_first = getSageBeginOrEndPosition(milepostMap,"end");
                        end_position = getSageBeginOrEndPosition(milepostMap_last,"end");
                        begin_position = end_first.subtract(surplus_length);
                    }
                }else{
                    //    本节点穿过的第二个区间
                    Map<String, Object> milepostMap_sec= getMilepostMap(stage.get(1),milepostList);
                    //周期减去最小周期
                    BigDecimal surplus = cycle.subtract(minCycle);
                    //剩余天数小于等于最后一个区间的基准天数
                    if(surplus.compareTo(baselength_last)<=0){
                        // Spare days fit into the last stage: the node starts at the second
                        // stage's begin and ends that many days into the last stage.
                        beginTime = (Date) milepostMap_sec.get("begintime");
                        endTime = calcEndTime(beginTime,cycle,"begin");
                        BigDecimal lengthDay_last = getLengthDay(milepostMap_last);
                        BigDecimal surplus_length = surplus.multiply(lengthDay_last);
                        BigDecimal begin = getSageBeginOrEndPosition(milepostMap_last,"begin");
                        end_position = begin.add(surplus_length);
                        begin_position = getSageBeginOrEndPosition(milepostMap_sec,"begin");
                    }else {
                        //最后一个区间的结束点移到开始点
                        endTime = (Date) milepostMap_last.get("endtime");
                        beginTime = calcEndTime(endTime,cycle,"end");
                        // Spare days exceed the last stage: it ends at the last stage's end and
                        // the excess reaches back into the first stage.
                        BigDecimal subtract = surplus.subtract(baselength_last);
                        BigDecimal lengthDay = getLengthDay(milepostMap);
                        BigDecimal multiply = subtract.multiply(lengthDay);
                        BigDecimal end_first = getSageBeginOrEndPosition(milepostMap,"end");
                        begin_position = end_first.subtract(multiply);
                        end_position = getSageBeginOrEndPosition(milepostMap_last,"end");
                    }
                }
            }else{
                //从区间的结束时间按周期向前推算开始时间
                endTime = endtime_me;
                // Single stage: the node ends at the stage's end and starts cycle days earlier, in
                // both time and position.
                beginTime = calcEndTime(endTime,cycle,"end");
                end_position = getSageBeginOrEndPosition(milepostMap,"end");
                BigDecimal lengthDay = getLengthDay(milepostMap);
                BigDecimal cycle_leng = cycle.multiply(lengthDay);
                begin_position = end_position.subtract(cycle_leng);
            }
            timeAndPositionMap.put("beginTime",beginTime);
            timeAndPositionMap.put("endTime",endTime);
            timeAndPositionMap.put("begin_position",begin_position);
            timeAndPositionMap.put("end_position",end_position);
            // Each isolated node gets exactly one record, replacing anything newNodeInfo held for
            // it.
            newNodePostion.put(id, timeAndPositionMap);
            List<Map<String, Object>> maps = new ArrayList<>();
            maps.add(timeAndPositionMap);
            newNodeInfo.put(id,maps);
        }
    }



	/**
	 * 对末端节点的时间及位置进行排序
	 * @param middleFullStageMap 节点完整的阶段
	 * @param nodeCycle 节点持续时间
	 * @param nodeInfo 节点基础信息
	 * @param newNodeInfo 节点新的时间及位置信息
	 * @param milepostList 里程碑信息
	 * @param parentRelations 根据id可以获取到其父节点id
	 * @param childRelations 根据id可以获取到其子节点id
	 * @param minCycle 节点最小周期
	 * @param endNodes 末端节点
	 * @param newNodePostion 节点新的时间及位置信息
	 *
	 * 末端节点与非末端节点不同，其结束时间(位置)要根据此节点与其子节点时间（位置）最小的节点时间（位置）对比。
	 * 按照所在阶段的不同分为两种情况：
	 * (1)单阶段节点：其结束时间取决于此阶段结束时间与子节点中最小开始时间。
	 * (2)多阶段节点：按照两阶段与两阶段以上分别计算末阶段结束位置与首阶段开始位置。
	 */
	private void rankEnd(Map<String, List<Integer>> middleFullStageMap,
						 Map<String, BigDecimal> nodeCycle,
						 Map<String, Map<String, BigDecimal>> nodeInfo,
						 Map<String, List<Map<String, Object>>> newNodeInfo,
						 List<Map<String, Object>> milepostList,
						 Map<String, List<String>> parentRelations,
						 Map<String,List<String>> childRelations,
						 Map<String, BigDecimal> minCycle,
						 Set<String> endNodes, Map<String, Map<String, Object>> newNodePostion){

		// Each end node, and through the recursion at the bottom each of its ancestors, is
		// scheduled backwards so it ends no later than its earliest-starting child; a node reached
		// through several children is recorded once per visit.
		for(String id:endNodes){

			//获取两个主要变量：begintime、position
			Date beginTime = null;
			Date endTime = null;
			BigDecimal begin_position = null;
			BigDecimal end_position = null;
			List<Integer> stage = middleFullStageMap.get(id);

			//节点完成的时间
			Map<String, Object> timeAndPositionMap = new HashMap<>();

			int fullStageSize =  stage.size();//节点所占完整阶段的数量

			//获取节点此阶段首末日期
			Map<String, Object> milepostMap = getMilepostMap(stage.get(0), milepostList);//第一个阶段

			//节点基础信息
			Map<String, BigDecimal> nodeMessge = nodeInfo.get(id);
			//横向起始位置
			BigDecimal begin_node = nodeMessge.get("begin");
			//横向宽度
			BigDecimal width_node = nodeMessge.get("width");
			begin_node.add(width_node);

			//此节点第一阶段的甘特图日单位
			BigDecimal baselength_me = (BigDecimal) milepostMap.get("baselength");
			//此阶段开始日期
			Date begintime_me = (Date) milepostMap.get("begintime");
			//此阶段结束日期
			Date endtime_me = (Date) milepostMap.get("endtime");

			//持续日
			BigDecimal cycle = nodeCycle.get(id);

			// Minimum cycle from the modelMessage cache, used only for spans of more than two
			// stages.
			BigDecimal minCycle_ = minCycle.get(id);

			//此节点子节点的最小开始时间
			Map<String, Object> childNodeEndTime = getParentNodeEndTime(id, childRelations, newNodeInfo, "beginTime");

			//多阶段
			if(fullStageSize > 1){
				//最后一个阶段的信息
				Map<String, Object> milepostMap_last = getMilepostMap(stage.get(fullStageSize-1), milepostList);
				//最后一个阶段的甘特图单位日长度
				BigDecimal baselength_melast = (BigDecimal)milepostMap_last.get("baselength");
				//此阶段结束日期
				Date endtime_lastStage = (Date)milepostMap_last.get("endtime");
				//开始日期
				Date begintime_lastStage = (Date) milepostMap_last.get("begintime");
				//末阶段长度
				BigDecimal lengthDay_last = getLengthDay(milepostMap_last);
				//首阶段长度
				BigDecimal lengthDay = getLengthDay(milepostMap);

				//两阶段
				if(fullStageSize == 2){

					//最后一个阶段的甘特图日单位 < 周期
					if(baselength_melast.compareTo(cycle) < 0){
						//末阶段结束字段
						endTime = endtime_lastStage;
						//不可越过子节点开始时间
						endTime = getRankEndTime(childNodeEndTime, endTime);

						// Days placed in the first stage are the cycle minus the first stage's day
						// count, and the whole last stage is filled as well.
						BigDecimal day_stage = cycle.subtract(baselength_me);//周期 - 首阶段甘特图日单位

						BigDecimal length_last = baselength_melast.multiply(lengthDay_last);//末阶段占据横向长度

						BigDecimal multiply = day_stage.multiply(lengthDay);//首阶段占据横向长度

						//结束位置为末阶段结束位置
						end_position = getSageBeginOrEndPosition(milepostMap_last, "end");

						//节点结束时间晚于子节点开始时间时，结束位置改为子节点的开始位置
						if(childNodeEndTime.size() != 0){

							Date beginTime_child = (Date)childNodeEndTime.get("beginTime");
							// When the node would end after a child starts, its right edge moves
							// to that child's left edge, and the begin follows from the lengths
							// computed above.
							if(endTime.after(beginTime_child)){
								end_position = (BigDecimal)childNodeEndTime.get("begin_position");
							}
						}

						//开始 = 结束位置 - 首阶段占据长度 - 末阶段占据长度
						begin_position = end_position.subtract(multiply).subtract(length_last);

					//末阶段甘特图日单位 >= 周期
					}else{
						//结束时间 = 最后一个阶段开始时间 + 周期
						endTime = calcEndTime(begintime_lastStage, cycle, "begin");
						//不可越过子节点开始时间
						endTime = getRankEndTime(childNodeEndTime, endTime);

						// Time actually available in the last stage once the end has been capped
						// by the earliest child start.
						long stage_l = endTime.getTime() - begintime_lastStage.getTime();

						BigDecimal cycle_l = cycle.multiply(new BigDecimal(DAY));//周期 转换为 毫秒

						//周期毫秒数大于末阶段实际毫秒数，剩余天数计入首阶段
						if(cycle_l.compareTo(new BigDecimal(stage_l)) > 0 ){

							//差 = 周期毫秒数 - 末阶段实际毫秒数
							BigDecimal surplus_l = cycle_l.subtract(new BigDecimal(stage_l));

							//天数 = 差 / 一天毫秒数
							BigDecimal day_stage = surplus_l.divide(new BigDecimal(DAY),4,RoundingMode.DOWN);
							//差长度 = 天数 * 首阶段日长度
							BigDecimal multiply = day_stage.multiply(lengthDay);

							BigDecimal end = getSageBeginOrEndPosition(milepostMap, "end");
							//开始 = 第一阶段的结束 - 差长度
							begin_position = end.subtract(multiply);

							//结束 = 子节点开始位置
							end_position = (BigDecimal) childNodeEndTime.get("begin_position");
						}else{
							//开始 = 末阶段开始位置
							begin_position = getSageBeginOrEndPosition(milepostMap_last, "begin");

							//结束 = 开始 + 周期 * 末阶段日长度
							end_position = begin_position.add(cycle.multiply(lengthDay_last));

						}
					}

				//两阶段以上
				}else{
					//差 = 周期 - 最小周期
					BigDecimal surplus_day = cycle.subtract(minCycle_);
					// Spare days beyond the interior stages exceed the last stage: end at the last
					// stage's end, or earlier if a child starts before, and put the remaining
					// spare days into the first stage.
					if(surplus_day.compareTo(baselength_melast) > 0){//差大于末阶段甘特图日单位


						//结束时间为末阶段结束时间
						endTime = endtime_lastStage;
						//不可越过子节点开始时间
						endTime = getRankEndTime(childNodeEndTime, endTime);
						//末阶段占用天数 = (结束时间 - 末阶段开始时间) / 一天毫秒数
						BigDecimal divide = new BigDecimal(endTime.getTime() - begintime_lastStage.getTime()).divide(new BigDecimal(DAY),4,RoundingMode.HALF_UP);
						//首阶段天数 = 差 - 末阶段占用天数
						BigDecimal surplus_first = surplus_day.subtract(divide);
						//当前天数的长度
						BigDecimal multiply_last = divide.multiply(lengthDay_last);

						//当前开始位置 + 当前天数的长度
						BigDecimal begin_last = getSageBeginOrEndPosition(milepostMap_last, "begin");
						// The right edge lies as many days into the last stage as the end time is
						// after that stage's begin.
						end_position = begin_last.add(multiply_last);

						//第一阶段天数的长度
						BigDecimal multiply_first = surplus_first.multiply(lengthDay);

						//end - 第一阶段天数的长度
						BigDecimal end_first = getSageBeginOrEndPosition(milepostMap, "end");
						begin_position = end_first.subtract(multiply_first);

					}else{//差不大于末阶段甘特图日单位
						Map<String, Object> milepostMap_sec = getMilepostMap(stage.get(1), milepostList);//第二个阶段

						//结束时间 = 末阶段开始时间 + 差
						endTime = calcEndTime(begintime_lastStage, surplus_day, "begin");
						// Kept to see whether a child moved the end; if it did, the lost days go
						// into the first stage, otherwise the node starts at the second stage's
						// begin.
						Date endTime_old = endTime;
						//不可越过子节点开始时间
						endTime = getRankEndTime(childNodeEndTime, endTime);
						//结束时间 - 末阶段开始时间，换算为天数
						BigDecimal divide = new BigDecimal(endTime.getTime() - begintime_lastStage.getTime()).divide(new BigDecimal(DAY),4,RoundingMode.HALF_UP);
						BigDecimal multiply = divide.multiply(lengthDay_last);
						BigDecimal begin_last = getSageBeginOrEndPosition(milepostMap_last, "begin");
						end_position = begin_last.add(multiply);

						if(endTime_old.compareTo(endTime) != 0){
							//第一段需要天数
							BigDecimal subtract = surplus_day.subtract(divide);
							//第一段天数的长度
							BigDecimal multiply_first = subtract.multiply(lengthDay);
							//end - 第一阶段天数的长度
							BigDecimal end_first = getSageBeginOrEndPosition(milepostMap, "end");
							begin_position = end_first.subtract(multiply_first);
						}else{
							begin_position = getSageBeginOrEndPosition(milepostMap_sec, "begin");
						}
					}
				}
				// The begin time always follows from the final end time minus the full cycle.
				beginTime = calcEndTime(endTime, cycle, "end");//启止时间换算
			}else{
				// 此节点的末端任务日期 = 此节点无子节点末端日期 or (此节点子节点的最小开始时间）
				endTime = getRankEndTime(childNodeEndTime, endtime_me);
				//启止时间换算
				beginTime = calcEndTime(endTime, cycle, "end");
				// 结束日期的对接位置 = （日期对应日位置）or (此节点子节点的开始横向位置)
				BigDecimal end = getSageBeginOrEndPosition(milepostMap,"end");
				// Single stage: the right edge is the smaller of the stage's end and the earliest
				// child's left edge, and the node keeps its current width.
				end_position = getEndPosition(childNodeEndTime, end);
				begin_position = end_position.subtract(width_node);
			}
			timeAndPositionMap.put("beginTime",beginTime);
			timeAndPositionMap.put("endTime",endTime);
			timeAndPositionMap.put("begin_position",begin_position);
			timeAndPositionMap.put("end_position",end_position);

			newNodePostion.put(id, timeAndPositionMap);

			List<Map<String, Object>> maps = new ArrayList<>();//节点新的时间及位置信息可能有多个。
			if(newNodeInfo.containsKey(id)){
				 maps = newNodeInfo.get(id);
			}
			maps.add(timeAndPositionMap);
			newNodeInfo.put(id, maps);

			//由id可以获取到此节点所有有连接的父节点id
			if(parentRelations.get(id) != null){
				List<String> list = parentRelations.get(id);
				// Parents are de-duplicated per call, but a parent shared by several end nodes is
				// still scheduled once for each of them.
				Set<String> set = new HashSet<>();
				set.addAll(list);
				//对此节点所有父节点重复上述运算
				rankEnd(middleFullStageMap,nodeCycle,nodeInfo,newNodeInfo,milepostList,parentRelations, childRelations, minCycle,set,newNodePostion);
			}
		}
	}


	/**
	 * Later of a stage begin and the latest parent's right edge; with no scheduled parent the
	 * stage begin is returned.
	 */
	private BigDecimal getBeginPosition(Map<String, Object> parentNodeEndTime, BigDecimal begin){
		//比较父节点结束位置与当前节点开始位置，大为起始位置
		if(parentNodeEndTime.size() != 0){
			BigDecimal begin_position = (BigDecimal) parentNodeEndTime.get("end_position");
			if(begin_position.compareTo(begin)>0){
				begin = begin_position;
			}
		}
		return begin;
	}

	/**
	 * Earlier of a stage end and the earliest child's left edge; with no scheduled child the stage
	 * end is returned.
	 */
	private BigDecimal getEndPosition(Map<String, Object> parentNodeEndTime, BigDecimal begin){
		//比较子节点开始位置与当前节点结束位置，小为结束位置
		if(parentNodeEndTime.size() != 0){
			BigDecimal begin_position = (BigDecimal) parentNodeEndTime.get("begin_position");
			if(begin_position.compareTo(begin)<0){
				begin = begin_position;
			}
		}
		return begin;
	}

	/**
	 * 计算时间
	 */
	private Date calcEndTime(Date beginTime, BigDecimal cycle, String sign) {
		long time = beginTime.getTime();

		if(cycle == null){
			cycle = BigDecimal.ZERO;
		}
		// Fractional days are exact here: 2.5 days become 216000000 ms, added for "begin" and
		// subtracted for any other sign; a null cycle moves the time by 0.
		BigDecimal leaveTime_long = cycle.multiply(BigDecimal.valueOf(DAY));
		long l = 0;
		if("begin".equals(sign)){
			l = time + leaveTime_long.longValue();
		}else{
			l = time - leaveTime_long.longValue();
		}
		return longTimeToDate(l);
	}

	/**
	 * 是否有父节点结束时间大于开始时间，取最大值。
	 */
	private Date getRankBeginTime(Map<String, Object> parentNodeEndTime,Date begintime_me){

		// A parent ending after the stage begins pushes this node's start to that parent's end
		// time.
		if(parentNodeEndTime.size() != 0){
			Date parentEndTime = (Date)parentNodeEndTime.get("endTime");
			if(parentEndTime.after(begintime_me)){
				begintime_me = parentEndTime;
			}
		}
		return begintime_me;
	}

	/**
	 * 是否有子节点开始时间小于结束时间，取最小值。
	 */
	private Date getRankEndTime(Map<String, Object> childNodeBeginTime, Date endtime_me){

		//比较子节点开始时间与当前节点结束时间，小为结束时间
		if(childNodeBeginTime.size() != 0){
			// A child starting before this node's planned end pulls the end back to that child's
			// begin time.
			Date chilBeginTime = (Date)childNodeBeginTime.get("beginTime");
			if(chilBeginTime.before(endtime_me)){
				endtime_me = chilBeginTime;
			}
		}
		return endtime_me;
	}


	/**
	 * 获取关联节点中开始时间最早或结束时间最晚的时间及位置信息
	 */
	private Map<String, Object> getParentNodeEndTime(String id, Map<String, List<String>> parentRelations, Map<String, List<Map<String, Object>>> newNodeInfo, String sign){
		List<String> parentNoidList = parentRelations.get(id);
		Date endTime = null;

		Map<String,Object> returnMap = new HashMap<>();
		if(parentNoidList != null){
			for(String nodid:parentNoidList){
				List<Map<String, Object>> maps = newNodeInfo.get(nodid);
				if(maps != null){
					for(Map<String, Object> map: maps){
						// The first record seeds the comparison, so a single related record is
						// always returned as it is.
						if(endTime != null){
							if("beginTime".equals(sign)){
								if(((Date)map.get(sign)).before(endTime)){
									returnMap.clear();
									endTime = (Date)map.get(sign);
									returnMap.putAll(map);
								}
							}else{
								//当前的结束时间比前一个晚，标记为结束时间。
								if(((Date)map.get(sign)).after(endTime)){
									returnMap.clear();
									endTime = (Date)map.get(sign);
									returnMap.putAll(map);
								}
							}
						}else{//放入第一个父节点
							endTime = (Date)map.get(sign);
							returnMap.putAll(map);
						}
					}
				}
			}
		}
		return returnMap;
	}

	/**
	 * Returns the cached stage spans by node id, or an empty map when none have been cached.
	 */
	private Map<String,List<Integer>> getMiddleFullStageToCache(){
		String middleFullStages = this.getPageCache().get("middleFullStage");
		Map<String, List<Integer>> middleFullStageMap = new HashMap<>();
		if(middleFullStages != null){
			middleFullStageMap = (Map<String, List<Integer>>) SerializationUtils.deSerializeFromBase64(middleFullStages);
		}
		return middleFullStageMap;
	}

	/**
	 * Returns the cached position entries by node id, or an empty map when none have been cached.
	 */
	private Map<String,Map<String, Object>> getModelMessageToCache(){
		String modelMessage = this.getPageCache().get("modelMessage");
		Map<String,Map<String, Object>> modelMessageMap = new HashMap<>();
		if(modelMessage != null){
			modelMessageMap = (Map<String, Map<String, Object>>) SerializationUtils.deSerializeFromBase64(modelMessage);
		}
		return modelMessageMap;
	}

	/**
	 * Returns the cached stage list or, when no milepost has been laid out, an empty list.
	 */
	private List<Map<String,Object>> getMilepostListToCache(){
		String milepost = this.getView().getPageCache().get("meilpost");
		List<Map<String,Object>> milepostList = null;
		if(milepost != null){
			milepostList = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(milepost);
		}else{
			milepostList = new ArrayList<>();
		}
		return milepostList;
	}

	/**
	 * Geometry of every task node (rect, circle or diamond) by id: begin x, width, end x, y and
	 * height, with end x equal to begin plus width.
	 */
	private Map<String, Map<String, BigDecimal>> getNodeInfo(List<Map<String, Object>> nodeMessages){
		Map<String, Map<String, BigDecimal>> nodeMessageMap = new HashMap<>();
		for (Map<String, Object> nodeMessage : nodeMessages) {
			String shape = (String) nodeMessage.get("shape");
			if (!"x-rect".equals(shape)&& !"x-circle".equals(shape)&& !"x-diamond".equals(shape)) {
				continue;
			}
			Map<String, BigDecimal> positions = new HashMap<>(8);
			String id = (String) nodeMessage.get("id");
			Map<String, Object> position = (Map<String, Object>) nodeMessage.get("position");
			Map<String, Object> size = (Map<String, Object>) nodeMessage.get("size");
			BigDecimal begin_position = new BigDecimal(position.get("x").toString());
			BigDecimal y = new BigDecimal(position.get("y").toString());
			BigDecimal width = new BigDecimal(size.get("width").toString());
			BigDecimal height = new BigDecimal(size.get("height").toString());
			BigDecimal end_position = begin_position.add(width);

			positions.put("begin", begin_position);
			positions.put("width", width);
			positions.put("end_position", end_position);
			positions.put("y", y);
			positions.put("height", height);

			nodeMessageMap.put(id, positions);
		}
		return nodeMessageMap;
	}

	/**
	 * Maps each node id to the cycle in its row, so a node without a row has no entry.
	 */
	private Map<String, BigDecimal> getNodeCycle() {
		Map<String, BigDecimal> cycle = new HashMap<>(8);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("flownodeentryentity");
		for (DynamicObject dynamicObject : entryEntity) {
			cycle.put(dynamicObject.getString("nodeid"), dynamicObject.getBigDecimal("nodecycle"));
		}
		return cycle;
	}

	/**
	 * Sends a "save" action to the editing canvas. Callers set a page-cache flag first, and
	 * saveProcess, which handles the canvas's saveProcess event, reads those flags to decide what
	 * to do with the graph JSON.
	 */
	private  void actionSave(){
		CustomControl control = this.getControl("process");
		Map<String, Object> map = new HashMap<>();
		Map<String, Object> datamap = new HashMap<>();
		map.put("time", new Date());
		map.put("action", "save");
		datamap.put("isCqSave", true);
		map.put("data", datamap);
		control.setData(map);
	}

	/**
	 * Merges the six values into the cached scale map and writes the result three ways: the Base64
	 * map to the accountability cache and to accountabilityscal_tag, and the readable text to the
	 * display and stored text fields.
	 */
	private void setAccountability(BigDecimal funtion,BigDecimal flow,BigDecimal user,Boolean mon,Boolean qua,Boolean year){
		String accountability = this.getPageCache().get("accountability");
		Map<String, Object> scale = null;
		if (accountability == null) {
			scale = new HashMap<>(8);
		} else {
			scale = (Map<String, Object>)SerializationUtils.deSerializeFromBase64(accountability);
		}
		scale.put("funtion", funtion);
		scale.put("flow", flow);
		scale.put("user", user);
		scale.put("mon", mon);
		scale.put("qua", qua);
		scale.put("year", year);
		String save = SerializationUtils.serializeToBase64(scale);
		this.getPageCache().put("accountability",SerializationUtils.serializeToBase64(scale));

		String showAccountabilityScale = getShowAccountabilityScale(scale);
		// The display field is set through the model, so setOldValue runs, and with non-empty text
		// it changes nothing.
		this.getModel().setValue("accountabilityscalshow",showAccountabilityScale);
		this.getModel().setValue("accountabilityscal",showAccountabilityScale);
		this.getModel().setValue("accountabilityscal_tag", save);
	}

	/**
	 * Formats the three ratios as labelled percentages separated by commas; for example funtion
	 * 50, flow 50 and user 20 produce the labels followed by 50%, 50% and 20%.
	 */
	private String getShowAccountabilityScale(Map<String,Object> scaleMap){
		StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("职能责任比:", "FlowDefineEditPlugin_29", "mmc-phm-formplugin"));
		stringBuilder.append(scaleMap.get("funtion")).append("%,")
				.append(ResManager.loadKDString("流程责任比:", "FlowDefineEditPlugin_30", "mmc-phm-formplugin")).append(scaleMap.get("flow")).append("%,")
				.append(ResManager.loadKDString("组员责任比", "FlowDefineEditPlugin_31", "mmc-phm-formplugin")).append(scaleMap.get("user")).append("%");
		return stringBuilder.toString();
	}
}
