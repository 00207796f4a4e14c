/*
 * Runs the event list shown inside the workbench's event tab, reading the status that the parent
 * workbench page stores under eventId in its page cache. afterBindData shows or hides the deal,
 * close and confirm buttons for that status, and setFilter limits rows to that status and to
 * events the user may see by role or as a flow leader. beforeDoOperation lets the deal operation
 * through only when at most one row is selected. afterDoOperation then finds the user's workflow
 * task for that event and opens its processing page in a new window, or refreshes the list after
 * confirm and close. closedCallBack opens the workbench bill tab from data returned under the
 * eventDealClose action.
 */
package kd.mmc.phm.formplugin.workbench;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.mmc.phm.common.enums.WorkbenchSubType;
import kd.mmc.phm.common.serviece.flow.FlowDefineService;
import kd.mmc.phm.common.util.ShowFormUtils;
import kd.mmc.phm.common.util.basedata.RoleUtils;
import kd.mmc.phm.common.util.process.TaskProgressUtil;

/**
 * 工作台-事件tab，列表插件
 *
 */
public class WorkbenchEventListPlugin extends AbstractListPlugin {

    /**
     * These keys serve twice: afterDoOperation compares the operate key against them, and
     * afterBindData uses the same strings as control keys when toggling button visibility.
     */
    private static final String ENVETDEAL = "eventdeal";
    private static final String EVENTCLOSE = "eventclose";
    private static final String EVENTCONFIRM = "eventconfirm";

    private static final String PHM_EVENTDEAL = "phm_eventdeal";
    /**
     * Action id matched in closedCallBack; only a callback registered with this id leads to
     * opening the workbench bill.
     */
    private static final String EVENTDEALCLOSE = "eventDealClose";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 清缓存
        BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("phm_process_node"));
        BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("phm_process_main"));

        // The parent view is the workbench form, which sets eventId when a listbox item is
        // clicked; while it is still null none of the branches below match, so all three buttons
        // stay visible.
        String eventId = this.getView().getParentView().getPageCache().get("eventId");
        // All three buttons are shown first so hiding left over from an earlier status is undone;
        // then unprocessed keeps only confirm, processing hides confirm, and processed hides all
        // three.
        getView().setVisible(Boolean.TRUE, new String[] {ENVETDEAL,EVENTCLOSE,EVENTCONFIRM});
        if (WorkbenchSubType.EVENT_UNPROCESSED.getValue().equals(eventId)) {
            getView().setVisible(Boolean.FALSE, new String[] {ENVETDEAL,EVENTCLOSE});
        }else if(WorkbenchSubType.EVENT_PROCESSING.getValue().equals(eventId)){
            getView().setVisible(Boolean.FALSE, new String[] {EVENTCONFIRM});
        }else if (WorkbenchSubType.EVENT_PROCESSED.getValue().equals(eventId)) {
            getView().setVisible(Boolean.FALSE, new String[] {ENVETDEAL,EVENTCLOSE,EVENTCONFIRM});
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qfliters = e.getQFilters();
        // Any status filter already present, such as the one the workbench adds when it opens the
        // list, is dropped so the cached status is the only one applied; the all value adds none.
        qfliters.removeIf(qFilter -> "status".equals(qFilter.getProperty()));

        String eventStatus = getView().getParentView().getPageCache().get("eventId");
        if (eventStatus != null && !WorkbenchSubType.EVENT_ALL.getValue().equals(eventStatus)) {
            qfliters.add(new QFilter("status", "=", eventStatus));
        }
        
        //事件管理数据权限过滤
        long userID = Long.parseLong(RequestContext.get().getUserId());
        // Rows pass if one of the event's repository roles is among the current user's roles, or,
        // for a user who leads flow definitions, if the event's process is one of those flows;
        // both conditions are or-ed into one filter added next to the status filter.
        List<Long> currentUserRoles = RoleUtils.listRoleByUser(userID);
        QFilter roleQFilter = new QFilter("event_repositoryrole.fbasedataid", "in", currentUserRoles);
        List<Long> flowIds = FlowDefineService.getFlowDefineIdByLeaderId(userID);
        // The flow-leader branch is added only for a non-null, non-empty id list, so a user who
        // leads no flow is limited to the role check.
        if(null != flowIds && !flowIds.isEmpty()) {
        	roleQFilter.or(new QFilter("event_processid.process.id", "in", flowIds));
        }
        qfliters.add(roleQFilter);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        OperationResult operationResult = args.getOperationResult();

        BillList billList = this.getControl("billlistap");

        // 处理按钮
        if (ENVETDEAL.equals(operateKey) && operationResult.getValidateResult().isSuccess()) {
            ListSelectedRowCollection selects = billList.getSelectedRows();
            ListSelectedRow listSelectedRow = selects.get(0);
            Long primaryKey = (Long) listSelectedRow.getPrimaryKeyValue();

            WorkflowService service = ServiceFactory.getService(WorkflowService.class);

            Long currentUserId = RequestContext.get().getCurrUserId();
            // The event's tasknotic value is used as the workflow business key; it is an empty
            // string when no event row matches the primary key.
            String billId = getBillId(primaryKey);

            // A null or zero task id means the current user has no task for this event, which
            // leaves the error flag set.
            Long taskId = service.getTaskIdByBusinessKeyAndUserId(billId, currentUserId);
            boolean isShowErrorNotification = true;

            if (null != taskId && taskId != 0) {
                TaskInfo taskInfo = service.findTaskById(taskId);
                if (null != taskInfo) {
                    // 设置页面参数
                    isShowErrorNotification = false;
                    // The page named by the task opens in a new window with the task id and type
                    // toHandle; its close comes back to closedCallBack under the flowClose action
                    // id.
                    FormShowParameter parameter = new FormShowParameter();
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put("taskId", taskId);
                    customParams.put("type", "toHandle");

                    parameter.setCustomParams(customParams);
                    parameter.setFormId(taskInfo.getProcessingPage());
                    parameter.setCloseCallBack(new CloseCallBack(this, "flowClose"));
                    parameter.getOpenStyle().setShowType(ShowType.NewWindow);
                    this.getView().showForm(parameter);

                }
            }

            // Reached when no task id or no task info was found; the list is refreshed so the user
            // picks again from current rows.
            if (isShowErrorNotification) {
                // 当前选中单据没有你的审批任务，请重新选择单据或稍后再试。
                this.getView().showErrorNotification(ResManager.loadKDString("当前选中单据没有你的审批任务，请重新选择单据或稍后再试。",
                        "WorkbenchEventListPlugin_0", "mmc-phm-formplugin", new Object[0]));

                billList.refresh();
            }

            // 确认
        } else if (EVENTCONFIRM.equals(operateKey) && operationResult.getValidateResult().isSuccess()) {
            billList.refresh();

            // 关闭
        } else if (EVENTCLOSE.equals(operateKey) && operationResult.getValidateResult().isSuccess()) {

            billList.refresh();

        }
    }

    /**
     * Queries one phm_process_event row by primary key for its tasknotic field, returning an empty
     * string when nothing matches.
     */
    private String getBillId(Long primaryKey) {
        DynamicObject query = QueryServiceHelper.queryOne("phm_process_event", "tasknotic", new QFilter[]{new QFilter("id", "=", primaryKey)});
        if (query != null) {

            return query.getString("tasknotic");
        }

        return "";
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only deal is checked: with more than one selected row it is cancelled and a message
        // shown, so afterDoOperation never handles several rows at once.
        if (StringUtils.equals(ENVETDEAL, formOperate.getOperateKey())) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            if (listSelectedData.size() > 1) {
                args.setCancel(true);
                args.setCancelMessage(ResManager.loadKDString("请选择一行！", "WorkbenchEventListPlugin_1", "mmc-phm-formplugin", new Object[0]));
                this.getView().showMessage(ResManager.loadKDString("请选择一行！", "WorkbenchEventListPlugin_1", "mmc-phm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);
        String actionId = callBackEvent.getActionId();
        Object returnData = callBackEvent.getReturnData();
        // A window closed without returning data does nothing.
        if (returnData == null) {
            return;
        }

        if (EVENTDEALCLOSE.equals(actionId)) {
            // The returned map must hold resource, role, processHistoryId and nodeEntryId, and the
            // same map becomes the bill form's custom parameters.
            Map<String, Object> customParams = (Map<String, Object>) returnData;

            FormShowParameter formShowParameter = ShowFormUtils.assembleShowFormParam("phm_workbench_bill", customParams,
                    null, ShowType.MainNewTabPage);

            Long resourceId = (Long) customParams.get("resource");
            List<Long> roleidList = (List<Long>) customParams.get("role");
            Long processHistoryId = (Long) customParams.get("processHistoryId");
            Long nodeEntryId = (Long) customParams.get("nodeEntryId");
            formShowParameter.setCustomParam("fromForm", "event_list");
            // The page id comes from TaskProgressUtil using the resource, the first role in the
            // list, and the history and node entry ids.
            formShowParameter.setPageId(TaskProgressUtil.getUniqueKey(this.getView(), resourceId, roleidList.get(0),
                    processHistoryId, nodeEntryId));
            this.getView().showForm(formShowParameter);

        }

    }

}
