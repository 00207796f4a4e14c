package kd.mmc.phm.formplugin.basemanager.flow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mmc.phm.common.util.JsonUtil;

public class FlowDefineEditPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener, TabSelectListener {

    private void judgeDate(PropertyChangedArgs e, String key) {
        ChangeData changeSet = e.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        Object oldValue = changeSet.getOldValue();
        EntryGrid entryGrid = this.getControl("resourcesubentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // Only the first selected row of the sub-entry is checked. With no selection the change is
        // not validated at all.
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        int selectRow = selectRows[0];
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("resourcesubentryentity", selectRow);
        if (StringUtils.equals("warningcycle", key)) {
            Object value = this.getModel().getValue("flownodecycle");
            // A missing or zero node cycle stops the check with a tip, and the new warning cycle
            // is left as entered.
            if (value == null || ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写节点周期。", "FlowDefineEditPlugin_22", "mmc-phm-formplugin", new Object[0]));
                return;
            }
            // The warning cycle must not exceed the node cycle; an equal value is accepted. A
            // rejected value is put back inside beginInit/endInit so that restoring it does not
            // fire another property change into this check.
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
            // The serious overdue cycle must not be below the overdue cycle of the same row; an
            // equal value is accepted. The old value is restored without raising a new change
            // event.
            if (((BigDecimal) value).compareTo((BigDecimal) newValue) > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("严重逾期周期应大于逾期周期。", "FlowDefineEditPlugin_25", "mmc-phm-formplugin", new Object[0]));
                entryRowEntity.beginInit();
                entryRowEntity.set("seriousoverduecycle", oldValue);
                entryRowEntity.endInit();
                this.getView().updateView("seriousoverduecycle", selectRow);
            }
        }

    }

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

    private void nodeFiledChange(PropertyChangedArgs e, String sign, String showSign) {
        Object newData = e.getChangeSet()[0].getNewValue();
        EntryGrid entryGrid = this.getControl("flownodeentryentity");
        int[] selectIndexs = entryGrid.getSelectRows();
        if (selectIndexs == null || selectIndexs.length == 0) {
            // With no node row selected, the display field is cleared inside beginInit/endInit so
            // the clear does not raise another change event that would come back here.
            this.getModel().beginInit();
            this.getModel().setValue(showSign, null);
            this.getModel().endInit();
            this.getView().updateView(showSign);
            return;

        }
        int select = selectIndexs[0];
        this.getModel().beginInit();
        // The value is copied onto the selected node row without firing change events. This keeps
        // the display field and the row field from updating each other in a loop.
        this.getModel().setValue(sign, newData, select);
        this.getModel().endInit();
        this.getView().updateView(sign, select);
    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        if ("resourcesubentryentity".equals(name)) {
            String codeRuleNumber = getCodeRule();
            if (codeRuleNumber != null
                    && !codeRuleNumber.isEmpty()) {
                RowDataEntity rowDataEntity = e.getRowDataEntities()[0];
                // When the code rule returns no number, the new row keeps an empty deliverables
                // number.
                this.getModel().setValue("deliverablesnumber", codeRuleNumber, rowDataEntity.getRowIndex());
            }
        } else if ("excutesubentryentity".equals(name)) {
            RowDataEntity rowDataEntity = e.getRowDataEntities()[0];
            DynamicObject dynamicObject = rowDataEntity.getDataEntity().getDynamicObject("exflownumber");
            List<String> initFlowModel = addFlowModel();
            // A row whose linked flow is in the initial flow model list cannot be deleted. Any
            // other row enables delete and editing again.
            if (dynamicObject != null && initFlowModel.contains(dynamicObject.getString("entrabill"))) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"exflowdelete"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"exflowdelete", "exflownumber", "excutesubentryentity"});
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        if ("excutesubentryentity".equals(name)) {
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("excutesubentryentity");
            setExflowdeleteButtonVisable(entryCurrentRowIndex);
        }
    }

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
        // Any tip at all cancels the whole delete, including rows that have no reference.
        if (tipList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String s : tipList) {
                sb.append(s).append("\n");
            }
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
        // Each deleted row produces at most one tip. The isCon flag stops the outer loop once the
        // inner loop has found a reference.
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
                    if (quoteTaskList.contains(deliverablesNumber)) {
                        String tip;
                        // References under the "select" key are reported as front-condition
                        // references. Every other key is reported as a back-condition reference.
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

        // The number is generated against a blank phm_orglevelgroup object under the current
        // organization. Each call may use up one number from the rule.
        String codeRuleNumber = CodeRuleServiceHelper.getNumber("phm_orglevelgroup", newBill, String.valueOf(RequestContext.get().getOrgId()));

        return codeRuleNumber;
    }


    private String[] getCodeRules(int nums)
    {
        // 创建新的数据
        DynamicObject newBill = ORM.create().newDynamicObject("phm_orglevelgroup");

        // The batch form reserves nums numbers in one call under the same rule and organization as
        // getCodeRule.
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
        // Both entries are cleared before the null check, so picking an empty milepost still wipes
        // the nodes and tasks.
        this.getModel().deleteEntryData("flownodeentryentity");
        this.getModel().deleteEntryData("resourcesubentryentity");

        if (dynamicObject != null) {
            setMilepostFieldValue(dynamicObject);
            List<Map<String, Object>> meilpostListMessage = calcStageWidth(dynamicObject);
            // The cached node layout is dropped so that the chart is rebuilt from the new
            // milepost's stages.
            this.getPageCache().remove("nodeInfo");
            if (meilpostListMessage != null) {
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
        // A milepost with no stages returns an empty list rather than null, so the caller still
        // builds and sends chart data with no stages.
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
            // A null base length on any stage row makes this addition throw, whatever the stage
            // type.
            total = total.add(baselenth);
            list.add(map);
        }
        // When the stage type is null or is neither "1" nor "2", no map gets a "length" entry and
        // only the raw stage data is returned.
        if (milepoststagetype != null) {
            BigDecimal size = BigDecimal.valueOf(list.size());
            // With stage type "2" every stage gets an equal share of 1960, cut to four places and
            // rounded down. With four stages each gets 490.0000, and with three stages each gets
            // 653.3333, so the total can fall just short of 1960.
            BigDecimal width = new BigDecimal("1960").divide(size, 4, RoundingMode.DOWN);
            for (Map<String, Object> map : list) {
                if ("2".equals(milepoststagetype.toString())) {
                    map.put("length", width);
                } else if ("1".equals(milepoststagetype.toString())) {
                    // With stage type "1" each stage's share is its base length over the total,
                    // rounded up to four places and then scaled by 1960. Base lengths 1 and 2 give
                    // 0.3334 and 0.6667, so the lengths are 653.4640 and 1306.7320, which sum
                    // slightly above 1960. A total of zero makes this division throw.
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
            // The selected value is expected to be a DynamicObject reference. The full record is
            // then reloaded by its id so that the stage entries are available.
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
        // Positions and times are recalculated only when isInclude is true. Otherwise the graph is
        // passed through unchanged.
        if (isInclude) {
            Map<String, Map<String, Object>> stringListMap = rankNodeAndCalcTime(nodeMessages, eventArgs);
            setDataToCells(nodeMessages, stringListMap);
        }
        dataMap.put("graphData", nodeInfo.get("graphData"));
        // The control is updated and locked only for the "setCus" sign. Callers using any other
        // sign just get the JSON back.
        if ("setCus".equals(sign)) {
            dataMap.put("locked", Boolean.TRUE);
            map.put("data", dataMap);
            control.setData(map);
        }

        // The returned JSON includes any recalculated positions, because nodeMessages was changed
        // in place inside nodeInfo.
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
                // When either position is missing, the node keeps its drawn size and place, but
                // its dates are still written above.
                if (end_position != null && begin_position != null) {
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
            // A node row with no nodeid makes this call throw.
            if (nodeId.equals(id)) {
                // 当前行的序号，行下标为序号减一
                int seq = dynamicObject.getInt("seq");
                Date beginTime = (Date) maps.get("beginTime");
                Date endTime = (Date) maps.get("endTime");
                // The header date fields end up holding the times of the last matching node.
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
            // Going back to the other tab rebuilds the chart data from type "1" with no stage
            // list.
            Map<String, Object> mapData = getMapData("1", null);
            setCusData(mapData);
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"flownodecycle"});
        }
    }

}
