/*
 * Drives the event-handling area, with a tree of event-deal categories beside a bill list of
 * process resources. After binding, initTreeView loads visible phm_eventdeal_prop rows by
 * priority, builds the tree under root "0", caches each node's filter settings as JSON in the page
 * cache, then clicks node 001. treeNodeClick and filterDataAndRefresh read that cache to filter
 * the list by resource type, the entry_node param, the leader flag and the user's roles. Toolbar
 * "affirm" returns the selected resource's details to the parent. "addnew" opens a modal resource
 * picker, and closedCallBack passes the picker's result on to the parent.
 */
package kd.mmc.phm.formplugin.workbench;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.phm.common.enums.DealTypeEnum;
import kd.mmc.phm.common.errorcode.PHMErrorCode;
import kd.mmc.phm.common.info.EventDealProperty;
import kd.mmc.phm.common.serviece.workbench.ProcessResourceService;
import kd.mmc.phm.common.util.basedata.RoleUtils;

/**
 * 事件处理区内容容器
 */
public class EventDealPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    /** 算法唯一标识符前缀 */
    private static final String ALGO_KEY = "EventDealPlugin.";
    /** 树视图控件标识符 */
    private static final String TREE_VIEW = "treeviewap";
    /**  属性字段页面标识符 */
    private static final String ENTITY_PROP = "phm_eventdeal_prop";
    /** 缓存树节点标识符 */
    private static final String CACHEKEY_NODEID = "nodeId";
    /** 缓存属性实体标识符 */
    private static final String CACHEKEY_PROPERTIES = "eventDealProperties";
    /** 资源选择页面关闭回调的actionId */
    private static final String RESOURCE_SELECT_CLOSE = "resource_select_close";

    /**
     * 绑定树视图的节点单击监听事件及工具功能单击事件
     * @param e the registering event object
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(EventDealPlugin.TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
        // Routes clicks on the "toolbarap" toolbar to itemClick.
        addItemClickListeners("toolbarap");
    }

    /**
     * 绑定数据到页面，初始化树视图
     * @param e the after binding data event object.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initTreeView();
    }

    /**
     * 初始化树视图，查询需显示的事件处理属性，构建树节点并缓存各节点的属性信息，
     * 设置根节点，并将节点添加到根节点下，同步更新树视图
     */
    private void initTreeView() {
        // bizobjecttype, filterfield and filtervalue are not shown in the tree; they are copied
        // into the cached EventDealProperty for later filtering.
        String selectFields = "number, name, parent.number parentNumber, bizobjecttype, filterfield, filtervalue";
        String orderBy = "priority asc";
        QFilter[] filters = new QFilter[]{ new QFilter("isshow", "=", '1') };
        try (
                DataSet dataSet = ORM.create().queryDataSet(EventDealPlugin.ALGO_KEY + "getEventDealProp",
                        EventDealPlugin.ENTITY_PROP, selectFields, filters, orderBy)
        ){
            // With no visible rows, no tree is added and nothing is cached. getEventDealProperties
            // then returns an empty map, so filterDataAndRefresh never filters.
            if (!dataSet.hasNext()) {
                return;
            }
            //根节点设置为"全部"，且设置根节点的isOpened属性为true，展开根节点
            TreeNode rootNode = new TreeNode("", "0", ResManager.loadKDString("全部", "EventDealPlugin_0", "mmc-phm-formplugin"));
            // Root id "0" is the id treeNodeClick treats as the root and skips when refreshing.
            rootNode.setIsOpened(true);
            // id2TreeNode only holds rows already read. Because rows come in priority order, a
            // parent must have a lower priority value than its children to be found.
            Map<String, TreeNode> id2TreeNode = new HashMap<>(16);
            Map<String, EventDealProperty> workbenchProperties = new HashMap<>(16);
            // 添加树结构，同时也缓存节点的属性信息
            for (Row row : dataSet) {
                String number = row.getString("number");
                String name = row.getString("name");
                String parentNodeId = row.getString("parentNumber");
                TreeNode treeNode;
                // 更新树结构
                if (StringUtils.isBlank(parentNodeId)) {
                    // 父节点在根节点下
                    // 创建树节点并注册
                    treeNode = new TreeNode(rootNode.getId(), number, name);
                    // Top-level nodes are added to the root in priority order; a child whose parent
                    // is not found is attached under the root while keeping its real parent id.
                    rootNode.addChild(treeNode);
                } else {// 父节点在分类信息下
                    // 获取父节点
                    TreeNode parentNode = id2TreeNode.getOrDefault(parentNodeId, rootNode);
                    // 创建树节点
                    treeNode = new TreeNode(parentNodeId, number, name);
                    // 将当前节点添加到父节点下，形成树结构
                    parentNode.addChild(treeNode);
                }
                // Registering after attaching lets later rows use this node as their parent. A
                // repeated number overwrites both this entry and its cached properties.
                id2TreeNode.put(number, treeNode);
                treeNode.setIsOpened(true);
                // 更新节点属性信息
                EventDealProperty eventDealProperty = new EventDealProperty();
                eventDealProperty.setBizobjecttype(row.getString("bizobjecttype"));
                eventDealProperty.setFilterfield(row.getString("filterfield"));
                eventDealProperty.setFiltervalue(row.getString("filtervalue"));
                workbenchProperties.put(number, eventDealProperty);
            }
            // 缓存各节点的属性信息
            this.getPageCache().put(EventDealPlugin.CACHEKEY_PROPERTIES, SerializationUtils.toJsonString(workbenchProperties));
            // 更新树视图
            TreeView treeView = this.getControl(EventDealPlugin.TREE_VIEW);
            // Adding the root adds the whole subtree built above.
            treeView.addNode(rootNode);
            // 设置默认选中的树节点，默认为001
            TreeNode defaultNode = rootNode.getTreeNode("001", 15);
            if (defaultNode != null) {
                treeView.focusNode(defaultNode);
                treeView.addTreeNodeClickListener(this);
                // Fires the click for the default node, so treeNodeClick and filterDataAndRefresh
                // filter the list as soon as the form opens.
                treeView.treeNodeClick(defaultNode.getParentid(), defaultNode.getId());
            }
        }
    }

    /**
     * 树节点单击事件，选中节点变化时刷新工作区数据
     * @param evt the tree node event object.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        String cacheNodeId = this.getPageCache().get(EventDealPlugin.CACHEKEY_NODEID);
        // A repeated click on the cached node is ignored. The cache is empty at first, so the
        // first click always passes.
        if (StringUtils.equals(nodeId, cacheNodeId)) {
            return;
        }
        // 更新选中树节点
        this.getPageCache().put(EventDealPlugin.CACHEKEY_NODEID, nodeId);
        // 根节点不刷新工作区数据
        if ("0".equals(nodeId)) {
            // The cache was already set to "0". Selecting a node, then the root, then the same
            // node again therefore refreshes that node.
            return;
        }
        filterDataAndRefresh(nodeId);
    }

    /**
     * 根据用户选择的树节点过滤数据并刷新工作区数据
     * @param nodeId the tree node id
     */
    private void filterDataAndRefresh(String nodeId) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取缓存的树节点的属性信息，使用nodeId获取当前节点属性信息
        Map<String, EventDealProperty> eventDealProperties = this.getEventDealProperties();
        // A node without cached properties returns early and leaves the list as it was.
        EventDealProperty eventDealProperty = eventDealProperties.get(nodeId);
        if (eventDealProperty == null) {
            return;
        }
        // 获取工作区列表控件
        BillList billList = this.getView().getControl("billlistap");
        // 更新查询条件
        FilterParameter filterParameter = new FilterParameter();
        // 获取资源类型
        String resourceType = eventDealProperty.getBizobjecttype();
        filterParameter.getQFilters().add(new QFilter("resource_type", QCP.equals, resourceType));
        // 获取流程节点
        Long processNodeId = (Long) formShowParameter.getCustomParam("entry_node");
        // 查询条件：流程节点
        filterParameter.getQFilters().add(new QFilter("entry_node", QCP.equals, processNodeId));
        // The current user id arrives as a string and is parsed to a long for the role lookup.
        long userID = Long.parseLong(RequestContext.get().getUserId());
        // 流程负责人
        List<Long> resourceIds = null;
        Boolean flowDefineLeader = (Boolean) formShowParameter.getCustomParam("processLeader");
        // A null or false processLeader leaves resourceIds null, so the bill-template branch below
        // uses role-based filtering.
        if (flowDefineLeader != null && flowDefineLeader) {
            // 查询当前节点下的所有资源数据
            resourceIds = ProcessResourceService.getNodeResources(resourceType, processNodeId);
        }
        // For bill templates with no node resources, the list is limited to the user's roles and
        // current org, and template ids come from those roles. Otherwise the node's resources are
        // mapped to template ids using the node's filtervalue.
        if ("phm_billtemp".equals(eventDealProperty.getBizobjecttype())) {
            // 资源类型为单据模板
            if (resourceIds == null || resourceIds.isEmpty()) {
                // 按当前用户的角色和组织过滤
                List<Long> currentUserRoles = RoleUtils.listRoleByUser(userID);
                filterParameter.getQFilters().add(new QFilter("resource_role", QCP.in, currentUserRoles));
                filterParameter.getQFilters().add(new QFilter("resource_org", QCP.equals, RequestContext.get().getOrgId()));
                // 获取当前用户角色对应的单据模板
                resourceIds = getCurrentUserTemps(eventDealProperty, currentUserRoles);
            } else {
                // 根据节点资源获取单据模板
                resourceIds = ProcessResourceService.getDataTempIds(eventDealProperty.getFiltervalue(), resourceIds);
            }
        }
        // resourceIds comes from whichever branch ran above; non-template types use the leader's
        // node resources unchanged.
        filterParameter.getQFilters().add(new QFilter("resource_number", QCP.in, resourceIds));
        filterParameter.getQFilters().add(new QFilter("resource_dealtype", QCP.equals, DealTypeEnum.MANUAL.getName()));
        // The new FilterParameter replaces the list's previous query filter before the refresh.
        billList.setQueryFilterParameter(filterParameter);
        billList.refresh();
    }

    /**
     * 获取缓存的树节点的属性信息
     * @return 树视图节点属性信息
     */
    private Map<String, EventDealProperty> getEventDealProperties() {
        // Reads back the JSON written by initTreeView. A blank cache gives an empty map, and a
        // parse failure is rethrown as a KDBizException carrying the serialization error code.
        String cacheStr = this.getPageCache().get(EventDealPlugin.CACHEKEY_PROPERTIES);
        if (StringUtils.isBlank(cacheStr)) {
            return Collections.emptyMap();
        } else {
            TypeReference<HashMap<String, EventDealProperty>> typeReference = new TypeReference<HashMap<String, EventDealProperty>>() {
            };
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                return objectMapper.readValue(cacheStr, typeReference);
            } catch (JsonProcessingException e) {
                throw new KDBizException(e, PHMErrorCode.serializationFailed, e.getMessage());
            }
        }
    }

    /**
     * 查询当前用户角色对应的单据模板列表
     * @param eventDealProperty 当前树节点的属性信息
     * @param currentUserRoles 当前用户的角色列表
     * @return 返回当前用户拥有的角色对应的单据模板
     */
    private List<Long> getCurrentUserTemps(EventDealProperty eventDealProperty, List<Long> currentUserRoles) {
        // No roles gives an empty list, so the later resource_number filter matches against an
        // empty set.
        if (CollectionUtils.isEmpty(currentUserRoles)) {
            return new ArrayList<>(1);
        }
        QFilter qFilter = new QFilter("id", QCP.in, currentUserRoles);
        String filterfield = eventDealProperty.getFilterfield();
        String filtervalue = eventDealProperty.getFiltervalue();
        if (StringUtils.isNotBlank(filterfield) && StringUtils.isNotBlank(filtervalue)) {
            // The filter field is a sub-field of entryentity2. For example, filterfield "f" and
            // value "v" give the condition entryentity2.f = v; it is applied only when both are
            // non-blank.
            qFilter.and(new QFilter("entryentity2.".concat(filterfield), QCP.equals, filtervalue));
        }
        List<Long> tempIdList = new ArrayList<>(16);
        try (DataSet result = ORM.create().queryDataSet(EventDealPlugin.ALGO_KEY + "getCurrentUserTemps",
                "phm_role", "entryentity2.resources_id", qFilter.toArray())) {
            // Each row is one role entry; null resource ids are skipped and duplicates are kept.
            for (Row row : result) {
                Long tempId = row.getLong(0);
                if (tempId != null) {
                    tempIdList.add(tempId);
                }
            }
        }
        return tempIdList;
    }

    /**
     * 工具项事件监听
     * @param evt the item click event object.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // 确认按钮事件
        if ("affirm".equals(itemKey)) {
            // 获取当前选中的数据
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection selects = billList.getSelectedRows();
            // 选中数据为空时
            if (selects.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择资源。", "EventDealPlugin_1", "mmc-phm-formplugin"));
            } else {
                // 获取单据主键
                ListSelectedRow listSelectedRow = selects.get(0);
                Long primaryKey = (Long) listSelectedRow.getPrimaryKeyValue();
                // 加载主键对应的实体
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKey, "phm_process_resources");
                String resourceType = dynamicObject.getString("resource_type");
                // 目前仅支持单据模板
                if ("phm_billtemp".equals(resourceType)) {
                    // 返回给父页面的参数
                    Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(12);
                    customParams.put("isLock", false);
                    customParams.put("resource", dynamicObject.getLong("resource_number_id"));
                    DynamicObject processHistory = dynamicObject.getDynamicObject("resource_processhistory");
                    DynamicObject entryNode = dynamicObject.getDynamicObject("entry_node");
                    customParams.put("processHistoryId", processHistory.getLong("id"));
                    customParams.put("process", processHistory.getLong("process_id"));
                    customParams.put("nodeEntryId", entryNode.getLong("id"));
                    customParams.put("resourceDataId", dynamicObject.getLong("resource_data_id"));
                    customParams.put("processResourceId", dynamicObject.getLong("id"));
                    customParams.put("versionNumber", dynamicObject.getString("resource_data.number"));
                    // The single role id is wrapped in a list.
                    customParams.put("role", Lists.newArrayList(dynamicObject.get("resource_role_id")));
                    customParams.put("nodeOrgStatus", this.getView().getFormShowParameter().getCustomParam("nodeOrgStatus"));
                    customParams.put("sourceType", "task");
                    this.getView().returnDataToParent(customParams);
                    this.getView().close();
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("暂不支持该类型。", "EventDealPlugin_2", "mmc-phm-formplugin"));
                }
            }
        } else if ("addnew".equals(itemKey)) {
            FormShowParameter parentFormShowParameter = this.getView().getFormShowParameter();
            // The resource ids and this form's existing custom params are passed to the picker.
            Map<String, Object> customParams = parentFormShowParameter.getCustomParams();
            FormShowParameter formShowParameter = new FormShowParameter();
            // A null resource type is passed, so the picker receives the node's resources without
            // a type restriction.
            List<Long> resourceId = ProcessResourceService.getNodeResources(null, (Long) parentFormShowParameter.getCustomParam("entry_node"));
            customParams.put("resourceId", resourceId);
            formShowParameter.setFormId("phm_resourceselect");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParams(customParams);
            // The action id lets closedCallBack recognise the picker's close.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, EventDealPlugin.RESOURCE_SELECT_CLOSE));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 资源选择页面关闭回调，将返回的数据传给父页面
     * @param closedCallBackEvent the close callback event object.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A null result leaves this view open.
        if (returnData == null) {
            return;
        }
        if (EventDealPlugin.RESOURCE_SELECT_CLOSE.equals(actionId)) {
            // The picker's result goes to the parent unchanged, and this view closes as it does
            // after "affirm".
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
