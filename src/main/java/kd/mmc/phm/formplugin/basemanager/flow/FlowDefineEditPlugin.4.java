package kd.mmc.phm.formplugin.basemanager.flow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class FlowDefineEditPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener , TabSelectListener {
	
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
		if(value!=null) {
			// Both liable fields are read from the selected milepost and copied into every new
			// node row as defaults; a milepost without userliable or liableorg fails here.
			userliable = ((DynamicObject) value).getDynamicObject("userliable").getPkValue();
			liableorg = ((DynamicObject) value).getDynamicObject("liableorg").getPkValue();
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Row creation and focus selection run inside beginInit and endInit so the batch insert
		// does not fire per-field change events; the view is refreshed once afterwards.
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

	private int getNodeIndex(String focusnodeId,String sign,String NodeSign) {
		DynamicObjectCollection nodes = this.getModel().getEntryEntity(sign);
		if(nodes==null) {
			return -1;
		}
		for(DynamicObject node : nodes) {
			String nodeid = node.getString(NodeSign);
			if(StringUtils.equals(focusnodeId, nodeid)) {
				// Rows are located by the 1-based seq column, so the 0-based grid index is seq
				// minus one; for example seq 3 gives index 2. Returns -1 when the id is absent or
				// the entry list is null.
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
		// id matches at most one row; ids with no matching row leave trailing zeros, which would
		// point deletion at the first row.
		int[] indexs = new int[nodeids.size()];
		int i = 0;
		String focusnodeId = (String) this.getModel().getValue("focusnode");
		for(DynamicObject node : nodes) {
			String nodeid = node.getString("nodeid");
			if(nodeids.contains(nodeid)) {
				int seq = node.getInt("seq");
				indexs[i] = seq-1;
				i++;
				if(StringUtils.equals(focusnodeId, nodeid)) {
					// Clearing focusnode before deletion makes the later selection look up a null
					// id, which yields index -1 rather than a row that has just been removed.
					this.getModel().setValue("focusnode", null);
				}
			}
		}
		// Nothing matched, so no rows are deleted and the selection is left unchanged.
		if(i==0) {
			return;
		}
		this.getModel().deleteEntryRows("flownodeentryentity", indexs);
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
		// The source node is checked first and the target is only checked if the source passes, so
		// at most one tip is shown and the edge is removed at most once.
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
		// The timestamp makes each push differ from the last, so an identical delete or update
		// request is still delivered to the control.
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
		// A node with no matching entry row passes the check; only a row whose cycle is null or
		// zero blocks the edge.
		if(nodeInfoDyn!=null) {
			//取出周期
			BigDecimal nodecycle = (BigDecimal) nodeInfoDyn.get("nodecycle");
			// compareTo is used rather than equals so values such as 0.00 count as zero regardless
			// of scale.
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

	private DynamicObject getNodeInfoByNodeId(String nodeId) {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("flownodeentryentity");
		for (DynamicObject dynamicObject : entryEntity) {
			// Throws if nodeId is null, since the comparison is called on it.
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
		// Resizing is only accepted while the node has no cycle; once a cycle is set the cached
		// position and size are pushed back to the control to undo the drag.
		if(nodecycle==null||nodecycle.compareTo(BigDecimal.ZERO)==0) {
			putNodeInfoToCache(nodeInfo);
		}else {
			this.getView().showTipNotification(ResManager.loadKDString("确定周期之后不能拖动节点的大小。", "FlowDefineEditPlugin_11", "mmc-phm-formplugin"));
			Map<String, Object> nodeInfoToCache = getNodeInfoToCache();
			// Assumes the node is already cached; a node missing from the cache fails when reading
			// its old position.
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
			// An overlapping lane is snapped back to its cached position and the cache keeps the
			// old geometry; only a non-overlapping move is written to the cache.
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
			// A front node conflicts when this node starts before that node's right edge; for
			// example a front node at x 100 with width 80 ends at 180, so a start of 150
			// conflicts.
			if(beginNow_x.compareTo(endotherNode_x)<0) {
				nodeIds.add(frontNode.get("id").toString());
			}
		}
		for(Map<String, Object> afterNode : afterNodes) {
			BigDecimal otherNode_x = getBeginOrEndX(afterNode, "begin");
			// An after node conflicts when this node ends past that node's left edge, so touching
			// edges are allowed.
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
			// The moved node's own id is added to the list so the confirm callback can reset every
			// highlighted node.
			nodeIds.add(nodeId);
			this.getPageCache().put("updateNode", SerializationUtils.serializeToBase64(nodeIds));//要变的节点id
			this.getPageCache().put("nowNode", nodeId);//当前操作的节点ID
			this.getView().showConfirm(ResManager.loadKDString("节点存在冲突，请确认数据的正确性", "FlowDefineEditPlugin_12", "mmc-phm-formplugin"),
					MessageBoxOptions.OK, new ConfirmCallBackListener("node", this));
			// On conflict the method returns before the milepost, cache and cycle updates, so the
			// cached position stays as it was before the move.
			return;
		}
		//计算跨越中间的里程碑信息
		calcMiddleFullStage(getMilepostListToCache(), beginNow_x, endNow_x, (String)nowNode.get("id"));//跨越的计算
		//更新本地缓存节点信息
		putNodeInfoToCache(nowNode);
		Object value = this.getModel().getValue("flownodecycle");
		EntryGrid entryGrid = (EntryGrid) this.getControl("flownodeentryentity");
		int[] selectIndexs = entryGrid.getSelectRows();
		// The cycle rule is only checked when a row is selected and flownodecycle is set and
		// non-zero; only the first selected row is used.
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
	
	private void addLane(String eventArgs) {
		List<Map<String,Object>> nodeInfos = SerializationUtils.fromJsonString(eventArgs, List.class);
		// Only the first item decides the milepost and overlap checks, but every item in the list
		// is turned into a lane row.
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
				// Each row stores the whole event payload as its lane message, not only its own
				// item.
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
		// Horizontal lanes are compared along y using height, and all other lanes along x using
		// width.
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
			// A lane is only compared with cached cells of the same shape, and never with its own
			// cached entry.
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
			// This counts as overlap when either edge lies strictly inside another lane, or when
			// both edges match exactly. Shared edges are allowed. A lane that fully encloses
			// another without matching both edges is not caught.
			if((begin_now.compareTo(begin)>0&&begin_now.compareTo(end)<0)
					||(end_now.compareTo(begin)>0&&end_now.compareTo(end)<0)||(begin_now.compareTo(begin)==0&&end_now.compareTo(end)==0)) {
				this.getView().showTipNotification(ResManager.loadKDString("当前泳道与其他泳道存在重叠。", "FlowDefineEditPlugin_14", "mmc-phm-formplugin"));
				return true;
			}
		}
		return false;
	}
	
}
