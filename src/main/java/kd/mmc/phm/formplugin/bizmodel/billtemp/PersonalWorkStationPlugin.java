/*
 * Lists the bill templates that the signed-in user may fill through enabled, audited roles, and
 * opens each template as a tab in a tab container on the same form. getResByUser builds one map
 * per template, constractListDatas writes those maps into the grid, and openPages or
 * openHistoryPages open tabs whose page ids are this form's page id followed by a template id or a
 * history id. The page cache holds two JSON values that these methods share: the list of open tab
 * page ids, and a map from page id to template id. constractListDatas must fill that map before
 * openPages can look up a template. Every tab is opened with a close callback that drops its key,
 * reloads the grid and returns to the list panel when no tab is left.
 */
package kd.mmc.phm.formplugin.bizmodel.billtemp;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.phm.common.EnableEnum;
import kd.mmc.phm.common.StatusEnum;

/**
 * Implements HyperLinkClickListener so the grid can deliver hyperlink cell clicks to
 * hyperLinkClick.
 */
public class PersonalWorkStationPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Key of the entry grid that holds one row per template. The constants after it are its column
     * keys unless they name a panel, a toolbar item or a control.
     */
    private static final String LIST = "entryentity";
    private static final String RESOURCEID = "resid";
    private static final String RESOURCENUMBER = "resnumber";
    private static final String RESOURCENAME = "resname";
    private static final String CREATEORG = "createorg";
    private static final String BIZTYPE = "biztype";
    private static final String BILLTEMPTYPE = "billtemptype";
    private static final String SEAT = "seat";

    private static final String ROLE = "role";
    private static final String CTRLSTRATEGY = "ctrlstrategy";
    private static final String DATATABLES = "datatables";
    private static final String BILLTEMPS = "billtemps";
    /**
     * showList and showBill show the list panel and the tab panel in turn. The float menu is shown
     * and hidden together with the tab panel.
     */
    private static final String LIST_PANEL = "flexpanelap1";
    private static final String BILL_PANEL = "multrptpanel";

    private static final String FLOATMENUAP = "floatmenuap";
    private static final String SHOWLIST = "treepanelswitchrpt";

    private static final String LISTTOOLBAR = "toolbarap";
    /**
     * Grid column storing each row's tab page id, which is this form's page id followed by the
     * template id.
     */
    private static final String PAGEID = "pageid";
    private static final String REPORTTAB = "reporttab";
    private static final String BAROPEN = "baropen";
    private static final String BARREFRESH = "barrefresh";

    private static final String BARVIEWROLE = "barviewrole";
    private static final String BAR_VIEWHISTORY = "barviewhistory";
    private static final String VERSIONRULE = "versionrule";
    /**
     * Prefix for the algo keys passed to the DataSet queries below.
     */
    private static final String KEY_ALGO = "PersonalWorkStationPlugin.";
    private static final String VERSION_NUMBER = "versionnumber";

    @Override
    public void initialize() {
    }

    @Override
    public void registerListener(EventObject e) {
        //监听列表行点击
        EntryGrid list = this.getView().getControl(LIST);
        // Routes hyperlink cell clicks to hyperLinkClick, which opens only that row.
        list.addHyperClickListener(this);

        this.addClickListeners(SHOWLIST);

        this.addItemClickListeners(LISTTOOLBAR);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Starts on the list panel, then fills the grid with the templates the user may use.
        this.showList();
        List<Map<String, Object>> datasList = getResByUser();
        constractListDatas(datasList);
    }

    @Override
    public void click(EventObject evt) {
        // Only the switch control is handled here. It returns to the list without closing any open
        // tab.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case SHOWLIST:
                this.showList();
                break;

            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        String key = evt.getItemKey();
        switch (key) {
            case BAROPEN:
                EntryGrid list = this.getView().getControl(LIST);
                // With no selected rows the array is empty, and openPages then returns at once
                // because zero unavailable ids equals zero rows.
                int[] selectList = list.getSelectRows();
                this.openPages(selectList);
                break;
            case BARREFRESH:
                // Reloads templates, roles and version numbers from the database without reopening
                // the form.
                List<Map<String, Object>> datasList = getResByUser();
                constractListDatas(datasList);
                break;
            case BARVIEWROLE:
                viewRoles();
                break;
            case BAR_VIEWHISTORY:
                viewHistory();
                break;
            default:
                break;
        }
    }

    private void viewHistory() {
        EntryGrid entryGrid = getControl(LIST);
        int[] selectRows = entryGrid.getSelectRows();
        // History belongs to one template, so exactly one selected row is required. Zero or
        // several selected rows only show a tip.
        if (selectRows.length != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据进行操作。", "PersonalWorkStationPlugin_0", "mmc-phm-formplugin", new Object[0]));
            return;
        }
        Object resourceId = this.getModel().getValue(RESOURCEID, selectRows[0]);
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("phm_filldata_history", true);
        CloseCallBack closeCallBack = new CloseCallBack(this, "viewHistory");
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        // Limits the history list to audited records that this user created for the selected
        // template. The id goes through String.valueOf, so the cell may hold either text or a
        // number.
        filters.add(new QFilter("creator", "=", Long.parseLong(RequestContext.get().getUserId())));
        filters.add(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
        filters.add(new QFilter("template", "=", Long.parseLong(String.valueOf(resourceId))));
        // The viewHistory action id brings the rows picked in that list back to closedCallBack,
        // which hands them to openHistoryPages.
        listShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(listShowParameter);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {

        //行索引
        int rowIndex = e.getRowIndex();

        // A hyperlink opens only the clicked row, through the same version-rule check as the
        // toolbar's open button.
        this.openPages(new int[]{rowIndex});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        switch (actionId) {
            // Fired by every tab built in createFormShowParameter. After its key is dropped the
            // grid is reloaded, so the latest version numbers are read again.
            case "closeTabs":
                closeTab(e);
                List<Map<String, Object>> datasList = getResByUser();
                constractListDatas(datasList);
                break;

            case "viewHistory":
                openHistoryPages(e);
                break;
            default:
                break;
        }
    }

    private void closeTab(ClosedCallBackEvent e) {
        // The closed tab is expected to return a map that carries its pageId. Without return data,
        // the open-tab list stays unchanged.
        Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
        if (returnData == null) {
            return;
        }
        String pageId = (String) returnData.get("pageId");
        List<String> openTabKeys = this.removeFromOpenTabKeys(pageId);

        // If the last tab was closed, the list panel is shown. Otherwise the most recently opened
        // remaining tab is activated; for example, keys [A, B, C] with C closed activates B.
        if (openTabKeys.isEmpty()) {
            this.showList();
        } else {
            Tab reporttab = this.getControl(REPORTTAB);
            reporttab.activeTab(openTabKeys.get(openTabKeys.size() - 1));
        }
    }

    private void constractListDatas(List<Map<String, Object>> datasList) {
        // An empty result returns before clearing, so the rows and the cached page map from the
        // previous load stay in place.
        if (datasList.isEmpty()) {
            return;
        }
        // 清除实体下所有行
        this.getModel().deleteEntryData(LIST);
        // Collects page id to template id for every row. It replaces the whole cached map once the
        // loop ends.
        Map<String, Object> pageMap = new HashMap<>(8);
        for (int i = 0; i < datasList.size(); i++) {
            Map<String, Object> map = datasList.get(i);
            // Tab page id for this template; for example, page id P and template 42 give P42.
            // openPages and the open-tab cache both key on this value.
            String pageId = this.getView().getPageId() + map.get(RESOURCEID);
            List<Object> roleList = (List<Object>) map.get(ROLE);
            List<Object> dataTableList = (List<Object>) map.get(DATATABLES);
            List<Object> billTempsList = (List<Object>) map.get(BILLTEMPS);
            // Rows are appended after the clear, so the new row's index equals i and the setValue
            // calls below target it.
            getModel().createNewEntryRow(LIST);
            getModel().setValue(RESOURCEID, map.get(RESOURCEID), i);
            getModel().setValue(RESOURCENUMBER, map.get(RESOURCENUMBER), i);
            getModel().setValue(RESOURCENAME, map.get(RESOURCENAME), i);
            getModel().setValue(VERSION_NUMBER, map.get(VERSION_NUMBER), i);
            getModel().setValue(CREATEORG, map.get(CREATEORG), i);
            getModel().setValue(BIZTYPE, map.get(BIZTYPE), i);
            getModel().setValue(BILLTEMPTYPE, map.get(BILLTEMPTYPE), i);
            getModel().setValue(SEAT, map.get(SEAT), i);
            getModel().setValue(CTRLSTRATEGY, map.get(CTRLSTRATEGY), i);
            getModel().setValue(VERSIONRULE, map.get(VERSIONRULE), i);
            // Multi-value columns are set from arrays of ids. They are left empty when the
            // template has no roles, tables or templates.
            if (roleList != null) {
                getModel().setValue(ROLE, roleList.toArray(new Object[0]), i);
            }
            if (dataTableList != null) {
                getModel().setValue(DATATABLES, dataTableList.toArray(new Object[0]), i);
            }
            if (billTempsList != null) {
                getModel().setValue(BILLTEMPS, billTempsList.toArray(new Object[0]), i);
            }
            getModel().setValue(PAGEID, pageId, i);
            pageMap.put(pageId, map.get(RESOURCEID));
        }
        this.cachePageIdToRes(pageMap);
    }

    private void showList() {
        // Hides the tabs and float menu and shows the template grid. Open tabs are not closed and
        // can be activated again.
        this.getView().setVisible(Boolean.FALSE, BILL_PANEL, FLOATMENUAP);
        this.getView().setVisible(Boolean.TRUE, LIST_PANEL);
    }

    private void showBill() {
        this.getView().setVisible(Boolean.TRUE, BILL_PANEL, FLOATMENUAP);
        this.getView().setVisible(Boolean.FALSE, LIST_PANEL);
    }

    /**
     * Adds a tab page id to the JSON list under openTabKeys only once, keeping insertion order so
     * the last entry is the latest opened tab. An existing key leaves the cache untouched.
     */
    private List<String> cacheAllOpenTabKeys(String key) {
        String allOpenTabKeys = this.getPageCache().get("openTabKeys");

        List<String> allOpenTabKeyList = new ArrayList<>(8);
        if (StringUtils.isNotEmpty(allOpenTabKeys)) {
            allOpenTabKeyList = SerializationUtils.fromJsonString(allOpenTabKeys, List.class);
        }

        if (!allOpenTabKeyList.contains(key)) {
            allOpenTabKeyList.add(key);
            this.getPageCache().put("openTabKeys", SerializationUtils.toJsonString(allOpenTabKeyList));
        }
        return allOpenTabKeyList;
    }

    /**
     * Reads the open-tab list without changing it. A missing or empty cache value gives a new
     * empty list.
     */
    private List<String> getAllOpenTabKeys() {
        String allOpenTabKeys = this.getPageCache().get("openTabKeys");

        List<String> allOpenTabKeyList = new ArrayList<>(8);
        if (StringUtils.isNotEmpty(allOpenTabKeys)) {
            allOpenTabKeyList = SerializationUtils.fromJsonString(allOpenTabKeys, List.class);
        }

        return allOpenTabKeyList;
    }

    /**
     * Removes the first match of the key and rewrites the cache even when nothing matched. It
     * returns the remaining keys to closeTab.
     */
    private List<String> removeFromOpenTabKeys(String key) {
        String allOpenTabKeys = this.getPageCache().get("openTabKeys");

        List<String> allOpenTabKeyList = new ArrayList<>(8);
        if (StringUtils.isNotEmpty(allOpenTabKeys)) {
            allOpenTabKeyList = SerializationUtils.fromJsonString(allOpenTabKeys, List.class);
        }

        allOpenTabKeyList.remove(key);
        this.getPageCache().put("openTabKeys", SerializationUtils.toJsonString(allOpenTabKeyList));
        return allOpenTabKeyList;
    }

    private void cachePageIdToRes(Map<String, Object> pageMap) {
        // Stores the page id to template id map as JSON, replacing any earlier map.
        this.getPageCache().put("pageToRes", SerializationUtils.toJsonString(pageMap));
    }

    private Map<String, Object> getPageIdToRes() {
        // A missing cache entry gives an empty map, so openPages then finds no template for any
        // page id.
        Map<String, Object> pageMap = new HashMap<>(8);
        String pageToRes = this.getPageCache().get("pageToRes");
        if (StringUtils.isNotEmpty(pageToRes)) {
            pageMap = SerializationUtils.fromJsonString(pageToRes, Map.class);
        }
        return pageMap;
    }

    private void viewRoles() {
        // Opens the role view form as a modal dialog, with no custom parameters and no close
        // callback.
        FormShowParameter formShowParam = new FormShowParameter();
        formShowParam.setFormId("phm_viewselefrole");
        formShowParam.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParam);
    }

    private List<Map<String, Object>> getResByUser() {

        List<Map<String, Object>> datasList = new ArrayList<>(8);

        long userId = Long.parseLong(RequestContext.get().getUserId());

        List<Object> roleList = new ArrayList<>(8);
        // Step one: collect the ids of the roles assigned to the current user.
        DynamicObjectCollection roleUser = QueryServiceHelper.query("phm_role_user", "id,roleid", new QFilter[]{
                new QFilter("user", "=", userId)
        });
        for (DynamicObject obj : roleUser) {
            Object roleId = obj.get("roleid");
            roleList.add(roleId);
        }

        // 获取权限体系方案实体相关数据
        DynamicObjectCollection roleCol = QueryServiceHelper.query("phm_role",
                "id,entryentity2.resources,name", new QFilter[]{
                        new QFilter("id", "in", roleList),
                        new QFilter("enable", "=", "1"),
                        new QFilter("status", "=", "C")
                });

        // Inverts the role rows into template id to role ids; for example, rows (r1, t5) and (r2,
        // t5) give t5 -> [r1, r2]. resList gathers the template ids, duplicates included.
        Map<Object, List<Object>> resToRoleMap = new HashMap<>(8);
        List<Object> resList = new ArrayList<>(8);

        for (DynamicObject role : roleCol) {
            Object resources = role.get("entryentity2.resources");
            List<Object> roles = resToRoleMap.computeIfAbsent(resources, k -> new ArrayList<>(8));
            roles.add(role.get("id"));
            resToRoleMap.put(resources, roles);
            resList.add(resources);
        }
        //获取模板种子数据实体相关数据
        DynamicObject[] resCol = BusinessDataServiceHelper.load("phm_billtemp",
                "id,number,name,biztype.id,group.id,datatables,billtemps,createorg.id,ctrlstrategy,versionrule.id",
                new QFilter[]{new QFilter("id", "in", resList)
                        , new QFilter("enable", "=", "1")
                        , new QFilter("status", "=", "C")
                        , new QFilter("publish", "=", "2")});
        List<Object> dateTempIds = Lists.newArrayListWithExpectedSize(resCol.length);
        for (DynamicObject res : resCol) {
            Map<String, Object> map = new HashMap<>(16);
            map.put(RESOURCEID, res.get("id"));
            map.put(RESOURCENUMBER, res.get("number"));
            map.put(RESOURCENAME, res.get("name"));
            map.put(BIZTYPE, res.get("biztype.id"));
            map.put(BILLTEMPTYPE, res.get("group.id"));
            map.put(CREATEORG, res.get("createorg.id"));
            // These two entries first hold the raw collections, and the loops below replace them
            // with lists of plain values.
            map.put(DATATABLES, res.get(DATATABLES));
            map.put(BILLTEMPS, res.get(BILLTEMPS));
            map.put(CTRLSTRATEGY, res.get(CTRLSTRATEGY));
            map.put(VERSIONRULE, res.get("versionrule.id"));
            map.put(ROLE, resToRoleMap.get(res.get("id")));

            List<Object> dataTableList = new ArrayList<>(8);

            DynamicObjectCollection dataTables = res.getDynamicObjectCollection(DATATABLES);
            // Takes the property at index 2 of each element as the value for the multi-value grid
            // column.
            for (DynamicObject dataTable : dataTables) {
                dataTableList.add(dataTable.get(2));
            }
            map.put(DATATABLES, dataTableList);
            List<Object> billTempList = new ArrayList<>(8);

            DynamicObjectCollection billTemps = res.getDynamicObjectCollection(BILLTEMPS);
            for (DynamicObject billTemp : billTemps) {
                billTempList.add(billTemp.get(2));
            }

            map.put(BILLTEMPS, billTempList);
            datasList.add(map);
            dateTempIds.add(res.getPkValue());
        }

        // Finds the latest version number per template, limited to this user's history records of
        // templates that have versioning enabled.
        QFilter[] filters = new QFilter[3];
        filters[0] = new QFilter("creator", "=", userId);
        filters[1] = new QFilter("template", "in", dateTempIds);
        filters[2] = new QFilter("template.isenableversion", "=", '1');

        Map<Long, String> dateTemp2Number = new HashMap<>(16);
        try (DataSet dataSet = ORM.create().queryDataSet(KEY_ALGO + "getVersionNumber", "phm_filldata_history", "number, template",
                filters, "createtime desc, modifytime desc")) {
            for (Row row : dataSet) {
                // Rows come newest first, by creation time and then modification time, so
                // putIfAbsent keeps the most recent number for each template.
                dateTemp2Number.putIfAbsent(row.getLong(1), row.getString(0));

            }
        }

        for (Map<String, Object> map : datasList) {
            // Templates with no history get an empty version number. The cast expects the template
            // id to be a Long.
            Long templateId = (Long) map.getOrDefault(RESOURCEID, 0L);
            map.put(VERSION_NUMBER, dateTemp2Number.getOrDefault(templateId, ""));
        }

        return datasList;
    }

    private void openPages(int[] rowList) {
        // Rows whose template fails the version-rule check are skipped below. If every row fails,
        // nothing happens, not even the switch to the tab panel.
        Set<Object> unavailableIds = validateVersionRule(rowList);
        if (unavailableIds.size() == rowList.length) {
            return;
        }
        for (int rowIndex : rowList) {

            String pageId = (String) this.getModel().getValue(PAGEID, rowIndex);
            String resname = (String) this.getModel().getValue(RESOURCENAME, rowIndex);
            List<Object> roleList = new ArrayList<>(8);
            // Role ids for the tab come from the row's multi-value role column, taking the
            // property at index 2 of each element.
            DynamicObjectCollection roleCol = (DynamicObjectCollection) this.getModel().getValue(ROLE, rowIndex);
            for (DynamicObject role : roleCol) {
                roleList.add(role.get(2));
            }
            Object seat = this.getModel().getValue(SEAT, rowIndex);
            this.showBill();
            List<String> list = this.getAllOpenTabKeys();
            // A template that is already open is only brought to the front, so each template has
            // at most one tab. The version-rule result does not block this.
            if (list.contains(pageId)) {
                Tab reporttab = this.getControl(REPORTTAB);
                reporttab.activeTab(pageId);
            } else {
                Map<String, Object> pageMap = this.getPageIdToRes();
                Object resource = pageMap.get(pageId);
                // The template id comes from the cached page map rather than the grid, and is
                // matched against the ids that validateVersionRule rejected.
                if (!unavailableIds.contains(resource)) {
                    FormShowParameter formShowParam = createFormShowParameter(pageId, "phm_workstation_bill");
                    formShowParam.setCustomParam("resource", resource);
                    formShowParam.setCustomParam("role", roleList);
                    formShowParam.setCustomParam("seat", seat);

                    formShowParam.setCustomParam("versionNumber", this.getModel().getValue(VERSION_NUMBER, rowIndex));
                    // Sends 0 when the template has no version rule.
                    long versionRuleId = 0L;
                    DynamicObject versionRule =  (DynamicObject) this.getModel().getValue(VERSIONRULE, rowIndex);
                    if (versionRule != null){
                        versionRuleId = (Long) versionRule.getPkValue();
                    }
                    formShowParam.setCustomParam("versionRule", versionRuleId);

                    formShowParam.setCaption(resname);
                    this.getView().showForm(formShowParam);
                    // The key is recorded only after showForm, so a skipped row never leaves a tab
                    // key behind.
                    this.cacheAllOpenTabKeys(pageId);
                }


            }
        }
    }

    private void openHistoryPages(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        // Return data is the selection from the history list. Each history record becomes its own
        // tab, keyed by this page id plus the record id.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
        List<String> list = this.getAllOpenTabKeys();
        for (ListSelectedRow selectedRow : selectedRows) {
            Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
            String pageId = this.getView().getPageId() + primaryKeyValue;
            if (list.contains(pageId)) {
                Tab reporttab = this.getControl(REPORTTAB);
                reporttab.activeTab(pageId);
                continue;
            }
            FormShowParameter formShowParam = createFormShowParameter(pageId, "phm_workstation_bill_his");
            // Every history tab takes its caption from whichever grid row is current.
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(LIST);
            String resname = (String) this.getModel().getValue(RESOURCENAME, entryCurrentRowIndex);

            formShowParam.setCustomParam("resource", primaryKeyValue);
            formShowParam.setCaption(resname);
            this.getView().showForm(formShowParam);
            this.cacheAllOpenTabKeys(pageId);
        }
        // Switches to the tab panel even when every selected record was already open.
        showBill();
    }


    /**
     * Checks the version rule of each selected template that has versioning enabled. Templates
     * without versioning are not returned by the query, so they always pass.
     */
    private Set<Object> validateVersionRule(int[] rowList) {
        List<String> tipNotifications = new ArrayList<>();
        List<Long> resourceIds = Lists.newArrayListWithExpectedSize(rowList.length);

        for (int rowIndex : rowList) {
            // The id cell is read as a String and parsed, so it must hold a decimal number.
            resourceIds.add(Long.parseLong((String) this.getModel().getValue(RESOURCEID, rowIndex)));
        }

        QFilter[] filters = new QFilter[]{
                new QFilter("isenableversion", "=", '1'),
                new QFilter("id", "in", resourceIds)
        };
        // One timestamp serves every row, so all rules are compared with the same moment.
        Date now = new Date();
        Set<Object> unavailableIds = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(KEY_ALGO, "phm_billtemp",
                "id, number, versionrule.status, versionrule.enable, versionrule.validated_time", filters, null)) {
            for (Row row : dataSet) {
                String status = row.getString(2);
                String enable = row.getString(3);
                Date startTime = row.getDate(4);
                // Checks run in order: enabled, then audited, then effective. Each template gets
                // one message, for the first check it fails.
                if (!EnableEnum.ENABLE.getValue().equals(enable)) {
                    unavailableIds.add(row.get(0));
                    tipNotifications.add(String.format(ResManager.loadKDString(
                            "%s： 引用的版本规则未启用， 请先启用再操作。", "PersonalWorkStationPlugin_1",
                            "mmc-phm-formplugin", new Object[0]), row.getString(1)));
                    continue;
                }
                if (!StatusEnum.AUDIT.getValue().equals(status)) {
                    unavailableIds.add(row.get(0));
                    tipNotifications.add(String.format(
                            ResManager.loadKDString("%s： 引用的版本规则未审核， 请先审核再操作。",
                                    "PersonalWorkStationPlugin_2", "mmc-phm-formplugin",
                                    new Object[0]), row.getString(1)));
                    continue;
                }
                // A rule whose validated_time lies in the future is not effective yet. A null
                // validated_time is treated as not effective either.
                if (startTime == null || now.compareTo(startTime) < 0) {
                    unavailableIds.add(row.get(0));
                    tipNotifications.add(String.format(ResManager.loadKDString(
                            "%s： 引用的版本规则未生效， 请先确认生效状态再操作。",
                            "PersonalWorkStationPlugin_3", "mmc-phm-formplugin",
                            new Object[0]), row.getString(1)));
                }
            }
        }

        // A single failure is shown as a tip. Several failures are joined one per line into one
        // message box.
        if (tipNotifications.size() == 1) {
            this.getView().showTipNotification(tipNotifications.get(0));
        } else if (tipNotifications.size() > 1) {
            StringBuilder sb = new StringBuilder();
            for (String tipNotification : tipNotifications) {
                sb.append(tipNotification).append('\n');
            }
            this.getView().showMessage(ResManager.loadKDString("版本规则校验", "PersonalWorkStationPlugin_4",
                            "mmc-phm-formplugin", new Object[0]), sb.toString(),
                    MessageTypes.Default);
        }

        return unavailableIds;
    }

    /**
     * Builds a new-tab page in REPORTTAB whose page id is fixed by the caller, so the same key
     * always names the same tab. The parent form is this form, and closing the tab fires
     * closeTabs.
     */
    private FormShowParameter createFormShowParameter(String pageId, String formId) {
        FormShowParameter formShowParam = new FormShowParameter();
        formShowParam.setPageId(pageId);
        formShowParam.setFormId(formId);
        formShowParam.getOpenStyle().setTargetKey(REPORTTAB);
        formShowParam.getOpenStyle().setShowType(ShowType.NewTabPage);
        formShowParam.setParentFormId(this.getView().getFormShowParameter().getFormId());
        //创建closeCallback
        CloseCallBack closeCallBack = new CloseCallBack(this, "closeTabs");
        formShowParam.setCloseCallBack(closeCallBack);
        return formShowParam;
    }

}
