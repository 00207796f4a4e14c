/*
 * Drives a tree list of data tables: the tree shows table groups under a chosen classification
 * standard, and the list shows the tables that belong to the focused group or its subtree. After
 * creation the page cache holds the creating org, which getGroupStandardList and getFilterString
 * read, so afterCreateNewData must run before the standard combo is filled or a node filter is
 * built. Tree children come from loadGroupFromCache by standard and parent, and setFilter turns
 * the focused node into a raw SQL inner join on the list query. Delete, table-delete and
 * clear-data operations need exactly one selected row, ask for confirmation, and then drop or
 * empty the physical database table named by that row's number.
 */
package kd.mmc.phm.formplugin.basemanager;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 实体表树形列表
 */
public class DataTableListPlugin extends StandardTreeListPlugin {
    /**
     * Used only in initTree, to log the root node id.
     */
    private static Log logger = LogFactory.getLog(DataTableListPlugin.class);

    /**
     * Id of the virtual root node. loadGroupFromCache maps it to parent 0, getTreeNode uses it as
     * the parent of groups without a parent, and setFilter falls back to it when no node has
     * focus.
     */
    private static final String ROOTNODEID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    /**
     * Id of the built-in classification standard. It is the default when the combo is empty or the
     * org has no standards, and it is the only standard for which the root node gets
     * getRootNodeFilter.
     */
    private static final String DATATABLE_BGS = "890349491587243008";
    /**
     * Tree node id that setFilter answers with getNGFilter, the tables that are in no group.
     */
    private static final String GROUP_NG = "900452829603450880";

    private static final String ENTRY_DATATABLE = "phm_datatable";
    private static final String PROP_STANDARDLST = "cmbstandardlst";
    private static final String ENTRY_GROUPSTANDARD = "phm_groupstd";
    private static final String ENTITY_GROUP = "group";
    private static final String PROP_STANDARD = "standard";
    private static final String PROP_CREATE_ORG = "createorg";
    private static final String PROP_PARENT = "parent";
    private static final String ENTITY_DATATABLEGROUP = "phm_datatablegroup";

    private static final String PROP_DELETE = "delete";
    /**
     * Page cache key holding the table number from beforeDoOperation until doDelTable runs after
     * the confirmation dialog.
     */
    private static final String PROP_DELTABLE = "deltable";

    /**
     * Page cache keys: "useorg" holds the login org, and "createOrg" holds the org used to pick
     * standards, groups and the tree filter.
     */
    private static final String CACHE_USEORG = "useorg";
    private static final String PGCACHE_CREATEORG = "createOrg";
    /**
     * Field name given to the template org filter column built in initOrgCol.
     */
    private static final String USEORG_FILEDNAME = "useorg.id";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // These three operations each act on one physical table, so they need exactly one selected
        // row.
        if (operateKey.equals("cleardata") || operateKey.equals("delete") || operateKey.equals("tabledel")) {
            // 未选中或选中多张实体表时取消操作
            String table = getSelectedTable();
            // getSelectedTable returns null both for no selection and for several rows, so
            // cancelling here stops the platform operation in either case.
            if (StringUtils.isEmpty(table)) {
                args.setCancel(true);
                return;
            }
            // 清理数据
            if (operateKey.equals("cleardata")) {
                // Only opens the confirm dialog and lets the operation go on. The table is emptied
                // later in confirmCallBack, which reads the selection again.
                toClearData();
            } else if ("tabledel".equals(operateKey)) {
                // 删除关联实体表
                getPageCache().put(PROP_DELTABLE, table);
            } else {
                // 删除实体表及关联数据
                cancelAndDelete(formOperate, table);
                // The table name is cached now because it is needed again in doDelTable, after the
                // operation succeeds and the user confirms.
                getPageCache().put(PROP_DELTABLE, table);
            }

        } else if ("disable".equals(operateKey)) {
            // Disabling also skips the reference check against phm_eigenvalue_releation.
            cancelRefCheck(formOperate);
        }
    }

    /**
     * 取消引用检查，关联的特征值关系在删除成功后删除
     */
    private void cancelAndDelete(FormOperate formOperate, String table) {
        // 取消删除的引用检查
        cancelRefCheck(formOperate);
    }

    /**
     * 取消关注实体的引用检查
     */
    private void cancelRefCheck(FormOperate formOperate) {
        OperateOption option = formOperate.getOption();
        // The option variable tells the platform to leave out phm_eigenvalue_releation when
        // checking references, so a table still referenced by relation rows can be deleted or
        // disabled. For delete, those rows are removed in afterDoOperation.
        option.setVariableValue("ignorerefentityids", "phm_eigenvalue_releation");

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // A null result or a failed operation leaves the database table and the relation rows
        // untouched.
        if (args.getOperationResult() != null) {
            if (args.getOperationResult().isSuccess()) {
                String opKey = formOperate.getOperateKey();
                // Only a successful delete removes the relation rows whose datatable is one of the
                // deleted primary keys. This is the cleanup that pairs with skipping the reference
                // check.
                if (StringUtils.equals(PROP_DELETE, opKey)) {
                    // 同步删除数据
                    DeleteServiceHelper.delete("phm_eigenvalue_releation",
                            new QFilter("datatable", "in", args.getOperationResult().getSuccessPkIds()).toArray());
                }
                // Both delete keys ask whether to drop the physical table as well. The table name
                // comes from PROP_DELTABLE, which beforeDoOperation cached.
                if (StringUtils.equals(PROP_DELETE, opKey) || StringUtils.equals("tabledel", opKey)) {
                    // 移除数据库表
                    toDelTable();
                }
            }
        }
    }

    /**
     * 获取当前列表选中的实体表
     */
    private String getSelectedTable() {
        BillList billList = getView().getControl("billlistap");

        ListSelectedRowCollection rows = billList.getSelectedRows();
        // With no row collection, null is returned without a notification. A wrong count shows the
        // single-row error first.
        if (rows == null) {
            return null;
        }
        if (rows.size() != 1) {
            getView().showErrorNotification(
                    ResManager.loadKDString("只支持单行操作！", "DataTableListPlugin_0", "mmc-phm-formplugin"));
            return null;
        }
        // The row's number serves as the physical table name for the clear and drop statements.
        return rows.get(0).getNumber();

    }

    /**
     * Shows a Yes/No dialog under callback id del_confirm. The drop itself happens only through
     * confirmCallBack.
     */
    private void toDelTable() {
        String msg = ResManager.loadKDString("删除实体表后，如果表中有数据，将不可找回，请确认是否需要同步删除实体表！",
                "DataTableListPlugin_1", "mmc-phm-formplugin");
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("del_confirm");
        getView().showConfirm(msg, MessageBoxOptions.YesNo, confirmCallBacks);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Routes by callback id. Only a Yes answer acts. Any other answer closes the dialog
        // without touching the database.
        String callBackId = evt.getCallBackId();

        // Both dialogs are shown with Yes/No.
        if (callBackId.equals("del_confirm") && evt
                .getResult() == MessageBoxResult.Yes) {
            doDelTable();
        } else if (callBackId.equals("clear_confirm") && evt
                .getResult() == MessageBoxResult.Yes) {
            doClearData();
        }
    }

    private void doClearData() {
        try {
            // Statements run on the "phm" route, while the schema lookup uses the "PHM" name.
            DBRoute route = new DBRoute("phm");
            // The selection is read again at confirm time, so an empty or multiple selection here
            // skips the delete.
            String table = getSelectedTable();
            // 仅对已存在的实体表执行清理
            if (!StringUtils.isEmpty(table) && AlterTableUtil.getTableSchema("PHM", table) != null) {
                // Removes every row but keeps the table structure.
                String sql = "delete from  " + table;
                DB.execute(route, sql);
            }
        } finally {
            // The notification is shown from the finally block after the attempt.
            getView().showSuccessNotification(
                    ResManager.loadKDString("数据清理成功", "DataTableListPlugin_2", "mmc-phm-formplugin"));
        }
    }

    private void doDelTable() {
        try {
            DBRoute route = new DBRoute("phm");
            // 删除数据库表
            String table = getPageCache().get(PROP_DELTABLE);
            if (!StringUtils.isEmpty(table)) {
                // A table without a physical schema is not dropped. The success message still
                // appears as long as a name was cached.
                DbMetadataTable tableSchema = AlterTableUtil.getTableSchema("PHM", table);
                if (tableSchema != null) {
                    String sql = "drop table " + table;
                    DB.execute(route, sql);
                }
                getView().showSuccessNotification(
                        ResManager.loadKDString("实体表删除成功", "DataTableListPlugin_3", "mmc-phm-formplugin"));
            }
        } finally {
            // The key is removed however the method ends, so a later confirmation cannot drop a
            // table from an earlier operation.
            getPageCache().remove(PROP_DELTABLE);
        }

    }

    private void toClearData() {
        // Shows a Yes/No dialog under callback id clear_confirm, which confirmCallBack sends to
        // doClearData.
        String msg = ResManager.loadKDString("数据清空后将不可找回，是否继续？", "DataTableListPlugin_4", "mmc-phm-formplugin");
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("clear_confirm");
        getView().showConfirm(msg, MessageBoxOptions.YesNo, confirmCallBacks);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取创建组织ID
        getPageCache().put(PGCACHE_CREATEORG, getDefaultUseOrg().toString());
        // 获取登录用户的组织ID
        Long orgId = RequestContext.get().getOrgId();
        // RequestContext supplies the login org, stored under "useorg".
        getPageCache().put(CACHE_USEORG, orgId.toString());
        // Fills the standard combo and picks its value once both org keys are cached.
        standardInit();
    }


    @Override
    public void afterBindData(EventObject e) {
        // Renames the root node after binding, replacing whatever text the tree model gave it.
        getTreeModel().getRoot()
                .setText(ResManager.loadKDString("表分类", "DataTableListPlugin_5", "mmc-phm-formplugin"));
    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        TreeView treeView = (TreeView) getTreeListView().getTreeView();

        // 查询时定位到根节点
        TreeNode root = getTreeModel().createRootNode();
        // A search goes through a freshly created root node and clicks it, so the list filter is
        // rebuilt for the whole tree and not for the previously focused group.
        treeView.treeNodeClick("", root.getId());
    }


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 查找模式下不处理
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode the org filter defaults are left as the platform set them.
        if (listShowParameter.isLookUp()) {
            return;
        }
        // 组织默认值不在可选项中时取第一项
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // The template column is used only in the contains check, which relies on
        // CommonFilterColumn equality to find an org column in the list.
        CommonFilterColumn orgColumn = initOrgCol();
        if (filterColumnList.contains(orgColumn)) {
            // The defaults and items are read from the first common filter column, whichever
            // column matched above.
            CommonFilterColumn test = (CommonFilterColumn) filterColumnList.get(0);
            List<ComboItem> items = test.getComboItems();
            List<Object> defVal = test.getDefaultValues();
            // If no default value is among the combo items, the first item becomes the default.
            // When there are no items, nothing changes.
            if (!orgExists(items, defVal) && !items.isEmpty()) {
                test.setDefaultValue(items.get(0).getValue());
            }
        }

    }

    /**
     * Builds a probe ComboItem for each default value and relies on ComboItem equality to find it
     * among the items. An empty default list returns false.
     */
    private boolean orgExists(List<ComboItem> items, List<Object> defVal) {
        for (Object defValue : defVal) {
            ComboItem defOrg = new ComboItem();
            defOrg.setValue(defValue.toString());
            if (items.contains(defOrg)) {
                return true;
            }
        }
        return false;
    }

    private CommonFilterColumn initOrgCol() {
        CommonFilterColumn orgColumn = new CommonFilterColumn();
        orgColumn.setCaption(new LocaleString(
                ResManager.loadKDString("业务组织", "DataTableListPlugin_6", "mmc-phm-formplugin")));
        orgColumn.setFieldName(USEORG_FILEDNAME);
        // A mandatory, non-entity column on useorg.id. It exists only to be compared, never added.
        orgColumn.setMustInput(true);
        orgColumn.setEntityField(false);
        return orgColumn;
    }

    private void standardInit() {
        // The standard list is loaded once and used both for the combo items and for choosing the
        // default, so the chosen value is always one of the shown items when the list is not
        // empty.
        List<Map<String, Object>> standardLists = getGroupStandardList();
        setComboEdit(standardLists);
        setStdDefValue(standardLists);
    }

    /**
     * 设置默认分类标准
     */
    private void setStdDefValue(List<Map<String, Object>> standardLists) {
        List<String> standardIds = new ArrayList<>();
        // Ids are collected as strings so they can be compared with the string standard ids below.
        if (standardLists.size() > 0) {
            for (Map<String, Object> standardMap : standardLists) {
                standardIds.add(standardMap.get("id").toString());
            }
        }

        String groupStandard = DATATABLE_BGS;
        ListShowParameter params = (ListShowParameter) getView().getFormShowParameter();
        if (params.isLookUp()) {
            // A lookup caller can preselect a standard through the custom parameter
            // "groupstandard".
            String standardId = (String) params.getCustomParam("groupstandard");
            if (standardId != null) {
                groupStandard = standardId;
            }
        }

        // A choice missing from a non-empty list falls back to the oldest standard. Example: ids
        // [A, B] with the built-in id not among them gives A. With an empty list the choice stays.
        if (standardIds.size() > 0 && !standardIds.contains(groupStandard)) {
            groupStandard = standardIds.get(0);
        }

        getModel().setValue(PROP_STANDARDLST, groupStandard);
        // Also cached under "standard". The tree and the filters read the combo value through
        // getModel.
        getPageCache().put("standard", groupStandard);
        // Refreshes the view so the combo shows the new items and value.
        getView().updateView();
    }

    /**
     * 获取默认使用组织
     */
    private Long getDefaultUseOrg() {
        String createOrg = getPageCache().get(PGCACHE_CREATEORG);
        // Once afterCreateNewData has cached the creating org, later calls return that cached
        // value.
        if (createOrg != null && !createOrg.isEmpty()) {
            return Long.parseLong(createOrg);
        }
        Long orgId = RequestContext.get().getOrgId();
        if (orgId == 0L) {
            // A request without an org uses the fixed id 100000.
            orgId = 100000L;
        }
        return orgId;
    }

    /**
     * Wraps the join text from getFilterString into a joinSQL filter on phm_datatable. Its single
     * parameter, the standard id, binds the "fgroupstandard = ?" placeholder. A non-numeric stdId
     * makes Long.valueOf throw.
     */
    private QFilter genRefreshFilter(String nodeId, String stdId) {
        //自定义数据项过滤条件,通过连表查询传参实现
        QFilter qFilter = null;
        List<Long> paramList = new ArrayList<>();
        paramList.add(Long.valueOf(stdId));
        String useTable = this.getFilterString(nodeId, stdId);
        qFilter = QFilter.joinSQL(ENTRY_DATATABLE, useTable, paramList.toArray(new Object[0]));
        return qFilter;
    }

    private String getFilterString(String nodeId, String stdId) {
        String createOrg = this.getPageCache().get("createOrg");
        // Without a cached creating org no join text is built and null is returned.
        if (StringUtils.isBlank(createOrg)) {
            return null;
        }

        StringBuilder useTable = new StringBuilder();
        // Selects the target data tables whose metadata has table-content rows. The group
        // condition is added below.
        useTable.append("(select ftargetdatatable  from t_phm_metadata where fid in");
        useTable.append(" (select fid from ").append("T_PHM_TABLECONTENT").append(" where 1=1 ");
        // For a non-root node the group ids come from DataTableGroupListUtils. For the root, all
        // groups below the root (parent 0) under the current standard are read through
        // loadGroupFromCache.
        if (!ROOTNODEID.equals(nodeId)) {
            //非根节点查询所有子节点组ID,排除无子节点项
            List<Long> groupIds = DataTableGroupListUtils.queryGroupsByGroupId("phm_datatable", stdId, nodeId,
                    createOrg);
            // The ids are joined as a comma list for an IN clause.
            StringBuilder groupIdStr = this.getGroups(groupIds);
            // If the node has no group ids, no group condition is added, so every grouped table of
            // the standard matches.
            if (StringUtils.isNotBlank(groupIdStr)) {
                //当前节点条件过滤
                useTable.append(" and  ftablegroup in ( ").append(groupIdStr).append(')');
            }
        } else {
            // Top-level groups of the standard are read, and each one's whole subtree is added
            // depth first. Example: top groups 1 and 2, where 1 has child 3, give "1,3,2".
            Map<Object, DynamicObject> loadFromCache = loadGroupFromCache(nodeId, stdId);
            StringBuilder groupIds = new StringBuilder();
            for (DynamicObject group : loadFromCache.values()) {
                if (group.getPkValue() == null) {
                    continue;
                }
                // The comma goes in only between ids, so the list never starts with one.
                if (groupIds.length() > 0) {
                    groupIds.append(',');
                }
                if (group.getPkValue() != null) {
                    groupIds.append(group.getPkValue());
                    appendSubGroupIds(group.getPkValue().toString(), stdId, groupIds);
                }
            }
            if (StringUtils.isNotBlank(groupIds)) {
                useTable.append(" and  ftablegroup in ( ").append(groupIds).append(')');
            }
        }

        // Limits rows to the bound standard and to tables that have a positive group, whichever
        // branch ran.
        useTable.append(" and  fgroupstandard = ? and ftablegroup>0 ");
        useTable.append("))");
        // Produces "inner join (select ...) ur on ur.ftargetdatatable = phm_datatable.fid ", which
        // keeps only list rows whose fid is in the subquery.
        return new StringBuilder().append("inner join ").append(useTable).append(" ur on ur.ftargetdatatable = ")
                .append(ENTRY_DATATABLE).append(".fid ").toString();

    }

    /**
     * Appends ",id" for every enabled, status C child and then recurses into it. Each level issues
     * one loadGroupFromCache query, and the walk stops at groups with no such children.
     */
    private void appendSubGroupIds(String parentId, String stdId, StringBuilder groupIds) {
        for (DynamicObject group : loadGroupFromCache(parentId, stdId).values()) {
            if (group.getPkValue() == null) {
                continue;
            }
            groupIds.append(',').append(group.getPkValue());
            appendSubGroupIds(group.getPkValue().toString(), stdId, groupIds);
        }
    }

    /**
     * Joins ids with commas, for example [5, 7] gives "5,7". A null or empty list gives an empty
     * builder, which callers treat as no group condition.
     */
    private StringBuilder getGroups(List<Long> groupIds) {
        StringBuilder groupIdStr = new StringBuilder();
        if (groupIds != null && groupIds.size() >= 1) {
            for (Long groupId : groupIds) {
                if (StringUtils.isBlank(groupIdStr)) {
                    groupIdStr.append(groupId);
                } else {
                    groupIdStr.append(',').append(groupId);
                }
            }
        }
        return groupIdStr;
    }

    /**
     * 获取分类标准列表
     */
    private List<Map<String, Object>> getGroupStandardList() {
        QFilter filter = null;
        String createOrg = getPageCache().get(PGCACHE_CREATEORG);
        Set<Long> groupStandard = new HashSet<>();
        // With no cached creating org, the lookup is skipped and the built-in standard is used.
        if (StringUtils.isNotBlank(createOrg)) {
            groupStandard = DataTableGroupListUtils
                    .getGroupStandard(ENTRY_DATATABLE, Long.valueOf(createOrg), true, filter);
        }
        // An org without standards of its own still gets the built-in one, so the combo is not
        // left empty for that reason.
        if (groupStandard.size() == 0) {
            //默认使用内置分类标准
            groupStandard.add(Long.valueOf(DATATABLE_BGS));
        }


        QFilter idFilter = new QFilter("id", "in", groupStandard);
        QFilter[] filters = new QFilter[]{idFilter};

        // Sorted by createtime ascending, so index 0 in setStdDefValue is the oldest standard.
        DynamicObject[] bizMap = BusinessDataServiceHelper
                .load(ENTRY_GROUPSTANDARD, "id,number,name,createtime", filters, "createtime asc");
        // If none of the ids loads, an empty list is returned. The combo is then cleared and the
        // default id is kept.
        if (bizMap == null || bizMap.length == 0) {
            return new ArrayList<>(0);
        }
        List<Map<String, Object>> listStandard = new ArrayList<>(bizMap.length);

        for (DynamicObject entry : bizMap) {
            Map<String, Object> map = new HashMap<>();
            // Ids are stored as strings because setComboValue casts them to String and
            // setStdDefValue compares them with string ids.
            map.put("id", entry.get("id").toString());
            map.put("name", entry.get("name").toString());
            map.put("createtime", entry.get("createtime"));
            listStandard.add(map);
        }
        return listStandard;
    }

    /**
     * 设置分类标准下拉列表
     */
    private void setComboEdit(List<Map<String, Object>> stdList) {
        ComboEdit combo = getView().getControl(PROP_STANDARDLST);
        setComboValue(combo, stdList);
    }

    private void setComboValue(ComboEdit comboEdit, List<Map<String, Object>> stdList) {
        // Each map becomes one combo item: its id becomes the value and its name the caption.
        List<ComboItem> comboItems = new ArrayList<>(stdList.size());
        for (Map<String, Object> map : stdList) {
            ComboItem item = new ComboItem();
            item.setValue((String) map.get("id"));
            item.setCaption(new LocaleString(map.get("name").toString()));
            comboItems.add(item);
        }
        comboEdit.setComboItems(comboItems);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String nodeId = e.getNodeId().toString();
        TreeNode rootNode = getTreeModel().getRoot();
        // 已存在的节点才加载其子节点
        if (rootNode != null && rootNode.getTreeNode(nodeId, 20) != null) {
            treeListView.getTreeView().queryTreeNodeChildren(e.getParentNodeId().toString(), nodeId);
        }
    }

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        // Runs after the platform's own tree setup and replaces its root with an empty one.
        initTree();
    }

    /**
     * 构建树形列表树
     */
    private void initTree() {
        // 设置虚拟的节点模型
        TreeNode root = getTreeModel().createRootNode();
        if (root != null) {
            // The root starts with an empty child list. Its groups are loaded through refreshNode.
            root.setChildren(new ArrayList<>(0));
            getTreeModel().setRoot(root);
            String rootId = root.getId();
            // The root is made current so the first list load uses the root node.
            getTreeModel().setCurrentNodeId(rootId);
            logger.info("分类标准根节点ID为：" + rootId);
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        String nodeId = e.getNodeId().toString();

        // 是否展开全部节点
        String isOpenAll = getPageCache().get("isOpenAll");
        boolean flag = false;
        if (isOpenAll != null) {
            // Only the exact cached value "true" loads the whole subtree and opens every node. Any
            // other value or no value loads one level, closed.
            if (Boolean.TRUE.toString().equals(isOpenAll)) {
                flag = true;
            }
        }
        // 节点文本展示格式
        String textFormat = "";
        ITreeListView treeView = getTreeListView();
        if (treeView != null) {
            ITreeModel treeModel = treeView.getTreeModel();
            // The display format is read only from a TreeListModel. Otherwise it stays empty and
            // nodes show their plain name.
            if (treeModel instanceof TreeListModel) {
                TreeListModel treeListModel = (TreeListModel) treeModel;
                textFormat = treeListModel.getTextFormat();
            }
        }
        // 获取所有子节点
        List<TreeNode> treeNodes = getTreeChildren(nodeId, flag, flag, textFormat);
        e.setChildNodes(treeNodes);

    }

    /**
     * 获取树结点
     *
     * @param isGetAllSub 是否获取所有子节点
     * @param isOpen      是否展开节点
     */
    private List<TreeNode> getTreeChildren(String nodeId, boolean isGetAllSub, boolean isOpen, String textFormat) {
        // A blank standard returns no children. getCurrentGroupStandard itself falls back to the
        // built-in id when the value is null.
        Object standardId = getCurrentGroupStandard();
        if (StringUtils.isBlank(standardId)) {
            return new ArrayList<>();
        }

        // Loads direct children keyed by primary key. Groups without a key are skipped.
        Map<Object, DynamicObject> loadFromCache = loadGroupFromCache(nodeId, standardId);
        List<TreeNode> treeNodes = new ArrayList<>(loadFromCache.size());
        for (DynamicObject group : loadFromCache.values()) {
            if (group.getPkValue() == null) {
                continue;
            }
            treeNodes.add(getTreeNode(group, isGetAllSub, isOpen, textFormat));
        }
        return treeNodes;
    }

    /**
     * 获取节点
     */
    private TreeNode getTreeNode(DynamicObject group, boolean isGetAllSub, boolean isOpen, String textFormat) {
        TreeNode treeNode = new TreeNode();
        treeNode.setId(group.getPkValue().toString()); // id是非空
        // 设置父ID
        treeNode.setParentid(group.get(PROP_PARENT) == null ? ROOTNODEID : group.getDynamicObject(PROP_PARENT).getPkValue().toString());
        String name = group.getLocaleString("name").getLocaleValue();
        // When the localized name is blank, the plain name string is used instead.
        name = StringUtils.isBlank(name) ? group.getString("name") : name;
        if (StringUtils.isNotBlank(textFormat)) {
            // Example: format "{code} {name}" with number 01 and name Raw gives "01 Raw".
            name = textFormat.replace("{name}", name).replace("{code}", group.getString("number"));
        }
        treeNode.setText(name);
        treeNode.setLongNumber(group.getString("longnumber"));
        // 是否叶子节点
        Object parentNode = group.get("isleaf");
        // A null or true isleaf marks a leaf, so no children are added.
        if (parentNode == null || (Boolean) parentNode){
        } else {
            // 是否递归获取所有子节点
            if (isGetAllSub) {
                // Recursive loading issues one query per non-leaf group in the subtree.
                treeNode.addChildren(getTreeChildren(group.getPkValue().toString(), isGetAllSub, isOpen, textFormat));
            } else {
                // An empty list is attached, leaving the children to be loaded when the node is
                // refreshed.
                treeNode.addChildren(new ArrayList<TreeNode>());
            }
        }
        treeNode.setIsOpened(isOpen);
        return treeNode;
    }

    private Object getCurrentGroupStandard() {
        Object value = this.getModel().getValue(PROP_STANDARDLST);
        if (value == null) {
            // A null combo value means the built-in standard.
            value = DATATABLE_BGS;
        }
        return value;
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        String createOrg = this.getPageCache().get("createOrg");
        // Before afterCreateNewData caches it, the request org is used as the creating org.
        if (createOrg == null) {
            createOrg = String.valueOf(RequestContext.get().getOrgId());
        }

        QFilter qFilter4 = new QFilter("1", "=", 1);
        if (createOrg != null) {
            // Tree groups are limited to the orgs returned for the creating org. An empty set
            // narrows them to the creating org itself.
            Set<Long> orgSets = DataTableGroupListUtils
                    .getOrgList(ENTITY_DATATABLEGROUP, Long.parseLong(createOrg));
            if (orgSets.size() < 1) {
                qFilter4 = new QFilter(PROP_CREATE_ORG, "=", Long.parseLong(createOrg));
            } else {
                qFilter4 = new QFilter(PROP_CREATE_ORG, "in", orgSets);
            }
        }
        e.addQFilter(qFilter4);
        // 取消事件的默认构造
        e.setCancel(true);
    }

    private Map<Object, DynamicObject> loadGroupFromCache(String nodeId, Object standardId) {
        // Builds the filters for one tree level: the given standard, the parent (0 for the virtual
        // root), enable "1" and status "C", sorted by number. Non-numeric ids make Long.parseLong
        // throw.
        QFilter qFilter = new QFilter(PROP_STANDARD, "=", Long.parseLong(standardId.toString()));
        nodeId = ROOTNODEID.equals(nodeId) ? "0" : nodeId;
        QFilter qFilter2 = new QFilter(PROP_PARENT, "=", Long.parseLong(nodeId));
        QFilter qFilter3 = new QFilter("enable", "=", "1");
        QFilter qFilter4 = new QFilter("status", "=", "C");
        return BusinessDataServiceHelper.loadFromCache("phm_datatablegroup",
                "id,number,name,parent,longnumber,isleaf", new QFilter[]{qFilter, qFilter2, qFilter3, qFilter4},
                "number");

    }

    @Override
    public void expendTreeNode(TreeNodeEvent e) {
        TreeNode rootNode = getTreeModel().getRoot();
        String nodeId = (String) e.getNodeId();
        TreeNode node = null;
        // A blank id, or a node not found within depth 20 of the root, leaves the expand event
        // unanswered.
        if (rootNode != null && !StringUtils.isBlank(nodeId)) {
            node = rootNode.getTreeNode(nodeId, 20);
        }
        if (node == null) {
            return;
        } else {
            // The model reloads the node's children, and the refreshed node is returned to the
            // view opened.
            node = getTreeListView().getTreeModel().refreshNode(nodeId);
            if (node == null) {
                return;
            }
            node.setIsOpened(true);
            e.setExpandedNode(node);
            return;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Uses the focused tree node, or the root when nothing has focus.
        String nodeId = getTreeListView().getTreeView().getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(nodeId)) {
            nodeId = ROOTNODEID;
        }
        List<QFilter> qFilters = e.getQFilters();
        QFilter filter = null;
        // 移除过滤组织
        for (int i = qFilters.size() - 1; i >= 0; i--) {
            QFilter f = qFilters.get(i);
            if (f.getProperty().equals(PROP_CREATE_ORG)) {
                qFilters.remove(f);
            }
        }
        String stdId = (String) getModel().getValue(PROP_STANDARDLST);
        if (StringUtils.isEmpty(stdId)) {
            stdId = DATATABLE_BGS;
        }
        // Three cases. The ungrouped node shows tables in no group. The root under the built-in
        // standard adds ungrouped tables to the grouped ones. Any other node or standard shows the
        // tables of that subtree.
        if (GROUP_NG.equals(nodeId)) {
            //未分组
            filter = this.getNGFilter();
        } else if (ROOTNODEID.equals(nodeId) && DATATABLE_BGS.equals(stdId)) {
            //根目录查询出所有未分组数据，仅基于内置标准
            filter = getRootNodeFilter();
        } else {
            filter = genRefreshFilter(nodeId, stdId);
        }
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    /**
     * 根节点过滤：未分组的表及内置标准下已分组的表
     */
    private QFilter getRootNodeFilter() {
        // Union of tables in no positive group and tables grouped under the built-in standard. The
        // join on A.fid assumes the main list table carries the alias A.
        StringBuilder innerJoin = new StringBuilder();
        innerJoin.append("INNER JOIN (");
        innerJoin.append("SELECT fid FROM t_phm_datatable"
                + " WHERE fid NOT IN (select ftargetdatatable from t_phm_metadata where fid in(select fid from "
                + "t_phm_tablecontent" + " where ftablegroup>0))");
        innerJoin.append(" union ");
        innerJoin.append("SELECT fid FROM t_phm_datatable"
                + " WHERE fid IN (select ftargetdatatable from t_phm_metadata where fid in(select fid from "
                + "T_PHM_TABLECONTENT" + " where fgroupstandard = " + DATATABLE_BGS
                + " and ftablegroup>0))");
        innerJoin.append(") al ON al.fid = A.fid ");

        // No parameters are needed because the standard id is written into the SQL text.
        return QFilter.joinSQL(ENTRY_DATATABLE, innerJoin.toString(), null);
    }

    private QFilter getNGFilter() {
        // Keeps only tables whose metadata has no table-content row with a positive group.
        String innerJoin = "INNER JOIN (SELECT fid FROM t_phm_datatable"
                + " WHERE fid NOT IN (select ftargetdatatable from t_phm_metadata where fid in(select fid from "
                + "t_phm_tablecontent" + " where ftablegroup>0))"
                + ") uk ON uk.fid = A.fid ";
        return QFilter.joinSQL(ENTRY_DATATABLE, innerJoin, null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // A new standard means a different group tree. The tree is rebuilt from a new root and
        // that root is clicked, so the list reloads for the whole standard.
        if (PROP_STANDARDLST.equals(propertyName)) {
            TreeView treeView = this.getTreeListView().getTreeView();
            TreeNode root = getTreeModel().createRootNode();
            if (root == null) {
                treeListView.refreshTreeView();
            } else {
                treeListView.getTreeView().deleteAllNodes();
                treeView.addNode(root);
                treeView.treeNodeClick("", root.getId());
            }
            // Drops tree search state built for the previous standard's nodes.
            this.clearPageCache();
        }
    }

    /**
     * cleanCache
     */
    private void clearPageCache() {
        // The search cache keys are scoped by page id, so only this page's search state is
        // removed.
        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";

        this.getPageCache().remove(searchNodesCacheKey);
        this.getPageCache().remove(matchNodesCacheKey);
        this.getPageCache().remove(oldSearchTextCacheKey);
        this.getPageCache().remove(searchIndexCacheKey);
    }
}
