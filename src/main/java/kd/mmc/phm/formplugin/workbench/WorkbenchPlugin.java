/*
 * Builds the workbench form: a tree of task entries and a listbox of event statuses, both filled
 * from the phm_workbench_prop rows marked to show, with whatever is chosen opened inside the
 * panel_content container. After data binding the tree and listbox are filled and the process-task
 * node is clicked by default. Node clicks look up the node's business object settings, kept as
 * JSON in the page cache, and open either a list or a dynamic form. The event tab opens the
 * phm_process_event list for the cached status and records its page id, so later listbox clicks
 * can store a new status under eventId and refresh that list, whose own plugin reads the status
 * back from this page's cache.
 */
package kd.mmc.phm.formplugin.workbench;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.mmc.phm.common.enums.WorkbenchSubType;
import kd.mmc.phm.common.errorcode.PHMErrorCode;
import kd.mmc.phm.common.info.WorkbenchProperty;

/**
 * 工作台
 *
 */
public class WorkbenchPlugin extends AbstractFormPlugin implements ListboxClickListener,
        TabSelectListener, TreeNodeClickListener {

    /**
     * Prefix for the dataset query's algorithm key.
     */
    private static final String ALGO_KEY = "WorkbenchPlugin.";
    private static final String TAB = "tabap";
    private static final String LIST_BOX = "listboxap";
    private static final String TREE_VIEW = "treeviewap";
    private static final String PANEL_CONTENT = "panel_content";

    private static final String ENTITY_PROP = "phm_workbench_prop";

    /**
     * Page cache keys: the last clicked tree node id, the selected event status, the JSON map of
     * node settings, and the page id of the embedded event list.
     */
    private static final String CACHEKEY_TASKID = "taskId";
    private static final String CACHEKEY_EVENTID = "eventId";
    private static final String CACHEKEY_PROPERTIES = "workbenchProperties";
    private static final String CACHEKEY_EVENTVIEW_PAGEID = "eventViewPageId";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加事件
        Tab tab = this.getControl(TAB);
        tab.addTabSelectListener(this);

        Listbox listbox = this.getControl(LIST_BOX);
        listbox.addListboxClickListener(this);

        TreeView treeView = this.getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initTreeViewAndListbox();
    }

    private void initTreeViewAndListbox() {
        // Parent and business object fields are read through aliases, and rows come in ascending
        // priority, which fixes the order of listbox items and of sibling nodes.
        String selectFields = "type, number, name, parent.number parentNumber, "
                + "bizobject.number bizObjectNumber, bizobject.modeltype bizObjectType, "
                + "templateobject.number templateObjectNumber";
        String orderBy = "priority asc";

        // Only rows whose isshow equals '1' are loaded.
        QFilter[] filters = new QFilter[]{
                new QFilter("isshow", "=", '1')
        };

        DataSet dataSet = ORM.create().queryDataSet(ALGO_KEY + "getWorkbenchProp", ENTITY_PROP, selectFields,
                filters, orderBy);
        try {
            // With no rows the tree, listbox and settings cache all stay empty, and
            // getWorkbenchProperties then returns an empty map.
            if (!dataSet.hasNext()) {
                return;
            }

            // 根节点
            TreeNode rootNode = new TreeNode("", "0", ResManager.loadKDString("全部",
                    "WorkbenchPlugin_0", "mmc-phm-formplugin", new Object[0]));
            rootNode.setIsOpened(true);

            // 树
            Map<String, TreeNode> id2TreeNode = new HashMap<>(16);

            // Keyed by node number and filled only for task rows that name a business object, so a
            // click on any other node finds no entry and opens nothing.
            Map<String, WorkbenchProperty> workbenchProperties = new HashMap<>(16);
            // listbox
            List<ListboxItem> listboxItems = new ArrayList<>();

            for (Row row : dataSet) {
                String number = row.getString("number");
                String name = row.getString("name");

                // Rows of any type other than task become listbox items whose id is the row
                // number; listboxClick stores that id as the event status.
                if (!"task".equals(row.getString("type"))) {
                    // 快捷栏
                    listboxItems.add(new ListboxItem(number, name));
                } else {
                    // 树型结构
                    TreeNode treeNode;
                    String parentNodeId = row.getString("parentNumber");
                    // Nodes without a parent go into id2TreeNode and later become the root's
                    // children; only those top-level nodes are in the map, so a child is attached
                    // to its parent only when that parent is top-level and came earlier in
                    // priority order.
                    if (StringUtils.isBlank(parentNodeId)) {
                        treeNode = new TreeNode(rootNode.getId(), number, name);
                        id2TreeNode.put(number, treeNode);
                    } else {
                        TreeNode parentNode = id2TreeNode.getOrDefault(parentNodeId, rootNode);
                        treeNode = new TreeNode(parentNodeId, number, name);
                        parentNode.addChild(treeNode);
                    }

                    treeNode.setIsOpened(true);

                    String bizObjectNumber = row.getString("bizObjectNumber");
                    if (StringUtils.isNotBlank(bizObjectNumber)) {
                        WorkbenchProperty workbenchProperty = new WorkbenchProperty();
                        workbenchProperty.setMainObjectNumber(bizObjectNumber);
                        workbenchProperty.setMainObjectType(row.getString("bizObjectType"));
                        workbenchProperty.setTemplateObjectNumber(row.getString("templateObjectNumber"));

                        workbenchProperties.put(number, workbenchProperty);
                    }
                }
            }

            // 把参数缓存起来，方便点击treeview时查找参数
            getPageCache().put(CACHEKEY_PROPERTIES, SerializationUtils.toJsonString(workbenchProperties));

            // 处理listbox
            Listbox listbox = this.getControl(LIST_BOX);
            listbox.addItems(listboxItems);

            // 处理treeview
            rootNode.setChildren(Lists.newArrayList(id2TreeNode.values()));

            // The root's children are replaced by the top-level nodes collected above before the
            // tree is added to the view.
            TreeView treeView = this.getControl(TREE_VIEW);
            treeView.addNode(rootNode);

            // 默认选中节点
            TreeNode defaultNode = rootNode.getTreeNode(WorkbenchSubType.TASK_PROCESS.getValue(), 15);
            // The default node is searched to depth 15 below the root; when found it is focused
            // and a click is raised with its parent and id, which runs treeNodeClick and opens its
            // form on load.
            if (defaultNode != null) {
                treeView.focusNode(defaultNode);

                // 注册事件并触发默认节点点击
                treeView.addTreeNodeClickListener(this);
                treeView.treeNodeClick(defaultNode.getParentid(), defaultNode.getId());
            }
        } finally {
            // The dataset is closed on every path, including the early return when it has no rows.
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        // 事件
        String itemId = listboxEvent.getItemId();
        // The status is kept in the page cache, where tabSelected reuses it and the event list
        // plugin reads it through its parent view in setFilter and afterBindData.
        getPageCache().put(CACHEKEY_EVENTID, itemId);

        // Depends on showEventForm having run, since only it caches the event list's page id;
        // clearing the selection and refreshing makes the list filter again by the new status.
        ListView eventView = (ListView) getView().getView(getPageCache().get(CACHEKEY_EVENTVIEW_PAGEID));
        BillList billList = (BillList) eventView.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();

        //强制发送一次action
        this.getView().sendFormAction(eventView);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Switching to the event tab activates the cached status, or the all value on first use,
        // and reopens the event list; any other tab replays a click on the last tree node with the
        // marker parent fromEventTab.
        if ("tab_event".equals(tabKey)) {
            String eventId = getPageCache().get(CACHEKEY_EVENTID);
            if (eventId == null) {
                eventId = WorkbenchSubType.EVENT_ALL.getValue();
            }

            Listbox listbox = this.getControl(LIST_BOX);
            listbox.activeItem(eventId);

            this.showEventForm(eventId);
        } else {
            TreeView treeView = this.getControl(TREE_VIEW);
            treeView.treeNodeClick("fromEventTab", getPageCache().get(CACHEKEY_TASKID));
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        String cacheNodeId = getPageCache().get(CACHEKEY_TASKID);
        // A repeated click on the cached node is ignored unless it carries the fromEventTab parent
        // from tabSelected, which forces that node's form to open again.
        if (!"fromEventTab".equals(evt.getParentNodeId().toString())
                && StringUtils.equals(nodeId, cacheNodeId)) {

            // 点击的还是同一个就不用刷新
            return;
        }

        // The node id is cached before the settings lookup, so a node without settings still
        // counts as the last click.
        getPageCache().put(CACHEKEY_TASKID, nodeId);

        Map<String, WorkbenchProperty> workbenchProperties = this.getWorkbenchProperties();
        WorkbenchProperty workbenchProperty = workbenchProperties.get(nodeId);
        if (workbenchProperty == null) {
            return;
        }

        String mainObjectType = workbenchProperty.getMainObjectType();
        // Bill and base data objects open as lists, dynamic forms open directly, and any other
        // model type shows an error notification.
        if ("BaseFormModel".equals(mainObjectType)
                || "BillFormModel".equals(mainObjectType)) {
            this.showBaseOrBillDataForm(workbenchProperty);
        } else if ("DynamicFormModel".equals(mainObjectType)) {
            this.showDynamicForm(workbenchProperty);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("当前点击节点找不到对应界面, "
                    + "请联系管理员处理", "WorkbenchPlugin_1", "mmc-phm-formplugin", new Object[0]));
        }
    }

    private void showDynamicForm(WorkbenchProperty workbenchProperty) {
        // 动态实体表单, 直接打开业务对象单据表单
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(workbenchProperty.getMainObjectNumber());
        formShowParameter.setShowTitle(true);
        formShowParameter.setHasRight(true);
        formShowParameter.setOpenStyle(this.getOpenStyle());

        this.getView().showForm(formShowParameter);
    }

    /**
     * The template object is used as the list form when set; only a null template falls back to
     * the business object's configured list form. The focused tree node id goes along as custom
     * parameter type.
     */
    private void showBaseOrBillDataForm(WorkbenchProperty workbenchProperty) {
        // 单据, 基础资料 传递的是单据列表模板动态表单
        ListShowParameter listShowParameter = new ListShowParameter();

        String mainObjectNumber = workbenchProperty.getMainObjectNumber();
        String formId;
        String templateObjectNumber = workbenchProperty.getTemplateObjectNumber();
        if (templateObjectNumber == null) {
            FormConfig formConfig = FormMetadataCache.getListFormConfig(mainObjectNumber);
            formId = formConfig.getListFormId();
        } else {
            formId = templateObjectNumber;
        }

        TreeView treeView = this.getControl(TREE_VIEW);

        listShowParameter.setFormId(formId);
        listShowParameter.setBillFormId(mainObjectNumber);
        listShowParameter.setShowTitle(true);
        listShowParameter.setHasRight(true);
        listShowParameter.setOpenStyle(this.getOpenStyle());
        listShowParameter.setCustomParam("type", treeView.getTreeState().getFocusNodeId());

        this.getView().showForm(listShowParameter);
    }

    private void showEventForm(String eventId) {
        ListShowParameter listShowParameter = new ListShowParameter();

        // The list opens with its own status filter; the event list plugin's setFilter then
        // removes it and re-adds one from the cached status.
        String billFormId = "phm_process_event";
        listShowParameter.setBillFormId(billFormId);
        FormConfig formConfig = FormMetadataCache.getListFormConfig(billFormId);
        listShowParameter.setFormId(formConfig.getListFormId());
        listShowParameter.setShowTitle(true);
        listShowParameter.setHasRight(true);
        listShowParameter.setOpenStyle(this.getOpenStyle());
        if (!WorkbenchSubType.EVENT_ALL.getValue().equals(eventId)) {
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("status", "=", eventId));
        }
        // The page id is cached after showForm so listboxClick can later find this list view.
        this.getView().showForm(listShowParameter);

        // 记录下这次页面的id
        this.getPageCache().put(CACHEKEY_EVENTVIEW_PAGEID, listShowParameter.getPageId());
    }

    /**
     * Each form opened by this class goes into the panel_content container of this page.
     */
    private OpenStyle getOpenStyle() {
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.InContainer);
        openStyle.setTargetKey(PANEL_CONTENT);
        return openStyle;
    }

    /**
     * Reads back with Jackson the map stored by initTreeViewAndListbox; a blank cache gives an
     * empty map, and a parse failure is rethrown as a KDBizException with the serializationFailed
     * code.
     */
    private Map<String, WorkbenchProperty> getWorkbenchProperties() {
        String cacheStr = getPageCache().get(CACHEKEY_PROPERTIES);
        if (StringUtils.isBlank(cacheStr)) {
            return Collections.emptyMap();
        }

        TypeReference<HashMap<String, WorkbenchProperty>> typeReference = new TypeReference<HashMap<String, WorkbenchProperty>>() {

        };
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.readValue(cacheStr, typeReference);
        } catch (JsonProcessingException e) {
            throw new KDBizException(e, PHMErrorCode.serializationFailed, e.getMessage());
        }
    }

}
