package kd.mmc.phm.formplugin.basemanager.flow;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.mvc.base.BaseModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.phm.common.EnableEnum;
import kd.mmc.phm.common.StatusEnum;
import kd.mmc.phm.common.util.FlowActiveUtil;
import kd.mmc.phm.common.util.basedata.RoleUtils;

public class FlowDefineEditPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener,
        TabSelectListener {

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
            // Only rows whose resource type is a bill template count as already chosen; an id of 0
            // means the row has no template yet.
            if (StringUtils.equals("phm_billtemp", resourceType)) {
                long id = resource.getLong("resource_id");
                if (id != 0) {
                    selectedIds.add(id);
                }
            }
        }
        // An empty "not in" list is never added, so the filter only appears when something is
        // already selected.
        if (selectedIds.size() == 0) {
            return;
        }
        event.getCustomQFilters().add(new QFilter("id", "not in", selectedIds));
    }

    private void beforeRoleF7Select(BeforeF7SelectEvent event) {
        EntryGrid entryGrid = this.getControl("resourcesubentryentity");
        int[] selectIndexs = entryGrid.getSelectRows();
        if (selectIndexs == null || selectIndexs.length == 0) {
            return;
        }

        // Only the first selected row is used when several rows are selected.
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
        // Cancelling when no role matches keeps the F7 from showing every role, which is what an
        // "in" filter with an empty list would risk.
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

    private List<Long> getRoleIdsByResource(Long resourceId) {
        // Only roles that list this resource in entryentity2 and are both audited and enabled are
        // returned.
        QFilter resourceFielter = new QFilter("entryentity2.resources", "=", resourceId);
        resourceFielter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
        resourceFielter.and(new QFilter("enable", "=", EnableEnum.ENABLE.getValue()));
        List<Long> roleIds = Lists.newArrayListWithCapacity(4);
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
            // While hasSaveProcess() is true the platform operation is cancelled, and the operate
            // key is cached so the diverted save knows whether Save or Submit started it.
            if (hasSaveProcess()) {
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
        // The cache keys are cleared for every Save or Submit result, successful or not, so a
        // failed save does not leave the form stuck in either state.
        if (formOperate instanceof Save || formOperate instanceof Submit) {
            this.getPageCache().remove("operate");
            this.getPageCache().remove("hasSaveProcess");
        }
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

    public void lockProcessControl(boolean lock) {
        CustomControl control = (CustomControl) this.getView().getControl("process");

        Map<String, Object> paramsMap = new HashMap<>(2);
        Map<String, Object> data = new HashMap<>(2);
        data.put("locked", lock);
        // Sets the "lock" action on the custom "process" control; it is called with true after a
        // successful submit and with false after a successful unsubmit or unaudit, so editing
        // locks and unlocks with the bill status.
        paramsMap.put("action", "lock");
        paramsMap.put("data", data);
        control.setData(paramsMap);
    }

    public boolean hasSaveProcess() {
        String hasSaveProcess = this.getPageCache().get("hasSaveProcess");
        // Returns true while the "hasSaveProcess" cache entry is absent or empty, so the first
        // Save or Submit is diverted to actionSave; afterDoOperation removes the entry again, so
        // each new save starts diverted.
        return StringUtils.isEmpty(hasSaveProcess);
    }

    /**
     * 关闭弹窗之前
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The "close" entry is only written after the user confirms the exit, so a missing entry
        // means this is the first close attempt and the data change check applies.
        if (this.getPageCache().get("close") == null) {
            DynamicObject dataEntity1 = this.getModel().getDataEntity(true);
            // Each of these fields holds working values for the node, lane and plan editors;
            // clearing their changed flags keeps edits made there from counting as unsaved bill
            // data. flownodename is cleared twice, which is harmless.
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
            // The check runs only after all the flags above are cleared, so only changes to other
            // fields prompt the confirm dialog.
            if (this.getModel().getDataChanged() == true) {
                e.setCancel(true);
                this.getView().showConfirm(
                        ResManager.loadKDString("数据已经改变，是否继续退出？", "FlowDefineEditPlugin_20", "mmc-phm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("close", this));
            }
        } else {
            // This is the second close after the user answered Yes, so the platform's own unsaved
            // data prompt is skipped to avoid asking twice.
            e.setCheckDataChange(false);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if ("close".equals(event.getCallBackId()) && event.getResult().equals(MessageBoxResult.Yes)) {
            // Any non-null value works as the marker, because beforeClosed only tests for null, so
            // an empty string is enough.
            this.getPageCache().put("close", "");
            this.getView().close();
        } else if ("node".equals(event.getCallBackId()) && event.getResult().equals(MessageBoxResult.Cancel)) {
            // 节点信息更改，取消
            String updateNode = this.getPageCache().get("updateNode");
            String nowNode = this.getPageCache().get("nowNode");
            // Cancelling a node change redraws the current node at its cached position. This
            // assumes nowNode is present in the node cache; if it is not, nowNodeInfo is null.
            if (updateNode != null) {
                Map<String, Object> nodeInfos = this.getNodeInfoToCache();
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
        // Ids are taken in one batch per level. Each copied node and sub-entry row gets a new id
        // so the copy does not share primary keys with the source bill.
        long[] nodeids = ID.genLongIds(flowNodes.size());
        int nodeSize = 0;
        for (DynamicObject node : flowNodes) {
            String nodeId = node.getString("nodeid");
            String uuid = UUID.randomUUID().toString();
            // Every occurrence of the old node id in the flow configuration text is replaced with
            // the new UUID, so the diagram and the node rows stay linked. This relies on a node id
            // never being a substring of other text in the configuration.
            flowConf = flowConf.replace(nodeId, uuid);
            node.set("nodeid", uuid);
            long nodeid = nodeids[nodeSize];
            nodeSize += 1;
            node.set("id", nodeid);
            //节点复制交付物实体
            DynamicObjectCollection resources = node.getDynamicObjectCollection("resourcesubentryentity");
            if (resources != null && !resources.isEmpty()) {
                long[] subEntry = ID.genLongIds(resources.size());
                // Each copied deliverable row gets a new code from the rule, in step with its new
                // id, so deliverable numbers are not duplicated in the copy.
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
        // Only the first change set is read; newValue is taken as the multi-basedata collection of
        // the chosen users.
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
        for (DynamicObject dynamicObject : mulBasedataDynamicObjectCollection) {
            userlist.add(dynamicObject.getLong("fbasedataid_id"));
        }
        // 执行次数规则
        this.setControlNum(selectRow);
        List<Long> managerOrglist = this.getMainOrg(userlist);
        Map<Long, Long> userDirector = FlowActiveUtil.getUserDirector(managerOrglist, userlist);
        // Superiors are written inside beginInit/endInit so that setting them does not fire
        // another property change; updateView then refreshes the cell by hand.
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
        // The default is written only when the condition is an empty string, not when it is null.
        // For example, "" becomes "执行数量=1" with formula "perform_number;1;1".
        if (controlconf != null && controlconf.toString().isEmpty()) {
            this.getModel().setValue("controlconf", ResManager.loadKDString("执行数量=1", "FlowDefineEditPlugin_21", "mmc-phm-formplugin", new Object[0]),
                    selectRow);
            this.getModel().setValue("formula", "perform_number;1;1", selectRow);
        }
    }

    private Object[] getSuperiorValue(Map<Long, Long> userDirector) {
        // Superiors are taken in the map's iteration order and may repeat, because several users
        // can share one director.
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
        // For each map, only the first user from userlist that the map contains is used; its main
        // org is added once per map.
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

        // New role users are added after the existing responsible users without removing
        // duplicates. For example, 2 existing users plus 3 role users gives an array of 5 ids.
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
            // Users of all the newly chosen roles are put into one list, so a user holding two
            // roles appears twice.
            allUserByRole.addAll(RoleUtils.getAllUserByRole(dynamicObject.getLong("fbasedataid_id")));
        }
        return allUserByRole;
    }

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
            // Renaming a lane also renames its node on the canvas, which is located by laneid.
            this.updateOneNode(laneId, newValue.toString(), "name");
        }
        // 去掉字段名末尾的 s 得到分录字段名
        String value = key.substring(0, key.length() - 1);
        this.getModel().beginInit();
        // The value is set inside beginInit/endInit so the entry field does not fire its own
        // change event back into this handler.
        entryRowEntity.set(value, newValue);
        this.getModel().endInit();
        this.getView().updateView(value, selectRow);
    }

}
