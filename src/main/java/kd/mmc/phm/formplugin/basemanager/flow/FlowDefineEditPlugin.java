package kd.mmc.phm.formplugin.basemanager.flow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.mmc.phm.common.util.FlowUtils;
import kd.mmc.phm.common.util.JsonUtil;

public class FlowDefineEditPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener, TabSelectListener {
	private static final String KEY_CLOSE = "close";
	private static final String MILEPOST = "milepost";
	private static final String LANE = "lane";
	private static final String BASELENTH = "baselength";
	/**
	 * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final Long DAY = 86400000L;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//明细页面添加单元格单击事件
		EntryGrid entryGrid = this.getControl("flownodeentryentity");
		entryGrid.addRowClickListener(this);
		EntryGrid entryGrid_ex = this.getControl("excutesubentryentity");
		entryGrid_ex.addRowClickListener(this);
		addClickListeners("controlconf","showfrontcondition","showaftercondition","accountabilityscalshow");
    //添加F7点击事件
		MulBasedataEdit role = this.getControl("role");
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

	@Override
	public void afterCreateNewData(EventObject e) {
		//默认填充流程负责人
      this.getModel().setValue("flowleader",new Object[]{Long.valueOf(RequestContext.get().getUserId())});
      //设置责任占比默认值
      setAccountability(new BigDecimal(100),BigDecimal.ZERO,new BigDecimal(20),Boolean.FALSE,Boolean.FALSE,Boolean.FALSE);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		milepostFlexVisable(true,"");
		//组装初始化画布所需数据
		if(this.getPageCache().get("clear")==null){
			Map<String, Object> mapData = getMapData("1",null);
			this.setCusData(mapData);
		}
		this.getPageCache().remove("clear");
		getExistQuoteList();
		setAccountabilityShow();
	}
	
	private void setAccountabilityShow() {
		Object value = this.getModel().getValue("accountabilityscal");
		// The display field is copied only when a ratio exists, so a null value leaves it as it
		// was.
		if(value!=null) {
			this.getModel().setValue("accountabilityscalshow",value);
		}
	}

	private Map<String, Object> getMapData(String sign, List<Map<String, Object>> meilpostListMessage) {
		Map<String, Object> dataMap = new HashMap<>(8);
		List<Map<String, String>> milepostList = this.getMilepostOption();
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
				// When tab "2" is the selected tab, the node caches are not rebuilt from the saved
				// graph.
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
		if(!StringUtils.equals("A",status)){
			dataMap.put("locked",Boolean.TRUE);
		}
		Map<String, Object> graphOptionMap = getBaseMessage();
		dataMap.put("graphData",cellMap);
		dataMap.put("graphOption",graphOptionMap);
		return dataMap;
	}

	/**
	 * Only node cells are cached. Cells whose shape is "milepost" or "edge", or that have no shape
	 * at all, are skipped. The node-cycle map is rebuilt for every node, so its cost grows with
	 * the number of cells.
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
				Map<String, Object> cycleRanges = getCycleRanges(nodeId, cycle);
				//初始化modelMessageMap缓存
				putModelMessageToCache(nodeId,cycleRanges);
			}
		}
	}

	/**
	 * Read-modify-write of one serialized map in the page cache. Each call deserializes the map,
	 * puts this node's position and writes it back, so a repeated nodeId replaces its earlier
	 * entry.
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

	private Map<String, Object> getAstrictPosition() {
		Map<String, Object> astrictPosition = new HashMap<>(4);
		astrictPosition.put("startX", 30);
		astrictPosition.put("startY", 50);
		astrictPosition.put("endX",1990);
		astrictPosition.put("endY",900);
		return astrictPosition;
	}


	/**
	 * Both canvas controls receive the same init payload, with a fresh timestamp on each push.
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

	private Map<String, Object> getBaseMessage() {
		Map<String, Object> graphOptionMap = new HashMap<>(8);

		return graphOptionMap;
	}

	/**
	 * 初始化里程碑阶段信息
	 */
	private Map<String, Object> getMilepostStageMessage(List<Map<String, Object>> meilpostListMessage) {
		Map<String, Object> cellMap = new HashMap<>(8);
		if(meilpostListMessage!=null&&meilpostListMessage.size()!=0){
			Object[] cell  = setCellMapValue(meilpostListMessage);
			cellMap.put("cells", cell);

		}else{
			// With no stage data, a single zero-sized milepost with id "1" at (0, 0) is sent, so
			// the canvas always receives at least one cell.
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
	 * Lays the stages out left to right, starting at x = 30 (the canvas startX). Each stage starts
	 * where the previous one ends. For example, lengths 100 and 200 give positions "30,130" and
	 * "130,330". The "position" string is written back into each input map, and the whole list is
	 * cached under "meilpost".
	 */
	private Object[] setCellMapValue(List<Map<String, Object>> meilpostListMessage) {
		int i = 0;
		Object[] cell  = new Object[meilpostListMessage.size()];
		BigDecimal k = BigDecimal.ZERO;
		BigDecimal x = new BigDecimal("30");
		for(Map<String, Object> map:meilpostListMessage){
			Map<String,Object> positionMap = new HashMap<>(8);
			Map<String,Object> mileMap = new HashMap<>(8);
			BigDecimal length = (BigDecimal) map.get("length");
			if(i==0){
				k=length;
				x= new BigDecimal("30");
			}else {
				// Here k still holds the previous stage's length. It must be added before k is
				// replaced by the current length.
				x = x.add(k);
				k =length;
			}
			map.put("position",x.toPlainString()+","+x.add(k).toPlainString());
			mileMap.put("id", map.get("id"));
			mileMap.put("shape", "milepost");
			mileMap.put("height", 900);
			mileMap.put("width", length);
			positionMap.put("x", x);
			positionMap.put("y", 0);
			mileMap.put("label",map.get("stagename"));
			mileMap.put("position", positionMap);
			cell[i] = mileMap;
			i = i+1;
		}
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
		map.put("action", "clearGraph");
		dataMap.put("isClear",Boolean.TRUE);
		dataMap.put("milepostOption",getMilepostOption());
		dataMap.put("defaultMilepost",ResManager.loadKDString("请选择里程碑","FlowDefineEditPlugin_0","mmc-phm-formplugin"));
		map.put("data", dataMap);
		control1.setData(map);
		dataMap.put("111",1);
		control.setData(map);
		this.getPageCache().put("clear","clearCanvas");
	}

	private List<Map<String, String>> getMilepostOption() {
		Map<String, String> milepostMap = this.queryAllMilepost();
		List<Map<String, String>> milepostList = new ArrayList<>(8);
		// Each milepost entry becomes a {value, label} option, taking its key as the value and its
		// name as the label.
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
		// The quote cache is rebuilt from every resource row of every flow node. Rows with an
		// empty or null condition tag add nothing.
		Map<String,Map<String,List<String>>> quoteCacheMap =  this.getQuoteCache();
		DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("flownodeentryentity");
		for(DynamicObject entryEntity:entryEntitys){
			DynamicObjectCollection dynamicObjectCollection =(DynamicObjectCollection) entryEntity.getDynamicObjectCollection("resourcesubentryentity");
			for(DynamicObject dynamicObject:dynamicObjectCollection){
				String frontCondition = dynamicObject.getString("frontcondition_tag");
				String afterCondition = dynamicObject.getString("aftercondition_tag");
				String deliverablesNumber = dynamicObject.getString("deliverablesnumber");
				// Front-condition lists are stored under "select" and after-condition lists under
				// "afterselect", the same ids used by the condition page callbacks.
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


	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		clearSelectFlowNode();
	}

	/**
	 * 清空选中的FlowNode节点
	 */
	private void clearSelectFlowNode() {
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
		// The sub-entry grids are replaced on the client with empty page data (rowcount 0, no
		// rows), so no rows from a previously selected node stay visible.
		clientViewProxy.setEntryProperty("resourcesubentryentity","data",
				SerializationUtils.fromJsonString(resourceData, Map.class));
		clientViewProxy.setEntryProperty("flowsubentryentity","data",
				SerializationUtils.fromJsonString(subFlowData, Map.class));
		// The resets run between beginInit and endInit, so they fire no change events. That is why
		// each field is refreshed with updateView afterwards.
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
		// This is set outside the init block, so this change, unlike the resets above, does go
		// through the normal change handling.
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



	
	private void openAccountabilityPage() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("phm_accountability");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.getCustomParams().put("accountability",this.getPageCache().get("accountability"));
		formShowParameter.setCloseCallBack(new CloseCallBack(this,"accountability"));
		this.getView().showForm(formShowParameter);
		
	}
	private void openPage(String key){
		EntryGrid entryGrid = this.getControl("flownodeentryentity");
		// Only the first selected node row is used. With nothing selected, nothing is cached or
		// saved.
		int[] selectRows = entryGrid.getSelectRows();
		if(selectRows==null||selectRows.length==0){
			return;
		}
		int selectRow = selectRows[0];
		DynamicObject entryRowEntity= this.getModel().getEntryRowEntity("flownodeentryentity",selectRow);
		String nodeId = entryRowEntity.getString("nodeid");
		// The open key and node id are kept in the page cache because the condition page is opened
		// in a later request, not in this call.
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
		showParameter.getCustomParams().put("dcmessage",SerializationUtils.serializeToBase64(conditionNode));
		showParameter.getCustomParams().put("selectcondition",selectCondition);
		showParameter.getCustomParams().put("nodeIdAndName", SerializationUtils.serializeToBase64(nodeIdAndName));
		// The default callback id is "select". For the after-condition button it is replaced with
		// "afterselect", so the close handler can tell the two apart.
		showParameter.setCloseCallBack(new CloseCallBack(this,"select"));
		if(StringUtils.equals("showaftercondition",openKey)){
			showParameter.setCaption(ResManager.loadKDString("后置条件选择","FlowDefineEditPlugin_1","mmc-phm-formplugin"));
			showParameter.setCloseCallBack(new CloseCallBack(this,"afterselect"));
		}
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * Returns an empty string when no resource row is selected. Otherwise it returns the
	 * serialized condition tag of the first selected row, or null if that field is unset.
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
		// The node is taken from the page cache written by openPage, not from the current grid
		// selection. The selection check above only guards against having no row selected.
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
			// A related node without resource rows is added to neither dynMessage nor
			// nodeIdAndName.
			if(nodeList.contains(nodeId)){
				DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) dynamicObject.getDynamicObjectCollection("resourcesubentryentity");
				for(DynamicObject dynamicObject_resource:dynamicObjectCollection){
					List<DynamicObject> dynamicObjectList;
					if(dynMessage.containsKey(nodeId)){
						dynamicObjectList = dynMessage.get(nodeId);
					}else{
						dynamicObjectList  = new ArrayList<>();
					}
					nodeIdAndName.put(nodeId,nodeName);
					dynamicObjectList.add(dynamicObject_resource);
					dynMessage.put(nodeId,dynamicObjectList);
				}
			}
		}
		return dynMessage;
	}



}
