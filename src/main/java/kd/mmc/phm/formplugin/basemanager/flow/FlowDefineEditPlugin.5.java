package kd.mmc.phm.formplugin.basemanager.flow;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.mmc.phm.common.util.FlowNode;
import kd.mmc.phm.common.util.FlowUtils;

public class FlowDefineEditPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener,
        TabSelectListener {

    private void clickLane(String eventArgs) {
    	this.milepostFlexVisable(true, "lane");
        // 选中泳道所在行
        Map<String, String> nodeInfos = SerializationUtils.fromJsonString(eventArgs, Map.class);
        Object focusnodeId = nodeInfos.get("id");
        int index = this.getNodeIndex((String) focusnodeId, "laneentryentity", "laneid");
        this.selectFolwNodeRow(index, "laneentryentity");
        this.setLaneShowValue();
    }

    private void setLaneShowValue() {
        EntryGrid entryGrid = this.getControl("laneentryentity");
        int[] selectIndexs = entryGrid.getSelectRows();
        // Does nothing when no lane row is selected; with several selected, only the first is
        // copied into the display fields.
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

    private void clickMilepost() {
    	this.milepostFlexVisable(true, "milepost");
        Object newData = this.getModel().getValue("milepost");
        DynamicObject dynamicObject = this.queryMilepost(newData);
        this.setMilepostFieldValue(dynamicObject);
    }

    private void milepostFlexVisable(boolean isShow, String field) {
        if ("milepost".equals(field)) {
            this.getView().setVisible(isShow, new String[] { "flexpanelap3" });
            // Exactly one of the three panels is shown when isShow is true. An unrecognised field
            // name falls into the node-panel branch.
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

    private void saveProcess(String eventArgs) {
        // 保存流程图界面，包含流程图文件，元素，连线等数据
        this.getModel().setValue("flowconf_tag", eventArgs);
        // Only one branch runs per call; which one depends on the page-cache key set before the
        // save was triggered, checked in the order tabselect, edge, openPageNodeId, nodecycle.
        // Each branch removes its own key so the next save falls through to the full-bill save.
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
            // The full-bill save result goes into sysflowconf_tag, while flowconf_tag above always
            // holds the raw diagram payload from the event.
            this.getModel().setValue("sysflowconf_tag", save);
            // 继续执行缓存中记录的操作
            String operate = this.getPageCache().get("operate");
            if (StringUtils.isNotEmpty(operate)) {
                // Marks that the diagram has been saved so the re-invoked operation can tell this
                // round trip has already happened.
                this.getPageCache().put("hasSaveProcess", "true");
                this.getView().invokeOperation(operate);
            }
        }
    }

    private void checkRelationNodeCycleAndSetFieldValue(String nodecycle, String eventArgs) {
        // 解析节点树
        FlowNode root = FlowUtils.resolveFlowTree(eventArgs);
        Map<String, List<Integer>> middleFullStageToCache = this.getMiddleFullStageToCache();
        // The payload is expected as "nodeId,rowIndex,oldCycle,newCycle", for example "n1,3,5,8";
        // input without a comma does nothing.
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
                    // The depth counter starts at zero for every direct child, so a child sharing
                    // no stage with this node still adds its own stages.
                    int i = 0;
                    String childNodeId = flowNode.getId();
                    this.getStageAndNode(middleFullStageToCache, nodeId, childNodeId, childRelations, allStage, nodeIds,
                            i);
                }
            }
            // 汇总父节点涉及的阶段与节点
            this.getParentStageAndNode(middleFullStageToCache, nodeId, parentRelations, allStage, nodeIds);
            BigDecimal totalCycle = this.getTotalCycle(nodeIds);

            // 由于此时界面中的节点周期时间的还没来得及赋值进行比较
            BigDecimal newBig_cycle = new BigDecimal(new_cycle);
            BigDecimal oldBig_cycle = new BigDecimal(old_cycle);
            if (newBig_cycle.compareTo(oldBig_cycle) > 0) {
                BigDecimal diff_cycle = newBig_cycle.subtract(oldBig_cycle);
                totalCycle = totalCycle.add(diff_cycle);
            }

            BigDecimal totalStageCycle = this.getTotalStageCycle(allStage);
            if (totalCycle.compareTo(totalStageCycle) > 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前周期大于阶段所在的周期，请调整。", "FlowDefineEditPlugin_15", "mmc-phm-formplugin"));
                // On failure the grid and node are reset to the old cycle, so the rejected value
                // is not kept.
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
                // Wrapping setValue in beginInit/endInit writes the cycle without firing
                // property-change events, which would otherwise re-enter this check; updateView
                // then refreshes the cell by hand.
                this.getModel().beginInit();
                this.getModel().setValue("nodecycle", new_cycle, select);
                this.getModel().endInit();
                this.getView().updateView("nodecycle", select);
            }

        }
    }

    private boolean isCountNode(String eventArgs) {
        boolean isInclude = false;
        Map<String, Object> nodeInfo = SerializationUtils.fromJsonString(eventArgs, Map.class);
        Map<String, Object> graphData = (Map<String, Object>) nodeInfo.get("graphData");
        List<Map<String, Object>> cells = (List<Map<String, Object>>) graphData.get("cells");

        for (Map<String, Object> map : cells) {
            String shape = (String) map.get("shape");
            // Only these three shapes count as nodes; edges and other cells are ignored.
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
        // Collections.min throws on an empty list, and the call fails on null, so both nodes need
        // at least one cached stage.
        Integer min_sou = Collections.min(sourceNodeStage);
        Integer min_tar = Collections.min(targetNodeStage);
        if(min_tar < min_sou){
            return true;
        }
        return false;
    }

    private BigDecimal getTotalStageCycle(Set<Integer> allStage) {
        // 总阶段周期
        BigDecimal total = BigDecimal.ZERO;
        // The cache key is spelled "meilpost", unlike the field name; both writer and reader must
        // use this spelling.
        String milepost = this.getView().getPageCache().get("meilpost");
        List<Map<String, Object>> milepostList = (List<Map<String, Object>>) SerializationUtils
                .deSerializeFromBase64(milepost);
        for (Map<String, Object> map : milepostList) {
            Integer seq = (Integer) map.get("seq");
            // Only stages whose seq is in the set are added; the stored seq is cast directly to
            // Integer.
            if (allStage.contains(seq)) {
                BigDecimal baselength = (BigDecimal) map.get("baselength");
                total = total.add(baselength);
            }
        }
        return total;
    }

    private BigDecimal getTotalCycle(Set<String> nodeIds) {

        // 总周期
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("flownodeentryentity");
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : entryEntity) {
            String nodeId = dynamicObject.getString("nodeid");
            // Every node row whose id is in the set adds its cycle; a null nodecycle on a matching
            // row throws.
            if (nodeIds.contains(nodeId)) {
                BigDecimal bigDecimal = dynamicObject.getBigDecimal("nodecycle");
                total = total.add(bigDecimal);
            }
        }
        return total;
    }

    /**
     * Walks upstream: each parent sharing at least one stage with the current node is added,
     * together with its stages, and the walk recurses from that parent. A parent with no shared
     * stage stops that branch. A cycle in the parent relations that always shares stages would
     * recurse without end.
     */
    private void getParentStageAndNode(Map<String, List<Integer>> middleFullStageMap, String sourceNodeId,
            Map<String, List<String>> parentRelations, Set<Integer> allStage, Set<String> nodeIds) {
        List<Integer> sourceNodeStage = middleFullStageMap.get(sourceNodeId);
        List<String> list = parentRelations.get(sourceNodeId);
        if (list != null) {
            for (String s : list) {
                List<Integer> targetNodeStage = middleFullStageMap.get(s);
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
     * Walks downstream the same way. When there is no overlap, the differing stages are added only
     * at the first level (i == 0), so non-overlapping descendants deeper down add nothing. Because
     * i is passed by value, each branch keeps its own depth.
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
            if (i == 0) {
                allStage.addAll(difference);
            }
        }
    }

    /**
     * Symmetric difference kept as a list. For example, [1,2] and [2,3] give [1,3]. Duplicates in
     * the inputs are not removed.
     */
    private List<Integer> getDifference(List<Integer> sourceNodeStage, List<Integer> targetNodeStage) {
        List<Integer> reduce = sourceNodeStage.stream()
                .filter(item -> !targetNodeStage.contains(item)).collect(Collectors.toList());
        List<Integer> reduce1 = targetNodeStage.stream()
                .filter(item -> !sourceNodeStage.contains(item))
                .collect(Collectors.toList());
        reduce.addAll(reduce1);
        return reduce;
    }

    private List<Integer> getCross(List<Integer> sourceNodeStage, List<Integer> targetNodeStage) {
        // 交集
        List<Integer> intersection = sourceNodeStage.stream().filter(item -> targetNodeStage.contains(item))
                .collect(Collectors.toList());
        return intersection;
    }

    private void clickProcessNode(String eventArgs) {
        // 选中情况下操作,一单击就调用此方法，不是选中也抛事件
        Map<String, Object> nodeInfo = SerializationUtils.fromJsonString(eventArgs, Map.class);
        if (nodeInfo == null || nodeInfo.isEmpty()) {
            return;
        }
        // Assumes a non-empty payload always has an "id"; otherwise toString throws.
        this.selectFlowNode(nodeInfo.get("id").toString());
        // 隐藏阶段信息，只保留流程节点信息
        this.milepostFlexVisable(true, "");
        // 将节点信息存入缓存
        this.putNodeInfoToCache(nodeInfo);
    }

    private void deleteProcessNode(String eventArgs) {
        List<Map<String, Object>> nodeInfos = SerializationUtils.fromJsonString(eventArgs, List.class);
        this.deleteFlowNode(nodeInfos);
    }

    private void addProcessNode(String eventArgs) {
        List<Map<String, Object>> nodeInfos = SerializationUtils.fromJsonString(eventArgs, List.class);
        // Only the first node in the list is validated and position-clamped, but the whole list is
        // added to the flow.
        Map<String, Object> map = nodeInfos.get(0);
        String id = map.get("id").toString();
        // 先校验，校验通过后再将节点保存到内存
        if (!this.isSelectMilepost(id)) {
            return;
        }
        // A position clamped into bounds is pushed back to the diagram, so what is drawn matches
        // the stored coordinates.
        if (this.isOverLimit(map)) {
            this.updateOneNode(id, map.get("position"), "position");
        }

        // 进行缓存
        this.addFlowNode(nodeInfos);
        this.putNodeInfoToCache(map);

    }

    private boolean isOverLimit(Map<String, Object> nodeInfos) {
        // 节点坐标超出画布边界时修正到边界内

        boolean isOver = false;
        Map<String, Object> position = (Map<String, Object>) nodeInfos.get("position");
        BigDecimal x = new BigDecimal(position.get("x").toString());
        BigDecimal y = new BigDecimal(position.get("y").toString());
        Map<String, Object> size = (Map<String, Object>) nodeInfos.get("size");
        BigDecimal width = new BigDecimal(size.get("width").toString());
        // Keeps the whole node on a canvas bounded by x 30..1990 and y 50..900. For example, a
        // node 100 wide may start at x 1890 at most. The upper checks run after the lower ones, so
        // a node wider than 1960 ends up at end_x, which is below 30.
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

    private void putNodeInfoToCache(Map<String, Object> nodeInfosMap) {
        Map<String, Object> map = null;
        if (this.getPageCache().get("nodeInfo") != null) {
            String nodeInfo = this.getPageCache().get("nodeInfo");
            map = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(nodeInfo);
        } else {
            map = new HashMap<String, Object>(8);
        }
        // Entries are keyed by node id, so a second call for the same node replaces the earlier
        // entry.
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
            // Position is stored as "begin,end", for example "30,400".
            String[] split = positions.toString().split(",");
            BigDecimal begin = new BigDecimal(split[0]);
            BigDecimal end = new BigDecimal(split[1]);
            String seq = map.get("seq").toString();
            // A stage whose range exactly equals [b_x, e_x] wins at once. Otherwise, for "begin"
            // the last stage containing b_x is kept, and for any other sign the first stage
            // containing e_x is returned. The result is null if nothing matches.
            if ((b_x.compareTo(begin) == 0) && (e_x.compareTo(end) == 0)) {
                return seq;
            } else if ("begin".equals(sign)) {
                if (((begin.compareTo(b_x)) <= 0) && (end.compareTo(b_x) >= 0)) {
                    seq_end = seq;
                }
            } else {
                if (((begin.compareTo(e_x)) <= 0) && (end.compareTo(e_x) >= 0)) {
                    return seq;
                }
            }
        }
        return seq_end;
    }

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
            // A zero id means the row has no sub-flow chosen yet, so it is left out of the
            // exclusion list.
            if (id != 0) {
                selectedIds.add(id);
            }
        }
        // Leaving out an empty "not in" filter means every sub-flow stays selectable when none is
        // chosen yet.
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
        // Only rows whose resource type is phm_billtemp get extra filtering; other types use the
        // default F7 list.
        if (StringUtils.equals("phm_billtemp", type)) {
            this.beforeDataTempF7Select(event);
        }

    }

}
