/*
 * Backs the read-mostly form for one running process history: a custom graph designer control and
 * three bill lists showing events, execution resources and tasks. On load, the stored graph JSON,
 * the process header and each node's status, progress and task completion rate are sent to the
 * designer, and the lists are filtered to the history's nodes that still appear in the graph.
 * Clicking a designer node caches its graph id and its phm_process_node entry id in the page
 * cache. The change, fire-event and complete operations all read those keys, so a node has to be
 * selected first. Validators cancel operations before they run, and post-operation handlers and
 * close or confirm callbacks reopen forms or refresh lists and the model. A nonzero parentid marks
 * the history as a copy, which hides some toolbar items and relaxes some checks.
 */
package kd.mmc.phm.formplugin.workbench;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.phm.common.consts.CommonConsts;
import kd.mmc.phm.common.domian.process.ProcessHistoryInfo;
import kd.mmc.phm.common.domian.process.ProcessNodeInfo;
import kd.mmc.phm.common.enums.DealTypeEnum;
import kd.mmc.phm.common.enums.NodeStatusChangeEnum;
import kd.mmc.phm.common.enums.RunningState;
import kd.mmc.phm.common.enums.WorkbenchSubType;
import kd.mmc.phm.common.util.FlowNode;
import kd.mmc.phm.common.util.FlowUtils;
import kd.mmc.phm.common.util.JsonUtil;
import kd.mmc.phm.common.util.ShowFormUtils;
import kd.mmc.phm.common.util.basedata.RoleUtils;
import kd.mmc.phm.common.util.process.ProcessQueryUtil;
import kd.mmc.phm.common.util.process.TaskProgressUtil;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Listens to hyperlink clicks on its own task and resource lists in addition to the usual bill
 * plug-in events.
 */
public class ProcessInstanceEditPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * Prefix for the algo keys of DataSet queries made through ORM in this plug-in.
     */
    private static final String ALGO_KEY = "ProcessInstanceEditPlugin.";
    private static final Log log = LogFactory.getLog(ProcessInstanceEditPlugin.class);

    /**
     * 控件标识：流程设计器
     */
    private static final String DESIGNER = "process";
    /**
     * Operation keys; the same strings double as CloseCallBack and confirm callback ids, which is
     * how the callbacks tell their sources apart.
     */
    private static final String OP_CHANGE = "change";
    private static final String OP_FIREEVENT = "fireevent";
    private static final String OP_COMPLETE = "complete";
    /**
     * Invoked after a successful manual node completion; a successful result reaches
     * afterDoOperation, where an unmatched key falls through to refresh().
     */
    private static final String OP_REFRESH = "refreshall";

    /**
     * Graph node id (the designer's "id") of the selected node, written in clickNode and read by
     * every validator that requires a selection.
     */
    private static final String CACHEKEY_SELECTED_NODEID = "selectedNodeId";
    /**
     * Primary key of the selected phm_process_node row, stored as a string by refreshNodeInfo and
     * parsed back with Long.parseLong wherever an entry id is needed.
     */
    private static final String CACHEKEY_SELECTED_NODEENTRYID = "selectedNodeEntryId";


    /**
     * Keys of the three BillList controls; all three are re-filtered together in refreshBillList.
     */
    private static final String BILLLIST_EVENT = "billlistap_event";
    private static final String BILLLIST_RESOURCE = "billlistap_resource";
    private static final String BILLLIST_TASK = "billlistap_task";

    /**
     * Milliseconds in a day, 86,400,000, used as the divisor that turns a time span into days.
     */
    private static final BigDecimal ONE_DAY = new BigDecimal(String.valueOf(24 * 60 * 60 * 1000));
    private static final BigDecimal ONE_HUNDRED = new BigDecimal("100");

    /**
     * Progress string used when a node has a period but no start or end date to measure.
     */
    private static final String ZERO = "0";
    /**
     * Page cache key for the copy flag. Checks use isNotBlank or isNotEmpty, so any stored value
     * counts as a copy.
     */
    private static final String ISCOPY = "isCopy";

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Sets this context variable on the model while the entity type is built. Node, resource
        // and task data for this form are queried separately rather than read from model entries.
        getModel().putContextVariable("MODEL_INIT_LOADHEADONLY", Boolean.TRUE);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The cast to primitive long needs parentid to hold a value; zero means the history is an
        // original rather than a copy.
        long parentId = (long) this.getModel().getValue("parentid");
        if (parentId != 0) {
            this.getPageCache().put(ISCOPY, "true");
            // Copies lose the event, complete, rerun and finish bar items, and the flag cached
            // above is what commonValidator and changeDataValidator later test.
            this.getView().setVisible(false, new String[]{"barevent", "barcomplete", "barrerun", "barfinish"});
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        CustomControl customControl = this.getControl(DESIGNER);
        // The designer always receives action "init" with isRunning true; the "data" block is
        // attached only when data_tag holds graph JSON, so an empty graph gets an init with no
        // data.
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(5);
        Map<String, Object> dataMap = new HashMap<>();
        params.put("action", "init");
        params.put("isRunning", Boolean.TRUE);
        String data = (String) this.getModel().getValue("data_tag");

        Map<String, Object> astrictPosition = getAstrictPosition();
        List<Map<String, String>> milepostList = new ArrayList<>(8);
        dataMap.put("astrictPosition", astrictPosition);
        dataMap.put("milepostOption", milepostList);
        Map<String, Object> cellMap = new HashMap<>();


        if (StringUtils.isNotBlank(data)) {
            // data_tag is a JSON object whose "graphData" member holds the cell map drawn by the
            // designer.
            Map<String, Object> cellMaps = JsonUtil.fromJsonString(data, Map.class);
            cellMap = (Map<String, Object>) cellMaps.get("graphData");
            dataMap.put("graphData", cellMap);
            // locked makes the designer show the graph without editing; processInfo and nodeState
            // carry the header and per-node runtime badges for the first paint.
            dataMap.put("locked", Boolean.TRUE);
            dataMap.put("processInfo", getProcessHistoryInfo());
            dataMap.put("nodeState", listProcessNodeInfo());
            params.put("data", dataMap);
        }

        customControl.setData(params);


        // Filters the three lists to every node of this history without forcing a refresh;
        // clearNodeData later calls the same method with a forced refresh.
        showAllBillData(false);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the task and resource lists get this listener, so hyperLinkClick only ever sees
        // those two keys and the event list has no link handling.
        BillList taskList = this.getControl(BILLLIST_TASK);
        taskList.addHyperClickListener(this);
        BillList resourceList = this.getControl(BILLLIST_RESOURCE);
        resourceList.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) evt;
        ListSelectedRow selectedRow = event.getCurrentRow();
        event.getCurrentRow().getRowKey();

        // Primary key of the clicked row, which is loaded from the clicked list's own entity on
        // the next lines.
        Object primaryKeyValue = selectedRow.getPrimaryKeyValue();

        BillList billList = (BillList) event.getSource();
        String entityId = billList.getEntityId();
        String key = billList.getKey();
        // The same field list is requested whichever list was clicked; the resource branch reads
        // the resource_* fields and the task branch reads datasource and datasourceid.
        String selectFields = "resource_type, resource_number, resource_datatype, resource_data, resource_role, resource_nodename, entry_node, resource_processhistory,number,resource_modifier,datasource, datasourceid";
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, entityId, selectFields);
        if (BILLLIST_RESOURCE.equals(key)) {
            // Primary key of the referenced resource base data, used as the pk of the form opened
            // for task notices and eigenvalues.
            Object resource_number = dynamicObject.getDynamicObject("resource_number").getPkValue();
            String resourceType = dynamicObject.getString("resource_type");
            // 第一步 增加校验逻辑：只有当前登录用户是负责人或者校验业务类型设置的数据权限时才能点击
            if (!checkDataPermission(dynamicObject)) {
                return;
            }
            // The resource type decides the target form: bill templates open the workbench bill,
            // task notices and eigenvalues open their own forms by pk, and any other type only
            // shows a tip.
            if ("phm_billtemp".equals(resourceType)) {
                Map<String, Object> customParams = buildWorkbenchBillParams(dynamicObject);

                // 不可点击任务完成等按钮
                customParams.put("isLock", Boolean.TRUE);

                FormShowParameter formShowParameter = ShowFormUtils
                        .assembleShowFormParam("phm_workbench_bill", customParams,
                                null, ShowType.MainNewTabPage);
                // The page id is derived from resource, role, history and node entry ids, so the
                // same combination always yields the same page id.
                String uniqueKey = TaskProgressUtil.getUniqueKey(getView(), dynamicObject.getLong("resource_number_id"), dynamicObject.getLong("resource_role_id"), (Long) customParams.get("processHistoryId"), (Long) customParams.get("nodeEntryId"));
                formShowParameter.setPageId(uniqueKey);
                // Marks the opened workbench bill as launched from a process history.
                formShowParameter.setCustomParam("fromForm", "process_history");
                this.getView().showForm(formShowParameter);
            } else if ("phm_tasknotice".equals(resourceType)) {
                openTasknoticePage(resource_number);
            } else if ("phm_eigenvalue".equals(resourceType)) {
                openEigenvaluePage(resource_number);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("暂不支持该类型。", "ProcessInstanceEditPlugin_0", "mmc-phm-formplugin", new Object[0]));
            }
        } else if (BILLLIST_TASK.equals(key)) {
            // For task rows, datasource holds the form id of the source record and datasourceid_id
            // its pk.
            String sign = dynamicObject.getString("datasource");
            if ("phm_billtemp".equals(sign)) {
                BillShowParameter billShowParameter = ShowFormUtils.assembleShowBillParam(dynamicObject.getString("datasource"),
                        dynamicObject.get("datasourceid_id"), null, null, ShowType.MainNewTabPage);
                billShowParameter.setStatus(OperationStatus.VIEW);
                // The main view's page id plus the source record id gives one page id per source
                // record under this main view.
                billShowParameter.setPageId(this.getView().getMainView().getPageId() + dynamicObject.get("datasourceid_id"));
                billShowParameter.getOpenStyle().setTargetKey("tabap");
                this.getView().showForm(billShowParameter);
            } else if ("phm_tasknotice".equals(sign)) {
                // Task notices are opened from the task list as a view-mode template without a pk,
                // unlike the resource branch, which opens a concrete record.
                BaseShowParameter baseShowParameter = new BaseShowParameter();
                baseShowParameter.setFormId("phm_tasknotice");
                baseShowParameter.setStatus(OperationStatus.VIEW);
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                baseShowParameter.getShowParameter().setCustomParam("isTemplate", Boolean.TRUE);
                this.getView().showForm(baseShowParameter);
            } else if ("phm_eigenvalue".equals(sign)) {
                openEigenvaluePage(dynamicObject.get("datasourceid_id"));
            }
        }
    }

    /****
     * 校验数据权限，若当前登录用户属于项目中负责人，可直接跳转，
     * 否则，根据执行数据的业务类型，判断其数据权限进行跳转。
     *
     * @param dynamicObject
     * @return
     */
    private Boolean checkDataPermission(DynamicObject dynamicObject) {
        // The first check list holds the resource modifier's id, and getTaskDyn may add the
        // milepost liable user and the node's liable person to it. The result defaults to true, so
        // a missing task entry or an abnormalstatus other than "0", "1" or "2" lets the user
        // through. Each denial shows a tip before returning false.
        Boolean isNext = true;
        // step 1:当前登录用户是否为节点「负责人」
        long currUserId = RequestContext.get().getCurrUserId();
        List<String> list = new ArrayList<>();
        Object userId = dynamicObject.getDynamicObject("resource_modifier").get("id");
        list.add(String.valueOf(userId));
        Object entry_node = dynamicObject.getDynamicObject("entry_node").getPkValue();
        DynamicObject processNode = BusinessDataServiceHelper.loadSingle(entry_node, "phm_process_node");
        String abnormalstatus = processNode.getString("abnormalstatus");
        String node_status = processNode.getString("node_status");
        // For abnormal status "3" or a completed node, only the resource modifier may open the
        // row. A null modifier id also passes this check.
        if (("3".equals(abnormalstatus)) || ("completed".equals(node_status))) {
            //节点异常状态为3或节点已完成时，只校验是否为资源负责人
            if (userId != null && !userId.toString().equals(String.valueOf(currUserId))) {
                this.getView().showTipNotification(ResManager.loadKDString("当前用户不是该资源的负责人","ProcessInstanceEditPlugin_1",
                        "mmc-phm-formplugin", new Object[0]));
                isNext = false;
            }
        } else {
            //step2:校验数据资源权限
            DynamicObject taskDyn = getTaskDyn(dynamicObject, list);
            if (taskDyn != null) {
                List<String> waringlist = new ArrayList<>();//预警
                List<String> overduecylist = new ArrayList<>();//逾期
                List<String> seriousoverduelist = new ArrayList<>();//严重逾期
                //被预警用户
                MulBasedataDynamicObjectCollection waringuser = (MulBasedataDynamicObjectCollection) taskDyn.getDynamicObjectCollection("waringuser");
                // Each of the three lists starts from the same base ids, so modifier, milepost
                // liable and node liable pass at every level.
                waringlist.addAll(list);
                overduecylist.addAll(list);
                seriousoverduelist.addAll(list);
                for (DynamicObject muDynamicObject : waringuser) {
                    // Reads property index 2 of each multi-base-data row and stringifies it for
                    // comparison with the current user id.
                    waringlist.add(String.valueOf(muDynamicObject.get(2)));
                }
                //被逾期用户
                MulBasedataDynamicObjectCollection overduecyuser = (MulBasedataDynamicObjectCollection) taskDyn.getDynamicObjectCollection("overduecyuser");
                for (DynamicObject muDynamicObject : overduecyuser) {
                    overduecylist.add(String.valueOf(muDynamicObject.get(2)));
                }
                //被严重逾期用户
                MulBasedataDynamicObjectCollection seriousoverdueuser = (MulBasedataDynamicObjectCollection) taskDyn.getDynamicObjectCollection("seriousoverdueuser");
                for (DynamicObject muDynamicObject : seriousoverdueuser) {
                    seriousoverduelist.add(String.valueOf(muDynamicObject.get(2)));
                }
                //预警
                if ("0".equals(abnormalstatus)) {
                    if (!waringlist.contains(String.valueOf(currUserId))) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前用户没有权限查看该资源","ProcessInstanceEditPlugin_2",
                                "mmc-phm-formplugin", new Object[0]));
                        isNext = false;
                    }
                } else if ("1".equals(abnormalstatus)) {//逾期
                    // Merging the warned users into the overdue list lets warned users still see
                    // the resource once it becomes overdue.
                    overduecylist.addAll(waringlist);
                    if (!overduecylist.contains(String.valueOf(currUserId))) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前用户没有权限查看该资源","ProcessInstanceEditPlugin_2",
                                "mmc-phm-formplugin", new Object[0]));
                        isNext = false;
                    }
                } else if ("2".equals(abnormalstatus)) {
                    overduecylist.addAll(waringlist);
                    // overduecylist already contains the warned users here, so merging it gives
                    // the serious-overdue check all three groups.
                    seriousoverduelist.addAll(overduecylist);
                    if (!seriousoverduelist.contains(String.valueOf(currUserId))) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前用户没有权限查看该资源","ProcessInstanceEditPlugin_2",
                                "mmc-phm-formplugin", new Object[0]));
                        isNext = false;
                    }
                }
            }
        }

        return isNext;
    }

    private DynamicObject getTaskDyn(DynamicObject dynamicObject, List<String> list) {
        // Locates the task entry for a resource by loading its process history and matching the
        // node by graph nodeid and then the task by deliverable number. It also appends the
        // milepost liable user id and the matched node's liable person id to the caller's list. It
        // returns the first matching task, or null if no node or task matches.
        Object resource_processhistory = dynamicObject.getDynamicObject("resource_processhistory").getPkValue();
        String number = dynamicObject.getString("number");
        DynamicObject processhistory = BusinessDataServiceHelper.loadSingle(resource_processhistory, "phm_process_history");
        //负责人
        list.add(processhistory.getDynamicObject("milepost").getString("userliable.id"));
        String nodeid = dynamicObject.getDynamicObject("entry_node").getString("nodeid");
        DynamicObjectCollection entryentity = processhistory.getDynamicObjectCollection("entryentity");
        for (DynamicObject node : entryentity) {
            if (node.getString("nodeid").equals(nodeid)) {
                // Appended for every node entry whose nodeid matches, before the task scan of that
                // node.
                list.add(node.getDynamicObject("personliables").getString("id"));//【流程节点负责人】id
                DynamicObjectCollection subentryentity_task = node.getDynamicObjectCollection("subentryentity_task");
                for (DynamicObject task : subentryentity_task) {
                    // Task entries are tied to resources only by deliverablesnumber equalling the
                    // resource's number.
                    if (task.getString("deliverablesnumber").equals(number)) {
                        return task;
                    }
                }
            }
        }
        return null;
    }

    private void openTasknoticePage(Object id) {
        // Opens the task notice record with the given pk in a new main tab with a localized
        // caption.
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId("phm_tasknotice");
        formShowParameter.setCaption(ResManager.loadKDString("任务通知单", "ProcessInstanceEditPlugin_3", "mmc-phm-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setPkId(id);
        this.getView().showForm(formShowParameter);
    }

    private void openEigenvaluePage(Object id) {
        // Opens the eigenvalue record with the given pk in a new main tab; no caption is set here,
        // unlike the task notice opener.
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId("phm_eigenvalue");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setPkId(id);
        this.getView().showForm(formShowParameter);
    }


    @Override
    public void customEvent(CustomEventArgs e) {
        // Events come from the designer control: "clear" empties it, "clickProcessNode" carries
        // the clicked node as JSON, and "clearSelected" deselects and widens the lists back to all
        // nodes.
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        if ("clear".equals(eventName)) {
            CustomControl customControl = this.getControl(DESIGNER);
            customControl.setData(null);
        } else if ("clickProcessNode".equals(eventName)) {
            clickNode(eventArgs);
        } else if ("clearSelected".equals(eventName)) {
            clearNodeData();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Routes by operate key. Change and fireevent have their own validators, while complete
        // only needs a selected node here because its real work waits for the confirm box.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (OP_CHANGE.equals(operateKey)) {
            changeDataValidator(args);
        } else if (OP_FIREEVENT.equals(operateKey)) {
            fireEventValidator(args);
        } else if (OP_COMPLETE.equals(operateKey)) {
            String selectedNodeId = this.getPageCache().get(CACHEKEY_SELECTED_NODEID);
            if (selectedNodeId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的节点。","ProcessInstanceEditPlugin_4","mmc-phm-formplugin",new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A missing or failed result skips all follow-up, including the refresh at the end.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        if (OP_CHANGE.equals(operateKey)) {
            // Opens the data fill form and returns, so the model is not reloaded; the resource
            // list is refreshed later by closedCallBack.
            showDataTemplateFillForm();
            return;
        }
        if (OP_FIREEVENT.equals(operateKey)) {
            // After the event form is opened, control falls through to refresh(), reloading the
            // model behind the modal.
            showEventForm();
        } else if (OP_COMPLETE.equals(operateKey)) {
            // 手工完成节点前弹出确认
            this.getView().showConfirm(ResManager.loadKDString("节点手工完成将无法恢复，确定要完成该节点吗？", "ProcessInstanceEditPlugin_5", "mmc-phm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(OP_COMPLETE, this));
            // Nothing is completed yet; finishNodeCallBack runs only after the user answers Yes,
            // and returning here skips the refresh.
            return;
        }

        // Any other successful operation, including refreshall, reloads the bill and redraws node
        // states.
        refresh();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the data-change check on close, so the values that refreshNodeInfo and
        // clearNodeData write into the node panel do not prompt about unsaved changes.
        e.setCheckDataChange(false);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // Only a Yes answer to the manual-complete confirm does anything; Cancel or any other
        // callback id is ignored.
        if (result == MessageBoxResult.Yes && OP_COMPLETE.equals(callBackId)) {
            finishNodeCallBack();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // actionId is the id given to the CloseCallBack in showDataTemplateFillForm or
        // showEventForm.
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (OP_CHANGE.equals(actionId)) {
            BillList billList = this.getControl(BILLLIST_RESOURCE);
            // After data filling only the resource list can have changed, so only it is refreshed.
            billList.refresh();
        } else if (OP_FIREEVENT.equals(actionId)) {
            // 若返回数据为空，则认为没有任何变更数据（不操作或不保存）。
            if (returnData != null) {
                // STOP redraws just the selected node, RETURN_BEFROE reloads the whole bill and
                // all node states, and NO_CHANGE only refreshes the event list; any other returned
                // value does nothing.
                if (NodeStatusChangeEnum.STOP.getValue().equals(returnData)) {
                    refreshNodeInfo(this.getPageCache().get(CACHEKEY_SELECTED_NODEID));
                } else if (NodeStatusChangeEnum.RETURN_BEFROE.getValue().equals(returnData)) {
                    refresh();
                } else if (NodeStatusChangeEnum.NO_CHANGE.getValue().equals(returnData)) {
                    BillList eventList = this.getControl(BILLLIST_EVENT);
                    eventList.refresh();
                }
            }
        }
    }

    private void showEventForm() {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("phm_process_event");
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customParams = billShowParameter.getCustomParams();
        // Starts from a copy of this form's custom params, then adds the selected node's entry id,
        // its current status and this history's pk for the event form.
        customParams.putAll(this.getView().getFormShowParameter().getCustomParams());

        // Relies on the entry id that refreshNodeInfo cached when the node was clicked; this is
        // stored as a string.
        customParams.put("event_startnodeid", this.getPageCache().get(CACHEKEY_SELECTED_NODEENTRYID));
        // 事件: '发起节点状态'需要带入该选中节点的当前节点状态
        QFilter qFilter = new QFilter("historyid", "=",
                this.getModel().getDataEntity().getPkValue());
        qFilter.and(new QFilter("id", "=",
                Long.parseLong(this.getPageCache().get(CACHEKEY_SELECTED_NODEENTRYID))));
        DynamicObject startNodeEntry = QueryServiceHelper.queryOne("phm_process_node",
                "node_status", qFilter.toArray());
        customParams.put("nodestatus", startNodeEntry.getString("node_status"));

        customParams.put("event_processid", this.getModel().getDataEntity().getPkValue());

        // Closing the modal reports back under OP_FIREEVENT, and closedCallBack interprets its
        // return value as a NodeStatusChangeEnum value.
        CloseCallBack closeCallBack = new CloseCallBack(this, OP_FIREEVENT);
        billShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(billShowParameter);

    }

    private boolean launchEventValidate() {
        // 第一步验证是不是流程负责人
        long userId = Long.parseLong(RequestContext.get().getUserId());
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "=", this.getModel().getValue("flowdefine_id")),
                new QFilter("flowleader.fbasedataid", "=", userId),
        };
        if (QueryServiceHelper.exists("phm_flow_define", filters)) {
            return true;
        }
        List<Long> currentUserRoles = RoleUtils.listRoleByUser(userId);
        // The nested subqueries go from flow node rows with the selected graph node id, to their
        // flow resource rows, to the role ids of those resources.
        String selectNodeRole = "select fbasedataid from t_phm_resourecrole where fdetailid in (select fdetailid from t_phm_flowresource where fentryid in (select fentryid from t_phm_flownode where fnodeid = ?))";
        // try-with-resources closes the DataSet even on the early return inside the loop.
        try (DataSet set = DB.queryDataSet("phm_selectNodeRole", CommonConsts.ROUTE_PHM,
                selectNodeRole, new Object[]{this.getPageCache().get(CACHEKEY_SELECTED_NODEID)})) {
            for (Row row : set) {
                if (currentUserRoles.contains(row.getLong(0))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void fireEventValidator(BeforeDoOperationEventArgs args) {
        // Checks run in a fixed order and stop at the first failure: a node must be selected, the
        // node state must not be prepare, then not auto, and then the user must pass
        // launchEventValidate.
        String selectedNodeId = this.getPageCache().get(CACHEKEY_SELECTED_NODEID);
        if (selectedNodeId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的节点。","ProcessInstanceEditPlugin_4","mmc-phm-formplugin",new Object[0]));
            args.setCancel(true);
            return;
        }

        // nodestate is the panel field written by refreshNodeInfo for the selected node, not a
        // fresh database read.
        String nodeStatus = (String) this.getModel().getValue("nodestate");

        if (RunningState.PREPARE.getValue().equals(nodeStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("\"节点状态\"为\"未开始\"时，节点不允许发起事件。","ProcessInstanceEditPlugin_6","mmc-phm-formplugin",new Object[0]));
            args.setCancel(true);
            return;
        }

        if (RunningState.AUTO.getValue().equals(nodeStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("\"节点状态\"为\"自动更新\"时，节点不允许发起事件。","ProcessInstanceEditPlugin_7","mmc-phm-formplugin",new Object[0]));
            args.setCancel(true);
            return;
        }

        // 发起事件逻辑：
        // 优先验证是否为流程负责人以及是那个节点的负责角色
        // 第一：验证流程负责人
        // 第二：再判断当前发起人是否属于选中节点的负责角色成员
        // 第三：若上述人员都不是，则不允许发起事件
        if (!launchEventValidate()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前用户不是流程负责人且不属于当前节点，不能对当前节点发起事件。","ProcessInstanceEditPlugin_8","mmc-phm-formplugin",new Object[0]));
            args.setCancel(true);
        }
    }

    private void changeDataValidator(BeforeDoOperationEventArgs args) {
        // The change operation acts on the row selected in the resource list, so nothing runs
        // without a selection.
        BillList resourceList = this.getControl(BILLLIST_RESOURCE);
        ListSelectedRow selectedRow = resourceList.getCurrentSelectedRowInfo();
        if (selectedRow == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择\"执行数据\"中要执行的数据。","ProcessInstanceEditPlugin_9","mmc-phm-formplugin",new Object[0]));
            args.setCancel(true);
            return;
        }
        // 第一步，通用验证
        if (!commonValidator(args)) {
            return;
        }
        // 流程负责人拥有流程内所有节点的更新数据的权限
        // 验证是否为流程负责人
        long userId = Long.parseLong(RequestContext.get().getUserId());
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "=", this.getModel().getValue("flowdefine_id")),
                new QFilter("flowleader.fbasedataid", "=", userId),
        };
        // Flow leaders may edit data on every node, so this result is used both for copies and for
        // skipping the org and role checks further down.
        boolean isProcessLead = QueryServiceHelper.exists("phm_flow_define", filters);

        String isCopy = this.getPageCache().get(ISCOPY);

        // For a copied history only flow leaders may edit, and the event, deal-type, org and role
        // steps are all skipped.
        if (StringUtils.isNotBlank(isCopy)) {
            if (!isProcessLead) {
                this.getView().showTipNotification(ResManager.loadKDString("当前用户非流程负责人无该资源编辑权限","ProcessInstanceEditPlugin_10",
                        "mmc-phm-formplugin", new Object[0]));
                args.setCancel(true);
            }
            return;
        }

        // 第二步，当前节点存在返回前节点的节点状态变更事件(未处理或者处理中)时，则不能维护
        String selectedNodeEntryId = this.getPageCache().get(CACHEKEY_SELECTED_NODEENTRYID);
        // Blocks editing while the selected node has an event that returns it to a previous node
        // and whose status is still unprocessed or processing.
        filters = new QFilter[]{
                new QFilter("entry_node", "=", Long.parseLong(selectedNodeEntryId)),
                new QFilter("statuschange", "=", NodeStatusChangeEnum.RETURN_BEFROE.getValue()),
                new QFilter("status", "in",
                        new String[]{WorkbenchSubType.EVENT_UNPROCESSED.getValue(), WorkbenchSubType.EVENT_PROCESSING.getValue()}),};
        if (QueryServiceHelper.exists("phm_process_event", filters)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前节点存在\"发起节点状态\"变更为\"返回前节点\"、\"事件状态\"为\"未处理\"或\"处理中\"的事件，请在事件列表处理事件。","ProcessInstanceEditPlugin_11",
                    "mmc-phm-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // 第三步，处理方式为手工时，数据允许变更
        Object processResourceId = selectedRow.getPrimaryKeyValue();
        String selectFields = "resource_role, resource_dealtype, resource_modifier, resource_org";
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(processResourceId, "phm_process_resources",
                selectFields);
        String dealtype = dynamicObject.getString("resource_dealtype");
        // Only resources whose deal type equals the MANUAL enum's name may be changed, and this
        // applies to leaders too.
        if (!DealTypeEnum.MANUAL.getName().equals(dealtype)) {
            this.getView().showTipNotification(ResManager.loadKDString("\"处理方式\"为\"手工\"时，数据才允许变更。","ProcessInstanceEditPlugin_12",
                    "mmc-phm-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        if (isProcessLead) {
            return;
        }
        // 第四步，验证当前登录组织是否是任务的填报部门以及当前用户是否属于任务填报角色的成员。
        long orgId = dynamicObject.getLong("resource_org_id");
        long roleId = dynamicObject.getLong("resource_role_id");
        // The org check cancels without returning, so a user failing both org and role checks can
        // see two tips.
        if (RequestContext.get().getOrgId() != orgId) {
            this.getView().showTipNotification(ResManager.loadKDString("当前登录组织非该资源填报部门。","ProcessInstanceEditPlugin_13",
                    "mmc-phm-formplugin", new Object[0]));
            args.setCancel(true);
        }
        // A resource with no role, where role id is zero, cannot be edited by non-leaders;
        // otherwise the user must hold that role.
        if (0L == roleId) {
            this.getView().showTipNotification(ResManager.loadKDString("流程负责人填报数据资源角色无编辑权限。","ProcessInstanceEditPlugin_14",
                    "mmc-phm-formplugin", new Object[0]));
            args.setCancel(true);
        } else if (0L != roleId && !RoleUtils.checkRole(userId, roleId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前用户非流程负责人或所属角色无该资源编辑权限。","ProcessInstanceEditPlugin_15",
                    "mmc-phm-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    private boolean commonValidator(BeforeDoOperationEventArgs args) {
        // 第一步 选中对应的节点
        String selectedNodeId = this.getPageCache().get(CACHEKEY_SELECTED_NODEID);
        String isCopy = this.getPageCache().get(ISCOPY);
        if (selectedNodeId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的节点。","ProcessInstanceEditPlugin_4","mmc-phm-formplugin",new Object[0]));
            args.setCancel(true);
            return false;
        }
        // 第二步，节点状态非自动更新并且不为已完成
        String status = (String) this.getModel().getValue("nodestate");
        if (RunningState.AUTO.getValue().equals(status)) {
            this.getView().showTipNotification(ResManager.loadKDString("操作失败，节点自动更新中。","ProcessInstanceEditPlugin_16",
                    "mmc-phm-formplugin", new Object[0]));
            args.setCancel(true);
            return false;
        }
        // 复制的流程图不校验暂停完成等状态
        if (StringUtils.isNotEmpty(isCopy)) {
            return true;
        }
        if (RunningState.COMPLETED.getValue().equals(status)) {
            this.getView().showTipNotification(ResManager.loadKDString("操作失败，节点已为已完成状态。","ProcessInstanceEditPlugin_17",
                    "mmc-phm-formplugin", new Object[0]));
            args.setCancel(true);
            return false;
        }
        // 第三步，流程非暂停状态
        String billStatus = (String) this.getModel().getValue("status");
        if (RunningState.SUSPEND.getValue().equals(billStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("操作失败，流程已为暂停状态。","ProcessInstanceEditPlugin_18",
                    "mmc-phm-formplugin", new Object[0]));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    private void showDataTemplateFillForm() {
        // 获取资源数据
        BillList resourceList = this.getControl(BILLLIST_RESOURCE);
        ListSelectedRow selectedRow = resourceList.getCurrentSelectedRowInfo();
        Object processResourceId = selectedRow.getPrimaryKeyValue();

        String selectFields = "resource_type, resource_number, resource_datatype, resource_data, resource_role, resource_nodename, entry_node, resource_processhistory";
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(processResourceId, "phm_process_resources",
                selectFields);

        Map<String, Object> customParams = buildWorkbenchBillParams(dynamicObject);

        // Unlike the hyperlink path, the workbench bill opens editable, and processResourceId
        // identifies the resource row being changed.
        customParams.put("isLock", Boolean.FALSE);

        customParams.put("processResourceId", dynamicObject.getPkValue());

        DynamicObject process = (DynamicObject) getModel().getValue("flowdefine");
        // Passes the flow definition's global rule flag, version rule id and the copy flag, which
        // may be null for an original history.
        customParams.put("globalrule", process.getBoolean("globalrule"));
        customParams.put("versionRule", process.get("versionrule_id"));
        customParams.put("isCopy", this.getPageCache().get(ISCOPY));

        // The OP_CHANGE close callback makes closedCallBack refresh the resource list when the
        // bill closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, OP_CHANGE);
        FormShowParameter formShowParameter = ShowFormUtils
                .assembleShowFormParam("phm_workbench_bill", customParams, closeCallBack,
                        ShowType.MainNewTabPage);
        long roleId = dynamicObject.getLong("resource_role_id");
        String uniqueKey = TaskProgressUtil.getUniqueKey(getView(), dynamicObject.getLong("resource_number_id"), roleId, (Long) customParams.get("processHistoryId"), (Long) customParams.get("nodeEntryId"));
        formShowParameter.setPageId(uniqueKey);
        formShowParameter.setCustomParam("fromForm", "process_history");
        this.getView().showForm(formShowParameter);
    }

    private void finishNodeCallBack() {
        // Runs the "complete" operation on the selected phm_process_node row, passing the flow
        // definition id as the processId variable. The success text is set on the result before it
        // is shown. Only a successful result triggers refreshall, whose own success path reloads
        // the view through refresh().
        final String nodeEntryId = this.getPageCache().get(CACHEKEY_SELECTED_NODEENTRYID);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("processId", String.valueOf(this.getModel().getValue("flowdefine_id")));
        OperationResult operationResult = OperationServiceHelper.executeOperate("complete",
                "phm_process_node", new Object[]{Long.parseLong(nodeEntryId)}, operateOption);
        operationResult.setMessage(ResManager.loadKDString("节点手工完成成功。", "ProcessInstanceEditPlugin_19",
                "mmc-phm-formplugin", new Object[0]));
        this.getView().showOperationResult(operationResult,
                ResManager.loadKDString("节点手工完成", "ProcessInstanceEditPlugin_20",
                        "mmc-phm-formplugin", new Object[0]));
        if (operationResult.isSuccess()) {
            this.getView().invokeOperation(OP_REFRESH);
        }
    }

    private void clickNode(String nodeJson) {
        // The event payload is a JSON object whose "id" is the graph node id; the id is cached
        // before the panel and lists are refreshed.
        Map<String, String> nodeInfo = SerializationUtils.fromJsonString(nodeJson, Map.class);
        String selectedNodeId = nodeInfo.get("id");
        this.getPageCache().put(CACHEKEY_SELECTED_NODEID, selectedNodeId);
        refreshNodeInfo(selectedNodeId);
    }

    private void refreshNodeInfo(String selectedNodeId) {
        // A blank id, as after clearSelected, leaves the panel and lists untouched.
        if (StringUtils.isBlank(selectedNodeId)) {
            return;
        }
        Object historyId = this.getModel().getDataEntity().getPkValue();
        // The task completion rate is computed before the node query, so it is worked out even if
        // no node row is found.
        BigDecimal taskScale = getTaskScale(historyId, selectedNodeId);

        String selectFields = "id, node_name, node_status, node_createtime, node_finishtime, node_period, node_iscontrol, suspendduration,planbegintime,planendtime,personliables,liableorgs,abnormalstatus";
        QFilter[] filters = new QFilter[]{new QFilter("historyid", "=", historyId),
                new QFilter("nodeid", "=", selectedNodeId)};
        // Reads at most one node row matching history and graph node id; with no row the method
        // returns and the previously cached entry id stays.
        try (DataSet dataSet = ORM.create().queryDataSet(ALGO_KEY + "getNodeInfo",
                "phm_process_node", selectFields, filters, null, 1)) {
            if (!dataSet.hasNext()) {
                return;
            }
            Row row = dataSet.next();
            // Column 0 is id, so this caches the node's entry pk that showEventForm,
            // changeDataValidator and finishNodeCallBack later parse.
            this.getPageCache().put(CACHEKEY_SELECTED_NODEENTRYID, row.getString(0));
            String nodeName = row.getString("node_name");
            this.getModel().setValue("nodename", nodeName);
            String nodeStatus = row.getString("node_status");
            this.getModel().setValue("nodestate", nodeStatus);
            this.getModel().setValue("nodecontrol", row.getBoolean("node_iscontrol"));

            BigDecimal period = row.getBigDecimal("node_period");
            this.getModel().setValue("nodeperiod", period);

            this.getModel().setValue("planbegintimes", row.get("planbegintime"));
            this.getModel().setValue("planendtimes", row.get("planendtime"));
            this.getModel().setValue("personliable", row.get("personliables"));
            this.getModel().setValue("liableorg", row.get("liableorgs"));
            this.getModel().setValue("actaulbegintime", row.get("node_createtime"));
            this.getModel().setValue("actaulendtime", row.get("node_finishtime"));
            String abnormalstatus = row.getString("abnormalstatus");
            this.getModel().setValue("node_state", abnormalstatus);


            Date startDate = row.getDate("node_createtime");
            String processStatus = (String) this.getModel().getValue("status");
            // The end point is the finish time when the node is completed or the process is
            // suspended, and the current time otherwise. With a missing start or end date the
            // runtime stays null.
            boolean useFinishTime = RunningState.COMPLETED.getValue().equals(nodeStatus)
                    || RunningState.SUSPEND.getValue().equals(processStatus);
            Date endDate = useFinishTime ? row.getDate("node_finishtime") : new Date();
            BigDecimal runtime = startDate == null || endDate == null ? null
                    : calcRuntime(startDate, endDate);
            if (runtime != null) {
                BigDecimal suspendDuration = row.getBigDecimal("suspendduration");
                // Suspended days are subtracted, so a node open 5 days with 1.5 suspended shows
                // 3.5 days of runtime.
                runtime = runtime.subtract(suspendDuration);
            }

            this.getModel().setValue("noderuntime", runtime);
            String progressStr;
            // A prepare node or a zero period has no meaningful progress: runtime is shown as 0,
            // the ratio is cleared and "-1" is sent to the designer.
            if (RunningState.PREPARE.getValue().equals(nodeStatus)
                    || period.compareTo(BigDecimal.ZERO) == 0) {
                this.getModel().setValue("noderuntime", 0);
                progressStr = "-1";
            } else if (runtime != null) {
                // Progress is runtime over period rounded half-up to 2 decimals, times 100. For
                // example, 3.5 days over 10 gives 0.35, then 35.00, which becomes "35" and is
                // shown as "35%".
                BigDecimal progress = runtime.divide(period, 2, BigDecimal.ROUND_HALF_UP)
                        .multiply(ONE_HUNDRED);
                progressStr = progress.stripTrailingZeros().toPlainString();
            } else {
                progressStr = ZERO;
            }

            if ("-1".equals(progressStr)) {
                this.getModel().setValue("noderatio", null);
            } else {
                this.getModel().setValue("noderatio", progressStr + "%");
            }

            // An abnormal status of 0, 1 or 2 replaces the running status sent to the designer
            // with the warning, overdue or serious-overdue badge.
            if ("0".equals(abnormalstatus)) {
                nodeStatus = "earlyWarning";
            } else if ("1".equals(abnormalstatus)) {
                nodeStatus = "overdue";
            } else if ("2".equals(abnormalstatus)) {
                nodeStatus = "seriousOverdue";
            }
            updateAllStatus(selectedNodeId, nodeName, nodeStatus, progressStr, taskScale);

            // Narrows all three lists to this one node entry and forces them to reload.
            this.refreshBillList(Lists.newArrayList(row.get(0)), true);
        }
    }

    private BigDecimal getTaskScale(Object historyId, String selectedNodeId) {
        // A task counts as complete when task_status is "2" or its taskprogress has the form "a/b"
        // with equal parts, such as "3/3". The rate is complete over total, rounded half-up to 2
        // decimals, times 100. For example, 2 of 3 gives 0.67 and then "67.00", since the result
        // is not stripped.
        QFilter qFilter = new QFilter("task_processhistory", "=",
                historyId);
        QFilter qFilter_node = new QFilter("entry_node.nodeid", "=",
                selectedNodeId);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("phm_process_task", "id,task_status,taskprogress", new QFilter[]{qFilter, qFilter_node});
        int total = dynamicObjectCollection.size();
        int complete = 0;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            Boolean isCom = false;
            String task_status = dynamicObject.getString("task_status");
            String taskprogress = dynamicObject.getString("taskprogress");
            if (taskprogress.contains("/")) {
                String[] split = taskprogress.split("/");
                if (split[0].equals(split[1])) {
                    isCom = true;
                }
            }
            if ("2".equals(task_status) || isCom) {
                ++complete;
            }
        }
        //保留两位小数
        BigDecimal scale = BigDecimal.ZERO;
        // With no completed task, including a node with no tasks, zero is returned without
        // dividing.
        if (complete != 0) {
            scale = BigDecimal.valueOf(complete).divide(BigDecimal.valueOf(total), 2, BigDecimal.ROUND_HALF_UP).multiply(ONE_HUNDRED);
        }
        return scale;
    }

    private void clearNodeData() {
        // Clears every field inside the node panel, drops both selection cache keys and shows all
        // nodes' data with a forced refresh.
        Container nodePanel = this.getControl("panel_node");
        for (Control item : nodePanel.getItems()) {
            this.getModel().setValue(item.getKey(), null);
        }
        this.getPageCache().remove(CACHEKEY_SELECTED_NODEID);
        this.getPageCache().remove(CACHEKEY_SELECTED_NODEENTRYID);
        showAllBillData(true);
    }

    private void updateAllStatus(String id, String name, String status, String progressStr, BigDecimal taskScale) {
        // Sends a single node's badge to the designer along with fresh header info. The completion
        // text is left empty only when the status passed in is the literal "prepare".
        ProcessNodeInfo processNodeInfo = new ProcessNodeInfo();
        processNodeInfo.setId(id);
        processNodeInfo.setName(name);
        processNodeInfo.setStatus(status);
        processNodeInfo.setProgress(progressStr);
        String taskCom = "";
        if (!"prepare".equals(status)) {
            taskCom = ResManager.loadKDString("任务完成率:", "ProcessInstanceEditPlugin_21",
                    "mmc-phm-formplugin", new Object[0]) + taskScale.toString() + "%";
        }
        processNodeInfo.setTaskCompleteScale(taskCom);
        updateAllStatus(getProcessHistoryInfo(), Lists.newArrayList(processNodeInfo));
    }

    private void updateAllStatus(ProcessHistoryInfo processHistoryInfo,
                                 List<ProcessNodeInfo> processNodeInfoList) {
        CustomControl customControl = this.getControl(DESIGNER);
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(3);
        params.put("action", "runningProcessUpdate");
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("processInfo", processHistoryInfo);
        dataMap.put("nodeState", processNodeInfoList);
        params.put("data", dataMap);
        customControl.setData(params);
    }

    private ProcessHistoryInfo getProcessHistoryInfo() {
        // Flow number and name come from the linked definition when present, the version is this
        // history's own number, and the start time is this record's createtime formatted to
        // seconds.
        ProcessHistoryInfo processHistoryInfo = new ProcessHistoryInfo();

        DynamicObject process = (DynamicObject) this.getModel().getValue("flowdefine");
        if (process != null) {
            processHistoryInfo.setNumber(process.getString("number"));
            processHistoryInfo.setName(process.getString("name"));
        }

        processHistoryInfo.setVersion((String) this.getModel().getValue("number"));
        processHistoryInfo.setStartTime(DateFormatUtils.format(
                (Date) this.getModel().getValue("createtime"), "yyyy-MM-dd HH:mm:ss"));
        processHistoryInfo.setStatus((String) this.getModel().getValue("status"));
        return processHistoryInfo;
    }

    private List<ProcessNodeInfo> listProcessNodeInfo() {
        // Builds a badge for every node of this history, running one task query per node through
        // getTaskScale. Here the completion text is keyed on the raw node_status, before the
        // abnormal override.
        Object historyId = this.getModel().getDataEntity().getPkValue();
        String selectFields = "nodeid, node_name, node_status, node_createtime, node_finishtime, node_period, suspendduration,abnormalstatus";
        QFilter[] filters = new QFilter[]{new QFilter("historyid",
                "=", historyId)};
        List<ProcessNodeInfo> processNodeInfoList = new ArrayList<>();
        try (DataSet dataSet = ORM.create().queryDataSet(ALGO_KEY + "getNodeInfo",
                "phm_process_node", selectFields, filters)) {
            for (Row row : dataSet) {
                ProcessNodeInfo processNodeInfo = new ProcessNodeInfo();
                processNodeInfo.setId(row.getString("nodeid"));
                processNodeInfo.setName(row.getString("node_name"));
                String nodeStatus = row.getString("node_status");
                String abnormalstatus = row.getString("abnormalstatus");
                BigDecimal taskScale = getTaskScale(historyId, row.getString("nodeid"));
                String taskCom = "";
                if (!"prepare".equals(nodeStatus)) {
                    taskCom = ResManager.loadKDString("任务完成率:", "ProcessInstanceEditPlugin_21",
                            "mmc-phm-formplugin", new Object[0]) + taskScale.toString() + "%";
                }
                processNodeInfo.setTaskCompleteScale(taskCom);
                if ("0".equals(abnormalstatus)) {
                    processNodeInfo.setStatus("earlyWarning");
                } else if ("1".equals(abnormalstatus)) {
                    processNodeInfo.setStatus("overdue");
                } else if ("2".equals(abnormalstatus)) {
                    processNodeInfo.setStatus("seriousOverdue");
                } else {
                    processNodeInfo.setStatus(nodeStatus);
                }

                Date startDate = row.getDate("node_createtime");
                String processStatus = (String) this.getModel().getValue("status");
                boolean useFinishTime = RunningState.COMPLETED.getValue().equals(nodeStatus)
                        || RunningState.SUSPEND.getValue().equals(processStatus);
                Date endDate = useFinishTime ? row.getDate("node_finishtime") : new Date();
                BigDecimal period = row.getBigDecimal("node_period");
                // Same progress rules as refreshNodeInfo: "-1" for prepare or zero period, a
                // computed percentage when both dates exist, and "0" otherwise.
                if (RunningState.PREPARE.getValue().equals(nodeStatus)
                        || period.compareTo(BigDecimal.ZERO) == 0) {
                    processNodeInfo.setProgress("-1");
                } else if (startDate != null && endDate != null) {
                    BigDecimal runtime = calcRuntime(startDate, endDate);
                    BigDecimal suspendDuration = row.getBigDecimal("suspendduration");
                    runtime = runtime.subtract(suspendDuration);
                    BigDecimal progress = runtime.divide(period, 2, BigDecimal.ROUND_HALF_UP)
                            .multiply(ONE_HUNDRED);
                    processNodeInfo.setProgress(progress.stripTrailingZeros().toPlainString());
                } else {
                    processNodeInfo.setProgress("0");
                }
                processNodeInfoList.add(processNodeInfo);
            }
        }
        return processNodeInfoList;
    }

    private BigDecimal calcRuntime(Date startDate, Date endDate) {
        // Converts the millisecond span to days with 4 decimals, rounding down. For example, 08:00
        // to 20:00 the next day is 129,600,000 ms, which gives 1.5000.
        return new BigDecimal(String.valueOf(endDate.getTime()))
                .subtract(new BigDecimal(String.valueOf(startDate.getTime())))
                .divide(ONE_DAY, 4, BigDecimal.ROUND_DOWN);
    }

    /**
     * 构建打开工作台单据所需的自定义参数
     *
     * @param dynamicObject 流程执行资源数据
     * @return customParams 自定义参数
     */
    private Map<String, Object> buildWorkbenchBillParams(DynamicObject dynamicObject) {
        // isHistory and processHistoryId tell the workbench bill it is opened from this history;
        // role is wrapped in a one-element list.
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("isHistory", Boolean.TRUE);
        customParams.put("processHistoryId", this.getModel().getDataEntity().getPkValue());
        customParams.put("resource", dynamicObject.get("resource_number_id"));
        customParams.put("versionNumber", dynamicObject.getString("resource_data.number"));
        customParams.put("role", Lists.newArrayList(dynamicObject.get("resource_role_id")));
        customParams.put("resourceDataId", dynamicObject.get("resource_data_id"));
        long nodeEntryId = dynamicObject.getLong("entry_node_id");
        customParams.put("nodeEntryId", nodeEntryId);
        customParams.put("process", this.getModel().getValue("flowdefine_id"));
        // nodeOrgStatus reflects the node's first event: if that event returns the node to a
        // previous node, the bill is told the node was completed, and otherwise it gets the status
        // recorded on the event. With no event the key is absent.
        DynamicObject firstEvent = ProcessQueryUtil.queryNodeFirstEvent(nodeEntryId);
        if (firstEvent != null) {
            if (NodeStatusChangeEnum.RETURN_BEFROE.getValue()
                    .equals(firstEvent.getString("statuschange"))) {
                customParams.put("nodeOrgStatus", RunningState.COMPLETED.getValue());
            } else {
                customParams.put("nodeOrgStatus", firstEvent.getString("nodestatus"));
            }
        }
        return customParams;
    }

    private Map<String, Object> getAstrictPosition() {
        // Fixed drawing area for the designer, spanning x 20 to 1020 and y 300 to 750.
        Map<String, Object> astrictPosition = new HashMap<>();
        astrictPosition.put("startX", 20);
        astrictPosition.put("startY", 300);
        astrictPosition.put("endX", 1020);
        astrictPosition.put("endY", 750);
        return astrictPosition;
    }

    private void refreshBillList(List<Object> entryIds, boolean fouceRefresh) {
        // Filters the event and task lists to the given node entries and the resource list to the
        // resources the user may see. Isolated nodes, where any role of a resource row is held by
        // the user, expose their descendants' resources if those descendants are among the
        // entries. Each entry's own resources are shown when the login org matches the resource
        // org, or, when there is no org, when the user holds a matching definition role. When the
        // flow definition exists, all of this is replaced by every resource of the entries.
        List<String> childNodeIds = new ArrayList<>(8);
        List<Long> nodeEntryIds = new ArrayList<>(8);
        List<Long> roleEntryIds = new ArrayList<>(8);
        List<Long> resourceIds = new ArrayList<>(8);
        String data = (String) this.getModel().getValue("data_tag");
        Map<String, List<String>> parentRelations = FlowUtils.getParentRelations(data);
        long userId = Long.parseLong(RequestContext.get().getUserId());
        Object historyId = this.getModel().getDataEntity().getPkValue();
        DynamicObject flowdefine = (DynamicObject) this.getModel().getValue("flowdefine");
        DynamicObject define = flowdefine == null ? null
                : BusinessDataServiceHelper.loadSingle(flowdefine.getPkValue(), "phm_flow_define");
        List<DynamicObject> nodeentrys = define == null ? new ArrayList<DynamicObject>()
                : define.getDynamicObjectCollection("flownodeentryentity");
        // Rewrites entryIds in place, leaving only entries whose node is still in the graph, in
        // graph traversal order.
        removeNoExitNode(entryIds);
        for (DynamicObject nodeentry : nodeentrys) {
            if (nodeentry.getBoolean("nodedataisolation")) {
                //【节点数据隔离】为true
                DynamicObjectCollection subentrys = nodeentry.getDynamicObjectCollection("resourcesubentryentity");
                //交付物角色
                for (DynamicObject subentry : subentrys) {
                    DynamicObjectCollection roles = subentry.getDynamicObjectCollection("role");
                    //角色
                    for (DynamicObject role : roles) {
                        long roleId = role.getDynamicObject("fbasedataid").getLong("masterid");
                        if (RoleUtils.checkRole(userId, roleId)) {
                            // Runs once per matching role, so the same descendants can be
                            // collected repeatedly; they are de-duplicated below.
                            getAllChildNode(parentRelations, nodeentry.getString("nodeid"), childNodeIds);
                        }
                    }
                }
            }
        }
        //去掉重复的
        List<String> disNodeIds = childNodeIds.stream().distinct().collect(Collectors.toList());

        //子节点id
        for (String disNode : disNodeIds) {
            DynamicObject nodedynamicObjects = BusinessDataServiceHelper.loadSingle("phm_process_node", "id",
                    new QFilter[]{new QFilter("historyid", "=", historyId), new QFilter("nodeid", "=", disNode)});
            //子节点entryid
            nodeEntryIds.add(nodedynamicObjects.getLong("id"));
        }
        //判断当前节点是否为【子节点】的父节点且【子节点】数据隔离
        if (nodeEntryIds.size() != 0) {
            //查看当前节点是否为【子节点】的父节点
            nodeEntryIds.retainAll(entryIds);
            //如果是
            DynamicObject[] resdynamicObjects = BusinessDataServiceHelper.load("phm_process_resources",
                    "id", new QFilter[]{new QFilter("resource_processhistory", "=", historyId), new QFilter("entry_node.id", "in", nodeEntryIds)});
            for (DynamicObject resdynamicObject : resdynamicObjects) {
                resourceIds.add(resdynamicObject.getLong("id"));
            }
        }


        //entryId：节点
        for (Object entry : entryIds) {
            String resselectFields = "id, entry_node, resource_role, resource_modifier, resource_type, resource_number, resource_org,number";
            DynamicObject[] resdynamicObjects = BusinessDataServiceHelper.load("phm_process_resources", resselectFields,
                    new QFilter[]{new QFilter("resource_processhistory", "=", historyId), new QFilter("entry_node.id", "=", entry)});
            for (DynamicObject resdynamicObject : resdynamicObjects) {
                DynamicObjectCollection roles = null;
                if (null != resdynamicObject) {
                    if (null != define) {
                        //resourcesubentryentity
                        for (DynamicObject nodeentry : nodeentrys) {
                            DynamicObjectCollection subentrys = nodeentry.getDynamicObjectCollection("resourcesubentryentity");
                            for (DynamicObject subentry : subentrys) {
                                // Matches by deliverable number across all node definitions, so if
                                // several sub entries share the number, the last one scanned
                                // supplies the roles.
                                if (subentry.getString("deliverablesnumber").equals(resdynamicObject.getString("number"))) {// 交付物编码
                                    roles = subentry.getDynamicObjectCollection("role");//角色
                                }
                            }
                        }
                    }
                    // A resource with an org is judged only on the login org, and its roles are
                    // then ignored.
                    DynamicObject resorg = resdynamicObject.getDynamicObject("resource_org");//执行组织
                    if (null != resorg) {
                        //判断是否是填报部门
                        if (RequestContext.get().getOrgId() == resorg.getLong("id")) {
                            //填报部门数据(fbasedataid)
                            roleEntryIds.add(resdynamicObject.getLong("id"));
                        }
                    } else if (null == resorg && null != roles) {
                        //判断是否属于填报角色
                        Boolean checktask = false;
                        for (DynamicObject taskrole : roles) {
                            long taskroleId = taskrole.getDynamicObject("fbasedataid").getLong("masterid");
                            if (RoleUtils.checkRole(userId, taskroleId)) {
                                checktask = true;
                            }
                        }
                        if (checktask) {
                            //填报角色数据
                            roleEntryIds.add(resdynamicObject.getLong("id"));
                        }
                    }
                }
            }
        }
        resourceIds.addAll(roleEntryIds);
        //流程定义存在时，取当前节点下的全部执行数据
        QFilter[] flowDefineFilter = new QFilter[]{
                new QFilter("id", "=", this.getModel().getValue("flowdefine_id")),};
        // When the referenced flow definition exists, every visibility rule above is discarded and
        // the list shows all resources of the given entries.
        if (QueryServiceHelper.exists("phm_flow_define", flowDefineFilter)) {
            resourceIds.clear();
            //查询当前节点所有执行数据
            DynamicObject[] nodeResources = BusinessDataServiceHelper.load("phm_process_resources",
                    "id", new QFilter[]{new QFilter("resource_processhistory", "=", historyId), new QFilter("entry_node.id", "in", entryIds)});
            for (DynamicObject resource : nodeResources) {
                resourceIds.add(resource.getLong("id"));
            }
        }
        FilterParameter filterParameter = new FilterParameter(new QFilter("entry_node", "in", entryIds), null);
        FilterParameter resourcefilterParameter = new FilterParameter(new QFilter("id", "in", resourceIds), null);
        BillList eventList = this.getControl(BILLLIST_EVENT);
        eventList.setFilterParameter(filterParameter);
        BillList resourceList = this.getControl(BILLLIST_RESOURCE);
        resourceList.setFilterParameter(resourcefilterParameter);
        // Clears the selection so changeDataValidator cannot act on a row from the previous
        // filter.
        resourceList.clearSelection();
        BillList taskList = this.getControl(BILLLIST_TASK);
        taskList.setFilterParameter(filterParameter);
        // Without a forced refresh the new filters take effect on the lists' next load, which is
        // how the initial load in afterLoadData uses it.
        if (fouceRefresh) {
            eventList.refresh();
            resourceList.refresh();
            taskList.refresh();
        }
    }

    private void removeNoExitNode(List<Object> entryIds) {
        // Walks the graph in data_tag to collect its node ids, then maps each given entry id to
        // its graph nodeid. Entries whose nodeid is not in the graph are dropped, and the
        // survivors are re-added in graph order. A null or empty list returns after the graph
        // walk, without querying.
        List<String> nodeId = new ArrayList<>(8);
        String data = (String) this.getModel().getValue("data_tag");
        FlowNode flowNode = FlowUtils.resolveFlowTree(data);
        FlowUtils.getAllNode(flowNode, nodeId);
        if (entryIds == null || entryIds.size() == 0) {
            return;
        }
        Map<String, Object> map = new HashMap<String, Object>(8);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("phm_process_node", "id,nodeid", new QFilter[]{new QFilter("id", "in", entryIds)});
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            // Keyed by graph nodeid; two entries sharing a nodeid keep only the last id.
            map.put(dynamicObject.getString("nodeid"), dynamicObject.get("id"));
        }
        entryIds.clear();
        log.info("nodeid:" + nodeId.toString() + "map:" + map.toString());
        log.info("begin:entryIds" + entryIds.toString());
        for (String nodeid : nodeId) {
            if (map.containsKey(nodeid)) {
                entryIds.add(map.get(nodeid));
            }
        }
        log.info("end:entryIds" + entryIds.toString());
    }

    private void refresh() {
        // Reloads the bill by pk between beginInit and endInit. It then re-reads the selected node
        // into the panel and lists and sends fresh badges for all nodes to the designer.
        this.getModel().beginInit();
        ((BillModel) this.getModel()).load(this.getModel().getDataEntity().getPkValue());
        this.getModel().endInit();
        refreshNodeInfo(this.getPageCache().get(CACHEKEY_SELECTED_NODEID));
        updateAllStatus(getProcessHistoryInfo(), listProcessNodeInfo());

    }

    private void showAllBillData(boolean refresh) {
        // Collects every node entry pk of this history and hands them to refreshBillList, which
        // drops nodes missing from the graph.
        QFilter[] filters = new QFilter[]{new QFilter("historyid",
                "=", this.getModel().getDataEntity().getPkValue())};
        final List<Object> entryIds = QueryServiceHelper.queryPrimaryKeys("phm_process_node",
                filters, null, -1);
        this.refreshBillList(entryIds, refresh);
    }

    /**
     * 递归获取所有子节点
     *
     * @param parentRelations 所有父子关系
     * @param selectNodeId    当前节点
     * @param preNodeIds      所有子节点id
     */
    private void getAllChildNode(Map<String, List<String>> parentRelations, String selectNodeId,
                                 List<String> preNodeIds) {
        // Depth-first: direct children are added before each child's descendants. For example, A
        // to [B, C] and B to [D] gives [B, C, D]. No visited set is kept, so parentRelations must
        // be acyclic.
        if (null != parentRelations.get(selectNodeId)) {
            preNodeIds.addAll(parentRelations.get(selectNodeId));
            for (String childnode : parentRelations.get(selectNodeId)) {
                getAllChildNode(parentRelations, childnode, preNodeIds);
            }
        }
    }
}
