/*
 * Drives a workbench page with a list of business flow definitions or, when opened with the custom
 * parameter type "milepost", milestones, plus a paged tree grid of the process histories of the
 * selected row. Selecting a list row or searching in the history filter container builds a query
 * on phm_process_history. The result is split into parent and child rows and cached in two data
 * sets keyed by the page id, and each page of the grid is rebuilt from those caches. The page
 * cache holds the last search filter as serialized strings and the total page count, which the
 * paging buttons and the current-page field read. Toolbar items run operations on the history row
 * selected in the grid and then reload the grid.
 */
package kd.mmc.phm.formplugin.workbench;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.phm.common.EnableEnum;
import kd.mmc.phm.common.StatusEnum;
import kd.mmc.phm.common.domian.process.MainDataUpateParam;
import kd.mmc.phm.common.enums.RunningState;
import kd.mmc.phm.common.serviece.flow.FlowDefineService;
import kd.mmc.phm.common.util.EntryUtils;
import kd.mmc.phm.common.util.ScheduleUtils;
import kd.mmc.phm.common.util.ShowFormUtils;
import kd.mmc.phm.common.util.basedata.RoleUtils;
import kd.mmc.phm.common.util.process.TaskProgressUtil;
import kd.mmc.phm.mservice.process.ProcessResourceDataTableUpdate;

public class BusinessProcessPlugin
    extends AbstractTreeListPlugin implements HyperLinkClickListener, AfterSearchClickListener, AfterBindDataListener {

  /**
   * Toolbar whose item clicks run the history operations dispatched in itemClick.
   */
  private static final String TOOLBAR_HISTORY = "toolbarap1";
  /**
   * Filter container bound to phm_process_history; its filters narrow the histories shown in the
   * grid.
   */
  private static final String FILTERCONTAINER_HISTORY = "filtercontainerap1";
  /**
   * Suffix appended to the page id to name the cached data set of top-level histories (parentid
   * 0), so each open page keeps its own cache.
   */
  private static final String CACHEKEY_PARENT = "_parent";
  /**
   * Suffix for the cached data set of child histories; paired with CACHEKEY_PARENT and removed
   * together in clearHistory.
   */
  private static final String CACHEKEY_CHILD = "_child";
  /**
   * Page-cache key under which cacheFilters stores the last search filter as a JSON list of
   * serialized QFilters.
   */
  private static final String CACHEKEY_FILTER = "filter";

  private static final String OP_START = "start";
  /**
   * Operation key and toolbar control key of the milestone start button, which isClickStar enables
   * or disables.
   */
  private static final String MILEPOSTSTAR = "milepoststar";
  private static final String OP_FINISH = "finish";
  private static final String OP_UPDATE = "update";

  private static final String OP_ACTIVATION = "activation";
  private static final String OP_UNACTIVATE = "unactivate";


  private static final String OP_PROCESSCOPY = "processcopy";
  private static final String OP_PROCESSDELETE = "processdelete";

  /**
   * Used both as the toolbar item key and as the close-callback id of the difference list opened
   * by updatePorcessData.
   */
  private static final String DATAUPDATE = "dataupdate";

  /**
   * Entry grid column keys in the order wrapperEntryData fills each row: the selected query
   * columns 0 to 5, then 7 and 8, skipping isdelete at index 6.
   */
  private static final String[] fields = new String[]{"id", "number", "status", "createtime", "exceptiondesc", "pid", "flow", "startype"};

  @Override
  public void preOpenForm(PreOpenFormEventArgs e) {
    super.preOpenForm(e);
    FormShowParameter formShowParameter = e.getFormShowParameter();
    if("milepost".equals(formShowParameter.getCustomParam("type"))){
      formShowParameter.setCaption(ResManager.loadKDString("里程碑","BusinessProcessPlugin_0", "mmc-phm-formplugin", new Object[0]));

    }else {
      formShowParameter.setCaption(ResManager.loadKDString("业务流程","BusinessProcessPlugin_1", "mmc-phm-formplugin", new Object[0]));
    }

  }

  @Override
  public void initialize() {
    super.initialize();
    FilterContainer filterContainer = this.getControl(FILTERCONTAINER_HISTORY);
    filterContainer.setBillFormId("phm_process_history");
    filterContainer.addAfterBindDataListener(this);
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    EntryGrid entryGrid = this.getControl("treeentryentity");
    entryGrid.addHyperClickListener(this);
    addClickListeners("first", "pageup", "pagedown", "last");
    addItemClickListeners(TOOLBAR_HISTORY);
    FilterContainer filterContainer = this.getControl(FILTERCONTAINER_HISTORY);
    filterContainer.addAfterSearchClickListener(this);
  }

  @Override
  public void click(SearchClickEvent searchClickEvent) {
    FilterContainer filterContainer = (FilterContainer) searchClickEvent.getSource();
    List<QFilter> filters = searchClickEvent.getFilterParameter().getQFilters();
    filters.addAll(searchClickEvent.getFastQFilters());
    cacheFilters(filters);
    refreshHistory();
  }

  @Override
  public void afterBindData(AfterBindDataEvent afterBindDataEvent) {
    FilterContainer filterContainer = (FilterContainer) afterBindDataEvent.getSource();
    List<QFilter> filters = filterContainer.getContext().getClientQueryFilterParameter().getQFilters();
    cacheFilters(filters);
    EntryGrid entryGrid = getView().getControl("treeentryentity");
    List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
    // The flow column is only meaningful for milestones, so it is shown in milestone mode and
    // hidden otherwise.
    for (FieldEdit fieldEdit : fieldEdits) {
      if(fieldEdit.getFieldKey().equals("flow")){
        if (!isMilepost()) {

          fieldEdit.setVisible("flow", false);

        }else {
          fieldEdit.setVisible("flow", true);
        }
      }
    }

  }

  @Override
  public void setFilter(SetFilterEvent e) {

    e.addCustomQFilter(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
    e.addCustomQFilter(new QFilter("enable", "=", EnableEnum.ENABLE.getValue()));
    //业务流程项目负责人权限
    QFilter filter = null;
    if (!isMilepost()) {
      // Outside milestone mode the user sees a flow definition if any of four conditions holds:
      // they are its flow leader, hold a role used in its resource entries, are named as a
      // responsible person or superior in it, or are a warning, overdue or seriously overdue user
      // on one of its tasks.
      long userId = Long.parseLong(RequestContext.get().getUserId());
      QFilter userFilter = new QFilter("flowleader.fbasedataid", "=", userId);
      // Primary keys of flow definitions whose node resources list any role of the user; a limit
      // of -1 fetches all matches.
      List<Object> flowDefineIds = QueryServiceHelper.queryPrimaryKeys("phm_flow_define", new QFilter("flownodeentryentity.resourcesubentryentity.role.fbasedataid", "in", RoleUtils.listRoleByUser(userId)).toArray(), null, -1);
      QFilter roleFilter = new QFilter("id", "in", flowDefineIds);
      QFilter qf = new QFilter("milepost.userliable.id", "=", userId)
              .or(new QFilter("flownodeentryentity.resourcesubentryentity.depersonliable.fbasedataid", "=", userId))
              .or(new QFilter("flownodeentryentity.personliable.id", "=", userId))
              .or(new QFilter("flownodeentryentity.resourcesubentryentity.superior.fbasedataid", "=", userId));

      List<Object> taskDepersonliableSup = QueryServiceHelper.queryPrimaryKeys("phm_flow_define", new QFilter[]{qf}, null, -1);
      QFilter taskDepersonliableSupFilter = new QFilter("id", "in", taskDepersonliableSup);
      // 预警人
      QFilter waringuser = new QFilter("waringuser.fbasedataid", "=", userId).and("task_status", "=", "5");
      // 逾期人
      QFilter overduecyuser = new QFilter("overduecyuser.fbasedataid", "=", userId).and("task_status", "=", "3");
      // 严重逾期人
      QFilter seriousoverdueuser =  new QFilter("seriousoverdueuser.fbasedataid", "=", userId).and("task_status", "=", "4");
      DynamicObjectCollection query = QueryServiceHelper.query("phm_process_task", "task_processhistory.process",
          new QFilter[] {waringuser.or(overduecyuser).or(seriousoverdueuser)});
      // Collects the process ids of matching tasks so they can be applied as an id filter on the
      // list.
      List<Long> flowIdList = new ArrayList<>();
      for (DynamicObject dynamicObject : query) {
        flowIdList.add(dynamicObject.getLong("task_processhistory.process"));
      }
      QFilter qFilter_abnormal = new QFilter("id", "in", flowIdList);
      // The four conditions are OR-ed, so matching any one makes a definition visible.
      filter = userFilter.or(roleFilter).or(taskDepersonliableSupFilter).or(qFilter_abnormal);

    }
    e.addCustomQFilter(filter);
  }

  @Override
  public void afterBindData(EventObject e) {
    BillList billList = (BillList) this.getControl("billlistap");
    billList.setMulti(false);
    ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
    if (currentSelectedRowInfo != null) {
      billList.selectRows(currentSelectedRowInfo.getRowKey());
    } else {
      billList.selectRows(0);
    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String itemKey = evt.getItemKey();
    if (OP_FINISH.equals(itemKey)) {
      this.getView().showConfirm(ResManager.loadKDString("流程手工终止将无法恢复，确定要结束该流程吗？","BusinessProcessPlugin_2", "mmc-phm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
          new ConfirmCallBackListener(OP_FINISH, this));
    } else if ("manualupdate".equals(itemKey)) {
      this.manualUpdateProcess();
    } else if (OP_PROCESSCOPY.equals(itemKey)) {
      this.copyProcess();
    } else if (OP_PROCESSDELETE.equals(itemKey)) {
      this.deleteProcess();
    } else if (DATAUPDATE.equals(itemKey)) {
      this.updatePorcessData();
    }

  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control control = (Control) evt.getSource();
    String key = control.getKey();
    if ("pagedown".equals(key)) {
      // Previous and next step by one page; the buttons are disabled on the first and last page by
      // createNewEntryData, which keeps the value within 1 to totalpage.
      int currentPage = (int) this.getModel().getValue("currentpage");
      this.getModel().setValue("currentpage", currentPage + 1);
    } else if ("pageup".equals(key)) {
      int currentPage = (int) this.getModel().getValue("currentpage");
      this.getModel().setValue("currentpage", currentPage - 1);
    } else if ("first".equals(key)) {
      this.getModel().setValue("currentpage", 1);
    } else if ("last".equals(key)) {
      // totalpage is written by createNewEntryData, and clearHistory removes it and disables this
      // button until data is loaded again.
      String totalPageStr = this.getPageCache().get("totalpage");
      this.getModel().setValue("currentpage", Integer.parseInt(totalPageStr));
    }
  }

  /**
   * 改变页码
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    // No cached total page means no history has been loaded, so there is nothing to page through.
    String totalPageStr = this.getPageCache().get("totalpage");
    if (totalPageStr == null) {
      return;
    }
    CachedDataSet cacheDataSet = Algo.getCacheDataSet(this.getView().getPageId() + CACHEKEY_PARENT);
    String name = e.getProperty().getName();
    // Read before any setValue below, so it holds the page value as it was when this event fired.
    int currentPage = (int) this.getModel().getValue("currentpage");
    if ("currentpage".equals(name)) {
      if (!StringUtils.isEmpty(totalPageStr)) {
        int totalPage = Integer.parseInt(totalPageStr);
        // A page beyond the end is clamped, e.g. typing 5 with 3 pages sets 3 and stops; the grid
        // is rebuilt only when a change to an in-range page reaches this handler.
        if (currentPage > totalPage) {
          this.getModel().setValue("currentpage", totalPage);
          return;
        }
      }
    } else {
      // A change to any other property, such as the page size, restarts at page 1; the rebuild
      // continues here only when the page already was 1.
      int targetPage = 1;
      this.getModel().setValue("currentpage", targetPage);
      if (currentPage != targetPage) {
        return;
      }
    }

    // Replaces the grid contents with the requested page drawn from the cached parent and child
    // data sets instead of querying again.
    this.getModel().deleteEntryData("treeentryentity");
    createNewEntryData(cacheDataSet, Algo.getCacheDataSet(this.getView().getPageId() + CACHEKEY_CHILD), currentPage);
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    FormOperate formOperate = (FormOperate) args.getSource();
    String operateKey = formOperate.getOperateKey();
    if (OP_ACTIVATION.equals(operateKey) || OP_UNACTIVATE.equals(operateKey)) {
      formOperate.getOption().setVariableValue("validateProcessOwner", "true");
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);
    OperationResult operationResult = args.getOperationResult();
    // Failed or result-less operations leave the grid as it is.
    if (operationResult == null || !operationResult.isSuccess()) {
      return;
    }
    String operateKey = args.getOperateKey();
    if (OP_START.equals(operateKey)) {
      refreshHistory();
    } else if (MILEPOSTSTAR.equals(operateKey)) {
      refreshMeilpostHistory(getFilters());
    }
  }

  @Override
  public void listRowClick(ListRowClickEvent evt) {
    ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
    BillList billList = (BillList) evt.getSource();
    if (currentListSelectedRow == null) {
      clearHistory();
    } else {
      String entityId = billList.getEntityId();
      if ("phm_showmilepost".equals(entityId)) {
        refreshMeilpostHistory(getFilters());
      } else {
        refreshHistory();
      }
    }
  }

  /**
   * Requires a selected list row. Adds the milestone id and startype 2 to the cached search
   * filters, updates the start button, then reloads the grid while keeping the previously selected
   * history selected.
   */
  private void refreshMeilpostHistory(List<QFilter> filters) {
    long history = clearHistory();
    BillList billList = this.getControl("billlistap");
    ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
    filters.add(new QFilter("milepost", "=", selectedRow.getPrimaryKeyValue()));
    filters.add(new QFilter("startype", "=", "2"));
    // isClickStar also appends status != completed to this same list, so the grid query that
    // follows shows only histories that are not completed.
    isClickStar(filters);

    queryAndRefresh(history, filters);

  }

  /**
   * Disables the milestone start button while a history matching the filters is not yet completed,
   * so a milestone cannot be started twice at once, and enables it otherwise.
   */
  private void isClickStar(List<QFilter> filters) {
    //如果点开始则判断，是否有未完成流程(启用状态)
    filters.add(new QFilter("status", "!=", "completed"));
    boolean exists = QueryServiceHelper.exists("phm_process_history", filters.toArray(new QFilter[0]));
    if (exists) {
      // 设置开始按钮不可用

      this.getView().setEnable(false, MILEPOSTSTAR);
    } else {
      this.getView().setEnable(true, MILEPOSTSTAR);
    }


  }

  @Override
  public void hyperLinkClick(HyperLinkClickEvent evt) {
    String fieldName = evt.getFieldName();
    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", evt.getRowIndex());
    Object historyId = entryRowEntity.getPkValue();
    if ("number".equals(fieldName)) {
      showProcessMonitorForm(historyId);
    } else {
      showCalcLogForm(historyId);
    }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent event) {
    super.closedCallBack(event);
    String actionId = event.getActionId();
    if ("refreshHistory".equals(actionId)) {
      refreshHistory();
    } else if (DATAUPDATE.equals(actionId)) {
      dataTableUpdate(event);
    }
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent args) {
    super.confirmCallBack(args);
    // Only the Yes answer to the finish confirmation terminates the process.
    if (OP_FINISH.equals(args.getCallBackId()) && args.getResult() == MessageBoxResult.Yes) {
      finishProcessByHand();
    }
  }

  private boolean isMilepost() {
    FormShowParameter formShowParameter = this.getView().getFormShowParameter();

    if ("milepost".equals(formShowParameter.getCustomParam("type"))) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * QFilter lists are stored as JSON strings of their serialized form because the page cache only
   * holds strings, which lets the filter last between requests.
   */
  private void cacheFilters(List<QFilter> filters) {
    List<String> filterStrs = filters.stream().map(QFilter::toSerializedString).collect(Collectors.toList());
    this.getPageCache().put(CACHEKEY_FILTER, SerializationUtils.toJsonString(filterStrs));
  }

  /**
   * Returns a new, modifiable list on every call, empty when nothing is cached, so callers can
   * append their own conditions without changing the cached filter.
   */
  private List<QFilter> getFilters() {
    String filterStr = this.getPageCache().get(CACHEKEY_FILTER);
    if (StringUtils.isEmpty(filterStr)) {
      return new ArrayList<>();
    }
    List<String> filterStrs = SerializationUtils.fromJsonString(filterStr, List.class);
    return filterStrs.stream().map(QFilter::fromSerializedString).collect(Collectors.toList());
  }

  /**
   * Requires a selected list row, whose key is the flow definition checked for leadership.
   */
  private void showCalcLogForm(Object historyId) {

    BillList processList = this.getControl("billlistap");
    ListSelectedRow currentSelectedRow = processList.getCurrentSelectedRowInfo();
    Long processId = (Long) currentSelectedRow.getPrimaryKeyValue();

    long userId = Long.parseLong(RequestContext.get().getUserId());

    QFilter[] filters = {new QFilter("history", "=", historyId)};
    // Fetches at most one key only to learn whether any calculation log exists; with none, no form
    // opens and no message is shown.
    List<Object> logIds = QueryServiceHelper.queryPrimaryKeys("phm_process_calclog", filters, null, 1);
    if (CollectionUtils.isEmpty(logIds)) {
      return;
    }

    ListShowParameter showParameter = new ListShowParameter();
    // Flow leaders see every log of the history; other users only logs tagged with one of their
    // roles.
    boolean isLeader = FlowDefineService.isFlowDefineLeader(userId, processId);
    // 非流程负责人只能查看所属角色的日志
    QFilter roleFilter = null;
    if (!isLeader) {
      List<Long> roleIds = RoleUtils.listRoleByUser(userId);
      roleFilter = new QFilter("roles.fbasedataid", "in", roleIds);
    }

    showParameter.setBillFormId("phm_process_calclog");
    QFilter historyFilter = new QFilter("history", "=", historyId);
    showParameter.getListFilterParameter().setFilter(roleFilter == null ? historyFilter : historyFilter.and(roleFilter));

    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    showParameter.setHasRight(true);
    showParameter.setLookUp(false);
    // Shows the log list in the generic list form as a 960 by 580 pixel modal window with single
    // selection.
    showParameter.setFormId("bos_listf7");
    showParameter.setShowTitle(true);
    showParameter.setStatus(OperationStatus.EDIT);
    showParameter.setMultiSelect(false);

    StyleCss css = new StyleCss();
    css.setWidth("960px");
    css.setHeight("580px");
    showParameter.getOpenStyle().setInlineStyleCss(css);
    this.getView().showForm(showParameter);
  }

  private void showProcessMonitorForm(Object historyId) {

    // The "refreshHistory" callback reloads the grid when the monitor tab is closed, so status
    // changes made there show up.
    CloseCallBack closeCallBack = new CloseCallBack(this, "refreshHistory");
    FormShowParameter formShowParameter = ShowFormUtils.assembleShowBillParam("phm_process_history", historyId, null, closeCallBack, ShowType.MainNewTabPage);
    formShowParameter.setCaption(ResManager.loadKDString("业务流程监控", "BusinessProcessPlugin_3", "mmc-phm-formplugin", new Object[0]));
    String rootPageId = TaskProgressUtil.getRootPageId(this.getView(), null);
    // Page id built from the root page id and the history id, so the same history always yields
    // the same monitor page id.
    formShowParameter.setPageId(rootPageId + historyId);
    this.getView().showForm(formShowParameter);
  }

  /**
   * Resets the grid and paging to an empty state and returns the id of the first selected grid
   * row, or 0 when none, so a later reload can select it again.
   */
  private long clearHistory() {
    EntryGrid entryGrid = this.getControl("treeentryentity");
    int[] selectRows = entryGrid.getSelectRows();
    long history = 0L;
    if (selectRows.length > 0) {
      history = this.getModel().getEntryRowEntity("treeentryentity", selectRows[0]).getLong("id");
    }
    // Clears the rows and drops both cached data sets for this page so that stale pages cannot be
    // shown.
    this.getModel().deleteEntryData("treeentryentity");
    String cacheIdPrefix = this.getView().getPageId();
    Algo.removeCacheDataSet(cacheIdPrefix + CACHEKEY_PARENT);
    Algo.removeCacheDataSet(cacheIdPrefix + CACHEKEY_CHILD);

    this.getView().setVisible(Boolean.FALSE, "panel_totalcount");
    // beginInit and endInit set the page back to 1 without firing propertyChanged, and updateView
    // then pushes the value to the client.
    this.getModel().beginInit();
    this.getModel().setValue("currentpage","1");
    this.getModel().endInit();
    this.getView().updateView("currentpage");
    setLableText("totalpage", "1");
    this.getView().setEnable(Boolean.FALSE, "first", "last", "pageup", "pagedown");
    // Without totalpage, propertyChanged returns early until the next load writes it again.
    this.getPageCache().remove("totalpage");
    return history;
  }

  private void refreshHistory() {
    // Chooses the milestone or flow-definition refresh from the page mode, starting from a fresh
    // copy of the cached search filters.
    if (isMilepost()) {
      refreshMeilpostHistory(getFilters());
    } else {
      refreshHistory(getFilters());
    }
  }

  /**
   * Requires a selected list row; adds its id as the flowdefine condition, then reloads while
   * keeping the previous grid selection.
   */
  private void refreshHistory(List<QFilter> filters) {
    long history = clearHistory();
    BillList billList = this.getControl("billlistap");
    ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
    filters.add(new QFilter("flowdefine", "=", selectedRow.getPrimaryKeyValue()));
    queryAndRefresh(history, filters);

  }

  /**
   * Queries all matching histories newest first, splits them into parent and child sets, caches
   * both for an hour under page-specific ids, shows page 1 and selects the history row with the
   * given id again.
   */
  private void queryAndRefresh(long history, List<QFilter> filters) {
    String orderBy = "createtime desc";
    String selectFields = "id, number, status, createtime, exceptiondesc, parentid , isdelete,flowdefine.id,startype";
    try (DataSet dataSet = ORM.create().queryDataSet("BusinessProcessPlugin.getHistoryData",
        "phm_process_history",
        selectFields,
        filters.toArray(new QFilter[0]), orderBy)) {
      // An empty result leaves the grid as clearHistory left it: empty, one page, paging disabled.
      if (!dataSet.hasNext()) {
        return;
      }
      //将数据集缓存起来，方便分页取
      String cacheIdPrefix = this.getView().getPageId();
      //过滤出子节点
      CacheHint cacheHint;
      CachedDataSet cachedChildDataSet;
      // Filtering a copy keeps the original data set free for the parent filter below.
      try (DataSet dataSetCopy = dataSet.copy()) {
        // Child rows are those with a parent, excluding rows marked as deleted.
        DataSet childDataSet = dataSetCopy.filter("parentid != 0 and isdelete != \"delete\"");
        cacheHint = new CacheHint();
        cacheHint.setCacheId(cacheIdPrefix + CACHEKEY_CHILD);
        cacheHint.setTimeout(1, TimeUnit.HOURS);
        cachedChildDataSet = childDataSet.cache(cacheHint);
      }
      //过滤出父节点
      DataSet parentDataSet = dataSet.filter("parentid == 0");

      cacheHint = new CacheHint();
      cacheHint.setCacheId(cacheIdPrefix + CACHEKEY_PARENT);
      cacheHint.setTimeout(1, TimeUnit.HOURS);

      CachedDataSet cachedParentDataSet = parentDataSet.cache(cacheHint);

      createNewEntryData(cachedParentDataSet, cachedChildDataSet, 1);
      EntryGrid entryGrid = this.getControl("treeentryentity");
      DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
      // Puts the selection back on the previously selected history if it is still on page 1; if it
      // is not, nothing is selected.
      for (int i = 0; i < entryEntity.size(); i++) {
        DynamicObject dynamicObject = entryEntity.get(i);
        if (dynamicObject.getLong("id") == history) {
          entryGrid.selectRows(i);
          break;
        }
      }
    }
  }

  /**
   * Computes the paging from the row count, updates the labels and buttons, and fills the grid
   * with one page of rows.
   */
  private void createNewEntryData(CachedDataSet cachedParentDataSet, CachedDataSet cachedChildDataSet, int currentPage) {
    int rowCount = cachedParentDataSet.getRowCount();
    // With no parent rows the paging runs over the child rows alone, which are then shown as a
    // flat list.
    boolean onlyChild = rowCount == 0;
    if (onlyChild) {
      rowCount = cachedChildDataSet.getRowCount();
    }
    this.getView().setVisible(Boolean.TRUE, "panel_totalcount");
    setLableText("totalcount", String.valueOf(rowCount));
    String pageCountStr = (String) this.getModel().getValue("pagecount");
    int pageCount = Integer.parseInt(pageCountStr);
    // Ceiling division, e.g. 23 rows at 10 per page gives (23 + 9) / 10 = 3 pages.
    int totalPage = (rowCount + pageCount - 1) / pageCount;
    String totalPageStr = String.valueOf(totalPage);
    this.getPageCache().put("totalpage", totalPageStr);
    setLableText("totalpage", totalPageStr);
    // Next and last are enabled unless on the last page; previous and first are enabled unless on
    // page 1.
    this.getView().setEnable(currentPage != totalPage, "pagedown", "last");
    this.getView().setEnable(currentPage != 1, "pageup", "first");
    List<List<Object>> values = onlyChild ? wrapperEntryData(cachedChildDataSet, currentPage, pageCount) : wrapperEntryData(cachedParentDataSet, cachedChildDataSet, currentPage, pageCount);
    // Each value list must follow the column order of fields.
    EntryUtils.batchCreateEntryRow(this.getView(), "treeentryentity", fields, values);
    // Colours the status cell by its running state; states without a colour return null and get no
    // style.
    EntryUtils.setCellStyle(this.getView(), "treeentryentity", (dynamicObject) -> {
      String status = dynamicObject.getString("status");
      String foreColor = RunningState.getForeColor(status);
      if (foreColor == null) {
        return null;
      }
      CellStyle cellStyle = new CellStyle();
      cellStyle.setFieldKey("status");
      cellStyle.setForeColor(foreColor);
      return cellStyle;
    });
  }

  /**
   * Flat paging over child rows, e.g. page 3 at 10 per page reads rows 20 to 29.
   */
  private List<List<Object>> wrapperEntryData(CachedDataSet cachedChildDataSet, int currentPage, int pageCount) {

    // Takes pageCount rows starting at (currentPage - 1) * pageCount and copies the columns that
    // fields lists.
    List<List<Object>> values = Lists.newArrayListWithExpectedSize(pageCount);
    int startIndex = (currentPage - 1) * pageCount;
    List<Row> cachedData = cachedChildDataSet.getList(startIndex, pageCount);
    for (Row row : cachedData) {
      List<Object> value = Lists.newArrayListWithExpectedSize(7);
      value.add(row.get(0));
      value.add(row.get(1));
      value.add(row.get(2));
      value.add(row.get(3));
      value.add(row.get(4));
      value.add(row.get(5));
      value.add(row.get(7));
      value.add(row.get(8));
      values.add(value);
    }
    return values;
  }

  /**
   * Pages only the parent rows, then adds every cached child whose parentid is one of the parents
   * on this page, so children do not count toward the page size.
   */
  private List<List<Object>> wrapperEntryData(CachedDataSet cachedParentDataSet, CachedDataSet cachedChildDataSet, int currentPage, int pageCount) {

    List<List<Object>> values = Lists.newArrayListWithExpectedSize(pageCount);
    int startIndex = (currentPage - 1) * pageCount;
    List<Row> cachedParentData = cachedParentDataSet.getList(startIndex, pageCount);
    //记录当前页父节点的id
    Set<Long> ids = Sets.newHashSetWithExpectedSize(pageCount);
    for (Row row : cachedParentData) {
      List<Object> value = Lists.newArrayListWithExpectedSize(7);
      Long id = row.getLong(0);
      ids.add(id);
      value.add(id);
      value.add(row.get(1));
      value.add(row.get(2));
      value.add(row.get(3));
      value.add(row.get(4));
      value.add(row.get(5));
      value.add(row.get(7));
      value.add(row.get(8));

      values.add(value);
    }
    // Reads the whole child cache because children are not kept in parent order.
    List<Row> cachedChildData = cachedChildDataSet.getList(0, cachedChildDataSet.getRowCount());
    //只取出与父节点id相等的数据
    List<Row> filteredChildData = cachedChildData.stream().filter((row) -> ids.contains(row.getLong("parentid"))).collect(Collectors.toList());
    // Child rows come after all the parent rows of the page, and each keeps its parentid in the
    // pid column.
    for (Row row : filteredChildData) {
      List<Object> value = Lists.newArrayListWithExpectedSize(7);
      value.add(row.get(0));
      value.add(row.get(1));
      value.add(row.get(2));
      value.add(row.get(3));
      value.add(row.get(4));
      value.add(row.get(5));
      value.add(row.get(7));
      value.add(row.get(8));

      values.add(value);

    }
    return values;
  }

  private void setLableText(String key, String text) {
    Label label = this.getControl(key);
    label.setText(text);
  }

  /**
   * Terminates the history in the first selected grid row: it first removes its schedules, then
   * runs the finish operation, shows the result and reloads the grid.
   */
  private void finishProcessByHand() {
    EntryGrid entryGrid = this.getControl("treeentryentity");
    int[] selectRows = entryGrid.getSelectRows();
    if (selectRows.length == 0) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","BusinessProcessPlugin_4", "mmc-phm-formplugin", new Object[0]));
      return;
    }
    Object historyId = this.getModel().getEntryRowEntity("treeentryentity", selectRows[0]).getPkValue();
    //手工终止清空定时器
    deleteScdele(historyId);
    OperationResult operationResult = OperationServiceHelper.executeOperate("finish", "phm_process_history", new Object[]{historyId}, OperateOption.create());
    // Overwrites the result message with the success text before display.
    operationResult.setMessage(ResManager.loadKDString("手工终止成功。","BusinessProcessPlugin_5", "mmc-phm-formplugin", new Object[0]));
    this.getView().showOperationResult(operationResult, ResManager.loadKDString("手工终止","BusinessProcessPlugin_6", "mmc-phm-formplugin", new Object[0]));

    refreshHistory();
  }

  /**
   * 手工终止也要删除接口调度任务
   */
  private void deleteScdele(Object historyId) {

    DynamicObject query = QueryServiceHelper.queryOne("phm_process_history", "number", new QFilter[]{new QFilter("id", "=", historyId)});
    if (query != null) {
      String number = query.getString("number");
      if (number == null || number.isEmpty()) {
        return;
      }
      ScheduleUtils.deleteSuheduPlanByprocesshistoryNumber(number);
      ScheduleUtils.deleteEigenvaluePollingScheduleByFlowHistoryNumber(number);
    }


  }

  /**
   * Starts the manual update operation on the selected history and tells the user the result will
   * come later, then reloads the grid.
   */
  private void manualUpdateProcess() {
    Object historyId = getSelectHistroyId();
    if (historyId == null) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","BusinessProcessPlugin_4", "mmc-phm-formplugin", new Object[0]));
      return;
    }
    OperationResult operationResult = OperationServiceHelper.executeOperate("manualupdate", "phm_process_history", new Object[]{historyId}, OperateOption.create());
    operationResult.setMessage(ResManager.loadKDString("手工更新中，请等待更新结果。","BusinessProcessPlugin_7", "mmc-phm-formplugin", new Object[0]));
    this.getView().showOperationResult(operationResult, ResManager.loadKDString("手工更新","BusinessProcessPlugin_8", "mmc-phm-formplugin", new Object[0]));
    refreshHistory();
  }

  /**
   * Returns the primary key of the first selected row of the tree grid, or null when no row is
   * selected; the callers show a tip in that case.
   */
  private Object getSelectHistroyId() {
    EntryGrid entryGrid = this.getControl("treeentryentity");
    int[] selectRows = entryGrid.getSelectRows();
    if (selectRows.length == 0) {
      return null;
    }
    Object historyId = this.getModel().getEntryRowEntity("treeentryentity", selectRows[0]).getPkValue();
    return historyId;
  }

  /**
   * Copies the selected history through the processcopy operation, reloads with the
   * flow-definition filter and expands the grid's current row.
   */
  private void copyProcess() {
    TreeEntryGrid entryGrid = this.getControl("treeentryentity");
    int[] selectRows = entryGrid.getSelectRows();
    if (selectRows.length == 0) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","BusinessProcessPlugin_4", "mmc-phm-formplugin", new Object[0]));
      return;
    }
    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", selectRows[0]);
    long historyId = entryRowEntity.getLong("id");
    OperationResult operationResult = OperationServiceHelper.executeOperate(OP_PROCESSCOPY, "phm_process_history", new Object[]{historyId}, OperateOption.create());
    operationResult.setMessage(ResManager.loadKDString("流程版本拷贝成功。","BusinessProcessPlugin_9", "mmc-phm-formplugin", new Object[0]));
    this.getView().showOperationResult(operationResult, ResManager.loadKDString("流程版本拷贝","BusinessProcessPlugin_10", "mmc-phm-formplugin", new Object[0]));
    refreshHistory(getFilters());
    int rowIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
    entryGrid.expand(rowIndex);
  }

  /**
   * Runs the delete operation on the selected history, shows its result and reloads the grid.
   */
  private void deleteProcess() {
    Object historyId = getSelectHistroyId();
    if (historyId == null) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","BusinessProcessPlugin_4", "mmc-phm-formplugin", new Object[0]));
      return;
    }
    OperationResult operationResult = OperationServiceHelper.executeOperate(OP_PROCESSDELETE, "phm_process_history", new Object[]{historyId}, OperateOption.create());
    operationResult.setMessage(ResManager.loadKDString("删除成功。","BusinessProcessPlugin_11", "mmc-phm-formplugin", new Object[0]));
    this.getView().showOperationResult(operationResult, ResManager.loadKDString("删除","BusinessProcessPlugin_12", "mmc-phm-formplugin", new Object[0]));
    refreshHistory();
  }

  /**
   * 数据更新
   */
  private void updatePorcessData() {
    // Runs the dataupdate operation first; only if it succeeds does the difference list open for
    // the user to pick what to apply.
    Object historyId = getSelectHistroyId();
    if (historyId == null) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","BusinessProcessPlugin_4", "mmc-phm-formplugin", new Object[0]));
      return;
    }
    OperationResult operationResult = OperationServiceHelper.executeOperate("dataupdate", "phm_process_history", new Object[]{historyId}, OperateOption.create());
    if (operationResult.isSuccess()) {
      ListShowParameter showParameter = new ListShowParameter();
      // Multi-select list of the differences recorded for this history, opened modally; its close
      // callback leads to dataTableUpdate.
      showParameter.setMultiSelect(true);
      showParameter.setBillFormId("phm_process_updatediff");
      showParameter.setFormId("bos_listf7");
      OpenStyle openStyle = showParameter.getOpenStyle();
      openStyle.setShowType(ShowType.Modal);
      StyleCss css = new StyleCss();
      css.setWidth("960px");
      css.setHeight("580px");
      openStyle.setInlineStyleCss(css);
      showParameter.setStatus(OperationStatus.EDIT);
      showParameter.getListFilterParameter().setFilter(new QFilter("processhistory", "=", historyId));
      showParameter.setCloseCallBack(new CloseCallBack(this, DATAUPDATE));
      this.getView().showForm(showParameter);
    } else {
      this.getView().showOperationResult(operationResult);
    }
  }

  /**
   * 根据选择的差异记录更新数据表
   */
  private void dataTableUpdate(ClosedCallBackEvent e) {
    // Null return data means the list was closed without confirming a selection.
    ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
    if (returnData == null) {
      return;
    }

    // The grid selection is read again, because the target history is not passed back through the
    // callback.
    Object historyId = getSelectHistroyId();
    if (historyId == null) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","BusinessProcessPlugin_4", "mmc-phm-formplugin", new Object[0]));
      return;
    }
    List<Object> diffIds = returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
    // Turns the picked difference records into update parameters, then drops those already marked
    // latest; if none remain the user is told there is nothing to update.
    List<MainDataUpateParam> upateParams = getMainUpdateParam(diffIds);
    if (CollectionUtils.isEmpty(upateParams)) {
      this.getView().showTipNotification(ResManager.loadKDString("没有要更新的字段。","BusinessProcessPlugin_13", "mmc-phm-formplugin", new Object[0]));
      return;
    } else {
      if (upateParams != null) {
        upateParams = upateParams.stream().filter(item -> !item.getLatest()).collect(Collectors.toList());
      }
      if (CollectionUtils.isEmpty(upateParams)) {
        this.getView().showTipNotification(ResManager.loadKDString("没有要更新的字段。","BusinessProcessPlugin_13", "mmc-phm-formplugin", new Object[0]));
        return;
      }
    }

    // Hands the remaining parameters to the resource table update with false as the last argument
    // and reports only that the update has started.
    ProcessResourceDataTableUpdate.updateResourceTableData((Long) historyId, upateParams, false);
    this.getView().showSuccessNotification(ResManager.loadKDString("数据更新中，请等待更新结果。","BusinessProcessPlugin_14", "mmc-phm-formplugin", new Object[0]));
  }

  /**
   * Loads the chosen difference records and maps each one to an update parameter; returns null
   * when none load.
   */
  private List<MainDataUpateParam> getMainUpdateParam(List<Object> diffIds) {

    QFilter qFilter = new QFilter("id", "in", diffIds);
    DynamicObject[] updateDiffs = BusinessDataServiceHelper.load(
        "phm_process_updatediff", "id,datatable,resourcetype,resource,tablefield,fieldtype,latest", qFilter.toArray()
    );
    if (updateDiffs == null || updateDiffs.length == 0) {
      return null;
    } else {
      List<MainDataUpateParam> params = Lists.newArrayListWithExpectedSize(updateDiffs.length);
      Arrays.stream(updateDiffs).forEach(item -> {
        MainDataUpateParam param = new MainDataUpateParam();
        param.setId(item.getLong("id"));
        // Reads the data table's number and the referenced resource's id rather than the whole
        // objects.
        param.setDataTable(item.getString("datatable.number"));
        param.setResourceType(item.getString("resourcetype"));
        param.setField(item.getString("tablefield"));
        param.setResourceId(item.getLong("resource_id"));
        param.setType(item.getString("fieldtype"));
        // latest holds "1" when the difference is already applied; any other value counts as not
        // latest.
        param.setLatest("1".equals(item.getString("latest")));
        params.add(param);
      });

      return params;
    }
  }
}
