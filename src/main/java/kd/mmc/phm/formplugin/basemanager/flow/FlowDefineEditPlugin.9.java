package kd.mmc.phm.formplugin.basemanager.flow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * Gantt-style flow plugin: lays out node dates and horizontal positions against milestone stages,
 * keeping each node no later than its children's earliest start.
 */
public class FlowDefineEditPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener, TabSelectListener {

	/**
	 * One day in milliseconds (86,400,000); used to turn day counts into time offsets and back.
	 */
	private static final Long DAY = 24*60*60*1000L;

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

		// Each end node is placed, then its parents are placed by recursion, so a parent shared by
		// several children is computed once per child and gains one entry per pass in newNodeInfo.
		for(String id:endNodes){

			//获取两个主要变量：begintime、position
			Date beginTime = null;
			Date endTime = null;
			BigDecimal begin_position = null;
			BigDecimal end_position = null;
			// Assumes every end node has a non-empty stage list; a missing id or an empty list
			// throws before any placement.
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
			// The sum is discarded, so begin_node is unchanged by this line.
			begin_node.add(width_node);

			//此节点第一阶段的甘特图日单位
			BigDecimal baselength_me = (BigDecimal) milepostMap.get("baselength");
			//此阶段开始日期
			Date begintime_me = (Date) milepostMap.get("begintime");
			//此阶段结束日期
			Date endtime_me = (Date) milepostMap.get("endtime");

			//持续日
			BigDecimal cycle = nodeCycle.get(id);

			// Read here but used only in the branch for more than two stages.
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

						// Cycle minus the first stage's day unit; for example a cycle of 10 with a
						// first-stage unit of 4 gives 6.
						BigDecimal day_stage = cycle.subtract(baselength_me);//周期 - 首阶段甘特图日单位

						// Horizontal width used in the last stage: day unit times length per day,
						// e.g. 4 days at 20 per day gives 80.
						BigDecimal length_last = baselength_melast.multiply(lengthDay_last);//末阶段占据横向长度

						// Horizontal width used in the first stage, e.g. 6 days at 20 per day
						// gives 120.
						BigDecimal multiply = day_stage.multiply(lengthDay);//首阶段占据横向长度

						//结束位置为末阶段结束位置
						end_position = getSageBeginOrEndPosition(milepostMap_last, "end");

						//节点结束时间晚于子节点开始时间时，结束位置改为子节点的开始位置
						if(childNodeEndTime.size() != 0){

							// childNodeEndTime holds the single child entry with the earliest
							// beginTime, so its position matches that date.
							Date beginTime_child = (Date)childNodeEndTime.get("beginTime");
							// endTime has already been clamped by getRankEndTime, so this can only
							// be true if the clamp did not move it; the position is then snapped
							// to the child.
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

						// Milliseconds actually spent in the last stage after clamping to the
						// child start.
						long stage_l = endTime.getTime() - begintime_lastStage.getTime();

						// Cycle in milliseconds, e.g. 2.5 days gives 216,000,000.
						BigDecimal cycle_l = cycle.multiply(new BigDecimal(DAY));//周期 转换为 毫秒

						//周期毫秒数大于末阶段实际毫秒数，剩余天数计入首阶段
						if(cycle_l.compareTo(new BigDecimal(stage_l)) > 0 ){

							//差 = 周期毫秒数 - 末阶段实际毫秒数
							BigDecimal surplus_l = cycle_l.subtract(new BigDecimal(stage_l));

							//天数 = 差 / 一天毫秒数
							BigDecimal day_stage = surplus_l.divide(new BigDecimal(DAY),4,RoundingMode.DOWN);
							//差长度 = 天数 * 首阶段日长度
							BigDecimal multiply = day_stage.multiply(lengthDay);

							// The overflow days are laid out backward from the first stage's end.
							BigDecimal end = getSageBeginOrEndPosition(milepostMap, "end");
							//开始 = 第一阶段的结束 - 差长度
							begin_position = end.subtract(multiply);

							//结束 = 子节点开始位置
							end_position = (BigDecimal) childNodeEndTime.get("begin_position");
						}else{
							//开始 = 末阶段开始位置
							begin_position = getSageBeginOrEndPosition(milepostMap_last, "begin");

							//结束 = 开始 + 周期 * 首阶段日长度
							end_position = begin_position.add(cycle.multiply(lengthDay));

						}
					}

				//两阶段以上
				}else{
					//差 = 周期 - 最小周期
					BigDecimal surplus_day = cycle.subtract(minCycle_);
					// The overflow beyond minCycle no longer fits in the last stage's day unit, so
					// the node fills the last stage and spills the rest into the first stage.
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
						// End position is measured from the last stage's start by the days
						// actually used there.
						end_position = begin_last.add(multiply_last);

						//第一阶段天数的长度
						BigDecimal multiply_first = surplus_first.multiply(lengthDay);

						//end - 第一阶段天数的长度
						BigDecimal end_first = getSageBeginOrEndPosition(milepostMap, "end");
						// Days beyond those used in the last stage are laid out backward from the
						// first stage's end.
						begin_position = end_first.subtract(multiply_first);

					}else{//差不大于末阶段甘特图日单位
						// Stage 2 only matters when the end time is not clamped; stage lists here
						// have at least three entries.
						Map<String, Object> milepostMap_sec = getMilepostMap(stage.get(1), milepostList);//第二个阶段

						//结束时间 = 末阶段开始时间 + 差
						endTime = calcEndTime(begintime_lastStage, surplus_day, "begin");
						// Kept to tell whether the child-start clamp moved the end time.
						Date endTime_old = endTime;
						//不可越过子节点开始时间
						endTime = getRankEndTime(childNodeEndTime, endTime);
						//结束时间 - 末阶段开始时间，换算为天数
						BigDecimal divide = new BigDecimal(endTime.getTime() - begintime_lastStage.getTime()).divide(new BigDecimal(DAY),4,RoundingMode.HALF_UP);
						// Position offset within the last stage, e.g. 1.5 days at 20 per day gives
						// 30.
						BigDecimal multiply = divide.multiply(lengthDay_last);
						BigDecimal begin_last = getSageBeginOrEndPosition(milepostMap_last, "begin");
						end_position = begin_last.add(multiply);

						// If the clamp moved the end, the days lost from the last stage are pushed
						// back into the first stage.
						if(endTime_old.compareTo(endTime) != 0){
							//第一段需要天数
							BigDecimal subtract = surplus_day.subtract(divide);
							//第一段天数的长度
							BigDecimal multiply_first = subtract.multiply(lengthDay);
							//end - 第一阶段天数的长度
							BigDecimal end_first = getSageBeginOrEndPosition(milepostMap, "end");
							begin_position = end_first.subtract(multiply_first);
						}else{
							// Unclamped: the node starts where the second stage starts.
							begin_position = getSageBeginOrEndPosition(milepostMap_sec, "begin");
						}
					}
				}
				// Start date is the end date moved back by the full cycle, whatever branch set
				// endTime.
				beginTime = calcEndTime(endTime, cycle, "end");//启止时间换算
			}else{
				// 此节点的末端任务日期 = 此节点无子节点末端日期 or (此节点子节点的最小开始时间）
				endTime = getRankEndTime(childNodeEndTime, endtime_me);
				//启止时间换算
				beginTime = calcEndTime(endTime, cycle, "end");
				// 结束日期的对接位置 = （日期对应日位置）or (此节点子节点的开始横向位置)
				BigDecimal end = getSageBeginOrEndPosition(milepostMap,"end");
				// Single-stage node ends at the earlier of its stage end and its earliest child's
				// start position.
				end_position = getEndPosition(childNodeEndTime, end);
				// Width is kept as drawn, so only the node's offset moves.
				begin_position = end_position.subtract(width_node);
			}
			// The same map instance goes into newNodePostion and newNodeInfo, so later changes to
			// one show in both.
			timeAndPositionMap.put("beginTime",beginTime);
			timeAndPositionMap.put("endTime",endTime);
			timeAndPositionMap.put("begin_position",begin_position);
			timeAndPositionMap.put("end_position",end_position);

			// Later passes for the same id overwrite this entry; only the last result is kept
			// here.
			newNodePostion.put(id, timeAndPositionMap);

			// Entries are appended, never replaced, so repeated passes through a shared parent add
			// up.
			List<Map<String, Object>> maps = new ArrayList<>();//节点新的时间及位置信息可能有多个。
			if(newNodeInfo.containsKey(id)){
				 maps = newNodeInfo.get(id);
			}
			maps.add(timeAndPositionMap);
			newNodeInfo.put(id, maps);

			//由id可以获取到此节点所有有连接的父节点id
			if(parentRelations.get(id) != null){
				List<String> list = parentRelations.get(id);
				Set<String> set = new HashSet<>();
				// The set drops duplicate parent ids within one list before recursing.
				set.addAll(list);
				//对此节点所有父节点重复上述运算
				rankEnd(middleFullStageMap,nodeCycle,nodeInfo,newNodeInfo,milepostList,parentRelations, childRelations, minCycle,set,newNodePostion);
			}
		}
	}


	/**
	 * Returns the later of the current start and the related node's end position; an empty map
	 * leaves begin unchanged.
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
	 * Returns the earlier of the current end and the related node's begin position; an empty map
	 * leaves the value unchanged.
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

		// A missing cycle counts as zero days, so the date is returned unchanged.
		if(cycle == null){
			cycle = BigDecimal.ZERO;
		}
		// Fractional days are kept until longValue truncates toward zero, e.g. 1.5 days gives
		// 129,600,000 ms.
		BigDecimal leaveTime_long = cycle.multiply(BigDecimal.valueOf(86400000L));
		long l = 0;
		// "begin" adds the cycle; any other sign subtracts it.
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

		// An empty map means no placed parent, so the given start stands.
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
		// Works both ways: with parent relations and "endTime" it finds the latest end, with child
		// relations and "beginTime" the earliest start.
		List<String> parentNoidList = parentRelations.get(id);
		Date endTime = null;

		Map<String,Object> returnMap = new HashMap<>();
		if(parentNoidList != null){
			for(String nodid:parentNoidList){
				List<Map<String, Object>> maps = newNodeInfo.get(nodid);
				if(maps != null){
					for(Map<String, Object> map: maps){
						// The first entry seen sets the baseline; ties keep the earlier entry
						// since before/after are strict.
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
		// Empty when the node has no relations or none of them are placed yet.
		return returnMap;
	}

	private Map<String,List<Integer>> getMiddleFullStageToCache(){
		String middleFullStages = (String)this.getPageCache().get("middleFullStage");
		Map<String, List<Integer>> middleFullStageMap = new HashMap<>();
		if(middleFullStages != null){
			// A missing cache entry yields an empty map, never null.
			middleFullStageMap = (Map<String, List<Integer>>) SerializationUtils.deSerializeFromBase64(middleFullStages);
		}
		return middleFullStageMap;
	}

	private Map<String,Map<String, Object>> getModelMessageToCache(){
		String modelMessage = (String)this.getPageCache().get("modelMessage");
		Map<String,Map<String, Object>> modelMessageMap = new HashMap<>();
		if(modelMessage != null){
			modelMessageMap = (Map<String, Map<String, Object>>) SerializationUtils.deSerializeFromBase64(modelMessage);
		}
		return modelMessageMap;
	}

	private List<Map<String,Object>> getMilepostListToCache(){
		// Cache key is spelled "meilpost"; it must match the key used when the list is written.
		String milepost = (String)this.getView().getPageCache().get("meilpost");
		List<Map<String,Object>> milepostList = null;
		if(milepost != null){
			milepostList = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(milepost);
		}else{
			milepostList = new ArrayList<>();
		}
		return milepostList;
	}

	private Map<String, Map<String, BigDecimal>> getNodeInfo(List<Map<String, Object>> nodeMessages){
		Map<String, Map<String, BigDecimal>> nodeMessageMap = new HashMap<>();
		for (Map<String, Object> nodeMessage : nodeMessages) {
			String shape = (String) nodeMessage.get("shape");
			// Only rectangle, circle and diamond shapes are nodes; edges and other cells are
			// skipped.
			if (!"x-rect".equals(shape)&& !"x-circle".equals(shape)&& !"x-diamond".equals(shape)) {
				continue;
			}
			Map<String, BigDecimal> positions = new HashMap<>(8);
			String id = (String) nodeMessage.get("id");
			Map<String, Object> position = (Map<String, Object>) nodeMessage.get("position");
			Map<String, Object> size = (Map<String, Object>) nodeMessage.get("size");
			// Coordinates go through toString so integer and floating JSON numbers both parse
			// exactly.
			BigDecimal begin_position = new BigDecimal(position.get("x").toString());
			BigDecimal y = new BigDecimal(position.get("y").toString());
			BigDecimal width = new BigDecimal(size.get("width").toString());
			BigDecimal height = new BigDecimal(size.get("height").toString());
			// Right edge is x plus width, e.g. 100 plus 60 gives 160.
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

	private Map<String, BigDecimal> getNodeCycle() {
		Map<String, BigDecimal> cycle = new HashMap<>(8);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("flownodeentryentity");
		for (DynamicObject dynamicObject : entryEntity) {
			// A duplicate nodeid keeps the last row's cycle.
			cycle.put(dynamicObject.getString("nodeid"), dynamicObject.getBigDecimal("nodecycle"));
		}
		return cycle;
	}

	private  void actionSave(){
		CustomControl control = this.getControl("process");
		Map<String, Object> map = new HashMap<>();
		Map<String, Object> datamap = new HashMap<>();
		// The timestamp makes each command differ, so the control sees a new payload each time.
		map.put("time", new Date());
		map.put("action", "save");
		datamap.put("isCqSave", true);
		map.put("data", datamap);
		control.setData(map);
	}

	private void setAccountability(BigDecimal funtion,BigDecimal flow,BigDecimal user,Boolean mon,Boolean qua,Boolean year){
		String accountability = (String) this.getPageCache().get("accountability");
		Map<String, Object> scale = null;
		if (accountability == null) {
			scale = new HashMap<>(8);
		} else {
			// Existing ratios are loaded first so keys not set below are preserved.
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
		this.getModel().setValue("accountabilityscalshow",showAccountabilityScale);
		this.getModel().setValue("accountabilityscal",showAccountabilityScale);
		// The serialized map is stored beside the display text so the ratios can be read back
		// exactly.
		this.getModel().setValue("accountabilityscal_tag", save);
	}

	private String getShowAccountabilityScale(Map<String,Object> scaleMap){
		StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("职能责任比:", "FlowDefineEditPlugin_29", "mmc-phm-formplugin"));
		// Values are appended as-is with "%", so a null ratio prints as "null%".
		stringBuilder.append(scaleMap.get("funtion")).append("%,")
				.append(ResManager.loadKDString("流程责任比:", "FlowDefineEditPlugin_30", "mmc-phm-formplugin")).append(scaleMap.get("flow")).append("%,")
				.append(ResManager.loadKDString("组员责任比", "FlowDefineEditPlugin_31", "mmc-phm-formplugin")).append(scaleMap.get("user")).append("%");
		return stringBuilder.toString();
	}
}
