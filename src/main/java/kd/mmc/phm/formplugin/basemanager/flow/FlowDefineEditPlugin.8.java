package kd.mmc.phm.formplugin.basemanager.flow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.mmc.phm.common.util.FlowNode;
import kd.mmc.phm.common.util.FlowUtils;

public class FlowDefineEditPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener, TabSelectListener {



    /**
     * 一天等于的毫秒数
     */
    private static final Long DAY = 86400000L;



    /**
     * 节点从上到下排序并计算排期
     * @param nodeMessages  节点信息列表
     * @param eventArgs   流程图参数字符串
     * @return   节点id以及其计算好的排期
     */
    private Map<String,Map<String, Object>> rankNodeAndCalcTime(List<Map<String, Object>> nodeMessages,String eventArgs){
        FlowNode flowNodes = FlowUtils.resolveFlowTree(eventArgs);                    //nodes==>树结构
        Map<String, List<String>> childRelations = FlowUtils.getChildRelations(eventArgs);      //父节点--子节点依赖
        Map<String, List<String>> parentRelations = FlowUtils.getParentRelations(eventArgs);    //子节点--父节点依赖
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
            // rankEnd receives the newNodeInfo that rankAloneNode has just filled, so the isolated
            // nodes have to be scheduled before the end nodes.
            rankEnd(middleFullStageMap,nodeCycle,nodeInfo,newNodeInfo,milepostList,parentRelations,childRelations,minCycle,endNodes,newNodePostion);
        }else{
            //计算最早节点的排期
            Map<String,Map<String, Object>> earliestNodePostion = new HashMap<>();
            // In this branch the earliest pass writes into its own map, but it shares newNodeInfo
            // with the latest passes that follow. rankAloneNode then replaces the list for each
            // isolated node, while other nodes keep the entries added by this pass.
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
            // The averaged result is built in a separate map and copied back afterward, so the
            // latest positions are never overwritten while averageStar is still reading them.
            averageStar(flowNodes,earliestNodePostion,newNodePostion,nodePostion);
            newNodePostion.clear();
            newNodePostion.putAll(nodePostion);
        }
        return newNodePostion;
    }


    /**
     * Builds the balanced-curve schedule: for each node it averages the earliest-start entry from
     * the classic network pass with the latest-start entry from the critical-chain passes, and
     * then recurses into the node's children in tree order.
     */
    private void averageStar(FlowNode flowNodes,Map<String,Map<String, Object>> earliestNodePostion,Map<String, Map<String, Object>> newNodePostion,Map<String,Map<String, Object>> nodePostion){
        List<FlowNode> children = flowNodes.getChildren();
        for (FlowNode flowNode : children) {
            Map<String, Object> timeAndPositionMap = new HashMap<>(8);
            String id = flowNode.getId();
            Map<String,Object> earliestmap = earliestNodePostion.get(id);
            // A node that has no earliest entry ends the whole loop at this level, so its later
            // siblings and all of their subtrees get no averaged entry and are left out of the
            // result map.
            if(earliestmap==null){
                return;
            }
            // This lookup assumes every node with an earliest entry also has a latest entry; if it
            // has none, end_map is null and the reads below throw.
            Map<String,Object> end_map = newNodePostion.get(id);
            BigDecimal beginposition_ear = (BigDecimal) earliestmap.get("begin_position");
            BigDecimal endposition_ear = (BigDecimal) earliestmap.get("end_position");
            BigDecimal beginposition_end = (BigDecimal) end_map.get("begin_position");
            BigDecimal endposition_end = (BigDecimal) end_map.get("end_position");

            Date beginTime_ear = (Date) earliestmap.get("beginTime");
            Date endTime_ear = (Date) earliestmap.get("endTime");
            Date beginTime_end = (Date) end_map.get("beginTime");
            Date endTime_end = (Date) end_map.get("endTime");

            // Positions are averaged to 4 decimal places with HALF_UP rounding, so begin_ear = 10
            // and begin_end = 15 give 12.5000.
            BigDecimal beginposition_new = (beginposition_ear.add(beginposition_end)).divide(new BigDecimal("2"),4 , RoundingMode.HALF_UP);
            BigDecimal endposition_new = (endposition_ear.add(endposition_end)).divide(new BigDecimal("2"),4,RoundingMode.HALF_UP);

            // The two epoch-millisecond values are summed as longs before being wrapped in a
            // BigDecimal, and then halved. For example, begin times of 0 ms and 86400000 ms give a
            // midpoint of 43200000 ms, which is half a day.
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
     * Maps each node id to the "min" value taken from its model message. Nodes without a "min"
     * entry are mapped to null.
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
            List<Integer> stage = middleFullStageMap.get(id);
            // As in averageStar, a node without stage data stops the loop over the remaining
            // siblings at this level.
            if(stage==null){
                return;
            }
            int fullStageSize = stage.size();
            Map<String, Object> milepostMap = getMilepostMap(stage.get(0),milepostList);
            Map<String, BigDecimal> nodeMessge = nodeInfo.get(id);
            BigDecimal begin_node = nodeMessge.get("begin");
            BigDecimal width_node = nodeMessge.get("width");
            // The result of this add is discarded; BigDecimal is immutable, so begin_node keeps
            // its value.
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
                    // This branch is for a node spanning two stages whose cycle is longer than the
                    // first stage's base length. It starts at the first stage's begin time, and
                    // the remaining days are laid out from the start of the last stage.
                    if(baselength_me.compareTo(cycle)<0){
                        beginTime = begintime_me;
                        beginTime = getRankBeginTime(parentNodeEndTime, beginTime);
                        // This is the number of milliseconds available in the first stage after
                        // beginTime. For example, with a cycle of 5 days and 2 days left in the
                        // stage, surplus_l covers 3 days, so the end position is 3 days multiplied
                        // by the last stage's per-day length.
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
                        // If moving the start back to a parent's end pushes the work past the
                        // first stage, the overflow goes into the last stage. In that case
                        // begin_position is taken from the parent, so parentNodeEndTime must
                        // contain an end_position here.
                        if(cycle_l.compareTo(new BigDecimal(stage_l))>0){
                            // 超出部分落在最后一个区间，从其开始点向后计算
                            BigDecimal surplus_l = cycle_l.subtract(new BigDecimal(stage_l));
                            BigDecimal lengthDay = getLengthDay(milepostMap_last);
                            // This path truncates the day count with RoundingMode.DOWN, while the
                            // similar path above rounds with HALF_UP.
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
                    // surplus_day is the cycle minus the minimum cycle, that is, the days beyond
                    // what the fully crossed middle stages use. It is split between the first
                    // stage and the last stage.
                    BigDecimal surplus_day = cycle.subtract(minCycle);
                    //首个区间的画布长度
                    BigDecimal lengthDay = getLengthDay(milepostMap);
                    //   剩余天数大于首个区间的基准天数
                    if(surplus_day.compareTo(baselength_me)>0){
                        beginTime = begintime_me;
                        beginTime = getRankBeginTime(parentNodeEndTime, beginTime);
                        BigDecimal divide = new BigDecimal(endtime_me.getTime()-beginTime.getTime()).divide(new BigDecimal(DAY),4,RoundingMode.HALF_UP);
                        // Whatever part of surplus_day does not fit into the first stage, counted
                        // from beginTime, is placed in the last stage. For example, with a surplus
                        // of 6 days and 4 days used in the first stage, 2 days go into the last
                        // stage.
                        BigDecimal surplus_last = surplus_day.subtract(divide);
                        BigDecimal multiply_first = divide.multiply(lengthDay);
                        BigDecimal end_first = getSageBeginOrEndPosition(milepostMap,"end");
                        begin_position = end_first.subtract(multiply_first);
                        BigDecimal lengthDay_last = getLengthDay(milepostMap_last);
                        BigDecimal multiply_last = surplus_last.multiply(lengthDay_last);
                        BigDecimal begin_last = getSageBeginOrEndPosition(milepostMap_last,"begin");
                        end_position = begin_last.add(multiply_last);
                    }else{
                        Map<String, Object> milepostMap_sec = getMilepostMap(stage.get(fullStageSize - 2),milepostList);
                        //  从首个区间的结束时间按剩余天数向前推算开始时间
                        beginTime = calcEndTime(endtime_me,surplus_day,"end");
                        beginTime = getRankBeginTime(parentNodeEndTime,beginTime);
                        BigDecimal divide = new BigDecimal(endtime_me.getTime()-beginTime.getTime()).divide(new BigDecimal(DAY),4,RoundingMode.HALF_UP);
                        BigDecimal multiply = divide.multiply(lengthDay);
                        BigDecimal end_first = getSageBeginOrEndPosition(milepostMap,"end");
                        begin_position = end_first.subtract(multiply);
                        BigDecimal lengthDay_last = getLengthDay(milepostMap_last);
                        // When the first stage takes up the whole surplus, the node ends at the
                        // end of the second-to-last stage rather than inside the last one.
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
                // For any stage span greater than one, the end time is always the begin time plus
                // the full cycle in days.
                endTime = calcEndTime(beginTime,cycle,"begin");
            }else{
                // 只跨一个区间：从父节点结束后的开始时间按周期计算结束时间
                beginTime = getRankBeginTime(parentNodeEndTime,begintime_me);
                endTime = calcEndTime(beginTime,cycle,"begin");
                BigDecimal begin = getSageBeginOrEndPosition(milepostMap,"begin");
                // A node within a single stage starts at the parent's end_position when there is
                // one, and otherwise at the start of the stage. Its end is that start plus the
                // node's own drawn width.
                begin_position = getBeginPosition(parentNodeEndTime,begin);
                end_position = begin_position.add(width_node);
            }
            timeAndPositionMap.put("beginTime",beginTime);
            timeAndPositionMap.put("endTime",endTime);
            timeAndPositionMap.put("begin_position",begin_position);
            timeAndPositionMap.put("end_position",end_position);
            newNodePos.put(id,timeAndPositionMap);
            List<Map<String, Object>> maps = new ArrayList<>();
            // Each visit to a node adds another entry to its list, so a node reached through
            // several parents collects several schedules, and newNodePos keeps only the last one.
            if(newNodeInfo.containsKey(id)){
                 maps = newNodeInfo.get(id);
            }
            maps.add(timeAndPositionMap);
            newNodeInfo.put(id,maps);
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
            List<Integer> stage = middleFullStageMap.get(id);
            if(stage==null){
                // A missing stage list makes the method return, which skips every remaining
                // isolated node and not just this one.
                return;
            }
            int fullStageSize = stage.size();
            Map<String, Object> milepostMap = getMilepostMap(stage.get(0),milepostList);
            Map<String, BigDecimal> nodeMessge = nodeInfo.get(id);
            BigDecimal begin_node = nodeMessge.get("begin");
            BigDecimal width_node = nodeMessge.get("width");
            // The result is discarded here too, so begin_node does not change.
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
                    // When the last stage is longer than the cycle, the whole node fits inside it,
                    // counted forward from the start of that stage.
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
                        // The part of the cycle beyond the last stage's base length is drawn
                        // backward from the end of the first stage. For example, with a cycle of 7
                        // and a base length of 4, 3 days multiplied by the first stage's per-day
                        // length are drawn before the first stage's end.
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
                        // Here the overflow beyond the last stage's base length is drawn backward
                        // from the end of the first stage, while the end is fixed at the end of
                        // the last stage.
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
            newNodePostion.put(id, timeAndPositionMap);
            List<Map<String, Object>> maps = new ArrayList<>();
            // Unlike the classic pass, this overwrites any existing list for the node instead of
            // appending to it.
            maps.add(timeAndPositionMap);
            newNodeInfo.put(id,maps);
        }
    }

}
