package kd.mmc.phm.formplugin.basemanager.flow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FlowDefineEditPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener,
    TabSelectListener {

    private void setNodeCycleAndEntryCycleValue(String old_cycles, int select){
        BigDecimal old_cycle = new BigDecimal(old_cycles);

        String three = (String) this.getPageCache().get("three");// 周期校验未通过时的标记
        // A non-zero value with no failed-check flag is set normally, so change events fire. A
        // zero cycle, or a value rolled back after a failed check, is set inside beginInit/endInit
        // so that it does not trigger another check.
        if (old_cycle.compareTo(BigDecimal.ZERO)!=0 && three == null) {
            // 单据界面设置的值变化
            this.getModel().setValue("flownodecycle", old_cycle);
        } else {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            dataEntity.beginInit();
            this.getModel().setValue("flownodecycle", old_cycle);
            // The failed-check flag is consumed here, so only one rollback runs quietly.
            this.getPageCache().remove("three");
            dataEntity.endInit();
        }

        // The entry row cell is written in init mode, so its change handler does not re-run the
        // cycle check. updateView is therefore needed to show it.
        this.getModel().beginInit();
        this.getModel().setValue("nodecycle", old_cycle, select);
        this.getModel().endInit();
        this.getView().updateView("nodecycle", select);
        this.getView().updateView("flownodecycle");
    }

    private boolean checkNodeRule(Object newData,int select) {
        // The result is ignored. Only the tip notification for a missing milepost matters here,
        // and the check goes on either way.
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
            String nodecycle = (String) this.getPageCache().get("nodecycle");
            this.getPageCache().put("cycleRanges", SerializationUtils.serializeToBase64(cycleRanges));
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

    private void updateNodeCache(String nodeId, Map<String, BigDecimal> positions) {
        //获取节点模型节点的信息
        Map<String, Object> nodeInfoToCache = getNodeInfoToCache();
        // Throws NullPointerException if the node is absent from the cached "nodeInfo". The nested
        // maps are changed in place and then stored back.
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

    private BigDecimal getSageBeginOrEndPosition(Map<String, Object> milepostMap_lastsec,String sign) {
        Object positions = milepostMap_lastsec.get("position");
        // The stage position is held as "begin,end" in one string. Anything other than "begin"
        // reads the second value.
        String[] split = positions.toString().split(",");
        BigDecimal position;
        if("begin".equals(sign)) {
            position = new BigDecimal(split[0]);
        }else {
            position = new BigDecimal(split[1]);
        }
        return  position;
    }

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
        // Returns false on every path, so callers cannot tell from the result whether a milepost
        // exists.
        return false;
    }


    private Date longTimeToDate(long time){//将long时间转化为date时间
        Date parse = null;
        try {
            SimpleDateFormat df =new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");//设置日期格式
            Date db = new Date(time);//设置Date类型日期
            String s = df.format(db);//将Date类型字符串日期转换为String类型
            // Formatting and parsing back to seconds precision drops the milliseconds of the given
            // time.
            parse = df.parse(s);
        } catch (Exception e) {
            throw new KDBizException("longTimeToDate :"+e.getMessage());
        }
        return parse;
    }

    //根据阶段编号获取里程碑阶段信息
    public Map<String,Object> getMilepostMap(int seq,List<Map<String,Object>> milepostList){
        for(Map<String, Object> map:milepostList){
            // The unboxing cast throws if a stage has no "seq". The result is null when no stage
            // matches, and later position reads then fail.
            if( ((int) map.get("seq")) == seq)
                return map;
        }
        return null;
    }

    private boolean checkCycle(Map<String, Object> cycleRanges,BigDecimal cycle,String nodeId) {
        BigDecimal total = (BigDecimal) cycleRanges.get("total");
        List<Integer> middleFullStage = (List<Integer>) cycleRanges.get("middleFullStage");
        BigDecimal min = (BigDecimal) cycleRanges.get("min");
        // A cycle longer than the summed length of all crossed stages is rejected. The "three"
        // flag is set only when the node spans two or more stages, so the rollback in
        // setNodeCycleAndEntryCycleValue runs without change events.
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

    private Map<String, Object> getCycleRanges(String nodeId, BigDecimal cycle) {
        //调模型缓存取信息
        Map<String, Object> nodeInfos = getNodeInfoToCache();
        List<Map<String, Object>> milepostList = getMilepostListToCache();
        //根据节点ID找节点信息
        Map<String, Object> nodeInfo = (Map<String, Object>)nodeInfos.get(nodeId);
        //获取当前节点的范围
        Map<String, Object> position = (Map) nodeInfo.get("position");
        // Values in the cache may be numbers or strings. Going through toString() accepts both.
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
        // The returned map carries total, min, gayDay, the crossed stage numbers and the stage
        // list, plus the computed node position under "position".
        message.put("position",nodePosttion);
        return message;
    };

    private Map<String, Object> getNodeInfoToCache() {
       Map<String, Object> nodeInfos;
        //调模型缓存取信息
        String nodeInfo_cache = this.getPageCache().get("nodeInfo");
        if (nodeInfo_cache != null) {
            nodeInfos = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(nodeInfo_cache);
        }else {
            // With nothing cached an empty map is returned. A node lookup on it then gives null.
            nodeInfos = new HashMap<>(8);
        }
        return nodeInfos;
    }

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

    private Map<String, BigDecimal> getNodePosttion(List<Integer> middleFullStage, BigDecimal endx, BigDecimal x,
                                                    BigDecimal cycle, List<Map<String, Object>> milepostList) {
        //获取节点占整段的百分比
        BigDecimal endPostion = BigDecimal.ZERO;//结束位置
        BigDecimal beginPostion = BigDecimal.ZERO;//开始位置
        BigDecimal width = BigDecimal.ZERO;
        BigDecimal ratio_lastStage;//节点占结束阶段的百分比
        Map<String, BigDecimal> position = new HashMap<>();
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
            // Both ratios divide by the node's own width (endx - x); a zero-width node throws
            // ArithmeticException here. They are cut to 4 decimals rounding down, so the two
            // ratios can sum to slightly less than 1.
            ratio_lastStage = multiply_lastStage.divide(width_node,4, RoundingMode.DOWN);//节点占结束阶段的百分比
            BigDecimal ratio_firstStage = multiply_firstStage.divide(width_node,4, RoundingMode.DOWN);//节点占开始阶段的百分比
            BigDecimal first_day = ratio_firstStage.multiply(cycle);//节点占阶段时间
            BigDecimal last_day = ratio_lastStage.multiply(cycle);//节点占阶段时间
            BigDecimal lengthDay_first = getLengthDay(milepostMap_first);//每天阶段占的长度
            BigDecimal lengthDay_last = getLengthDay(milepostMap_last);//每天阶段占的长度
            BigDecimal length_firstStage = first_day.multiply(lengthDay_first);//第一个所占长度
            BigDecimal length_lastStage = last_day.multiply(lengthDay_last);//最后一个阶段所占长度
            BigDecimal surplus = BigDecimal.ZERO;
            // The end is placed by growing from the start of the last stage, scaled by that
            // stage's length-per-day. For example, with begin_last 300, last_day 5 and 10 units
            // per day, endPostion is 350.
            endPostion = begin_last.add(length_lastStage.add(surplus));
            // Any overshoot past the last stage's end is kept in surplus and pushed onto the start
            // side, so the node keeps its length as long as room allows.
            if (endPostion.compareTo(end_last) > 0) {//超出了阶段最后段
                surplus =  endPostion.subtract(end_last);
                endPostion =  end_last;
            }
            // The start grows leftwards from the end of the first stage and also absorbs the
            // surplus cut off the right side.
            beginPostion = end_first.subtract(length_firstStage.add(surplus));
            // If the start also overshoots, the excess goes back to the right and is finally
            // clamped at end_last. The node is then squeezed to the full span of the crossed
            // stages.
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
            // A single-stage node stays centred on its current midpoint. For example, x 100 and
            // endx 140 give dividePos 120; cycle 10 at 2 units per day gives a half-length of 10,
            // so the node runs from 110 to 130.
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
                // Unlike the multi-stage branch, the end is not clamped again here, so it can pass
                // the stage end when the cycle is longer than the stage.
                endPostion = endPostion.add(surplus);
            }
            width = endPostion.subtract(beginPostion);
        }
        position.put("beginPostion",beginPostion);
        position.put("endPostion",endPostion);
        // A zero width happens when no stage was matched (both positions stay 0) or when clamping
        // collapses the node. 0.1 keeps the drawn node visible.
        if(width.compareTo(BigDecimal.ZERO) == 0){
            width = new BigDecimal("0.1");
        }
        position.put("width",width);
        return position;
    }

    private BigDecimal getLengthDay(Map<String, Object> milepostMap_first) {
        BigDecimal end = getSageBeginOrEndPosition(milepostMap_first, "end");
        BigDecimal begin = getSageBeginOrEndPosition(milepostMap_first, "begin");
        BigDecimal width = end.subtract(begin);
        BigDecimal baselength = (BigDecimal) milepostMap_first.get("baselength");
        // Gives drawing units per day of the stage, rounded down to 4 decimals. For example, a
        // stage drawn from 100 to 400 with baselength 30 gives 10.0000. A baselength of zero
        // throws ArithmeticException.
        BigDecimal baseLenth_day = width.divide(baselength,4,RoundingMode.DOWN);
        return baseLenth_day;
    }

    private void putMiddleFullStageToCache(List<Integer> middleFullStage, String nodeId) {//存储节点跨越的里程碑阶段
        String middleFullStages = this.getPageCache().get("middleFullStage");
        Map<String, List<Integer>> middleFullStageMap;
        if (middleFullStages != null) {
            middleFullStageMap = (Map<String, List<Integer>>)
                SerializationUtils.deSerializeFromBase64(middleFullStages);
        } else {
            middleFullStageMap = new HashMap<>();
        }
        // Each node's crossed stages replace its previous entry. Other nodes' entries are kept.
        middleFullStageMap.put(nodeId, middleFullStage);
        this.getPageCache().put("middleFullStage", SerializationUtils.serializeToBase64(middleFullStageMap));
    }

    private Map<String, Object> calcCycleRnage(List<Integer> middleFullStage, List<Map<String, Object>> milepostList) {
        Map<String,Object> message = new HashMap<>();
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal mintotal = BigDecimal.ZERO;
        BigDecimal gayDay = BigDecimal.ZERO;
        BigDecimal preBaseLength = BigDecimal.ZERO;//前一个的阶段长度
        int size = middleFullStage.size();//阶段个数
        int k = -1;//第一个阶段
        Date endTime = null;//上一个阶段结束时间
        int j = 0;//记录个数
        for (int i : middleFullStage) {
            for(Map<String, Object> map:milepostList){
                // Stages that repeat a seq are matched only once because of the break below. A seq
                // with no stage adds nothing but still advances j.
                if(((int) map.get("seq")) != i){
                    continue;
                }
                //里程碑阶段的长度
                BigDecimal baselength = new BigDecimal(map.get("baselength").toString());
                if (k == -1) {
                    k = i;//记录第一个阶段
                }else {
                    // The gap is added only for the stage right after the first one (k == i-1) and
                    // when both dates are present. It is milliseconds turned into days to 4
                    // decimals, rounded down.
                    if (k == i-1 && map.get("begintime")!=null && endTime!=null){//阶段连续
                        long begintime = ((Date) map.get("begintime")).getTime()-endTime.getTime();
                        gayDay = gayDay.add(BigDecimal.valueOf(begintime).divide(BigDecimal.valueOf(1000*60*60*24), 4,RoundingMode.DOWN));
                    }
                    //获取最小值
                    if (size == 2 && j == size-1) {
                        if (baselength.compareTo(preBaseLength) <= 0){
                            mintotal = baselength;
                        }else {
                            mintotal = preBaseLength;
                        }
                    }
                    // With more than two stages, min adds up the stages strictly between the first
                    // and the last. The first is skipped by the k check and the last by j. For
                    // example, stages of 10, 20, 30 and 40 give a min of 50.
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
        message.put("gayDay",gayDay);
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
            // Stages are taken as consecutive integers. If begin is greater than end the list
            // stays empty.
            for (int i=beginStage;i <= endStage;i++) {
                MiddleFullStage.add(i);
            }
        }
        return MiddleFullStage;
    }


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
            // seq is 1-based, while the row index used for selection is 0-based.
            int index = node.getInt("seq") - 1;
            this.getView().setEnable(Boolean.TRUE,"exflowdelete");
            this.getModel().setValue("focusnode", nodeid);
            // The number and org fields are filled without change events, but the person field is
            // set normally so its handler runs.
            this.getModel().beginInit();
            this.getModel().setValue("nodenumber",nodeid);
            this.getModel().setValue("liableorgs",node.get("liableorg"));
            this.getModel().endInit();
            this.getModel().setValue("personliables",node.get("personliable"));
            this.getView().updateView("nodenumber");
            this.getView().updateView("liableorgs");
            setExcutesubentryentityValue(node);
            selectFolwNodeRow(index,"flownodeentryentity");
            break;
        }
    }

    private void setExcutesubentryentityEnable(DynamicObject node,List<String> initFlowModel) {//锁定流程模型
        DynamicObjectCollection dynamicObjectCollection = node.getDynamicObjectCollection("excutesubentryentity");
        int i=0;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            DynamicObject dynamicObject_ex = dynamicObject.getDynamicObject("exflownumber");
            // Rows whose flow model belongs to one of the preset bills are locked. Every other
            // row, including empty ones, is re-enabled, because the view keeps the state from the
            // last node shown.
            if (dynamicObject_ex != null && initFlowModel.contains(dynamicObject_ex.getString("entrabill"))) {
                this.getView().setEnable(Boolean.FALSE,i,"exflownumber");
            }else {
                this.getView().setEnable(Boolean.TRUE,i,"exflownumber");
            }
            i++;
        }
    }

    private void setExcutesubentryentityValue(DynamicObject node) {
        DynamicObjectCollection dynamicObjectCollection =
            node.getDynamicObjectCollection("excutesubentryentity");
        //初始化流程模板
        List<String> initFlowModel = addFlowModel();//添加需要初始化的流程
        setExcutesubentryentityEnable(node,initFlowModel);
        //流程模型是否初始化
        if (dynamicObjectCollection != null && dynamicObjectCollection.size() == 0) {
            Map<Object, DynamicObject> flowModelMap = queryFlowModel(initFlowModel);//查找流程模型
            // All required bills must have a model before any row is added; otherwise nothing is
            // created. A bill with more than one model makes the count larger and passes this
            // check.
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

    private Map<Object, DynamicObject> queryFlowModel(List<String> initFlowModel){//查询启用且类型为审核流的流程模型

        // Only enabled audit-flow definitions for the listed bill numbers are loaded, through the
        // business data cache.
        QFilter entrabill_qFilter = new QFilter("entrabillid.number", "in", initFlowModel);
        QFilter enable_qFilter = new QFilter("enable", "=", "enable");
        QFilter audit_qFilter = new QFilter("type","=", "AuditFlow");

        Map<Object, DynamicObject> flowModelMap = BusinessDataServiceHelper.loadFromCache("wf_processdefinition",
             new QFilter[] {entrabill_qFilter, enable_qFilter,audit_qFilter});
        return flowModelMap;
    }

    private List<String> addFlowModel() {
        List<String> flowModelList = new ArrayList<>(8);
        flowModelList.add("phm_tasknotice");//手工维护任务
        flowModelList.add("phm_taskunusualnotice");//异常任务
        return flowModelList;
    }
}
