/*
 * Drives a list of process tasks: rows are restricted to manual tasks the user is responsible for,
 * or, when the list is opened with custom param type "globaltask", to tasks of flows that
 * FlowDefineService returns for the user. Before the deal operation, beforeDoOperation checks the
 * login org against the resource's org and may ask for confirmation, cancelling until
 * confirmCallBack re-invokes it with the "afterconfirm" option variable set. After a successful
 * deal, afterDoOperation uses the task's "datasource" to choose between the resource entry bill, a
 * workflow approval page and a task notice bill. getCustomParams supplies the process resource row
 * that both steps use.
 */
package kd.mmc.phm.formplugin.workbench;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.mmc.phm.common.enums.DealTypeEnum;
import kd.mmc.phm.common.enums.NodeStatusChangeEnum;
import kd.mmc.phm.common.serviece.flow.FlowDefineService;
import kd.mmc.phm.common.util.ShowFormUtils;
import kd.mmc.phm.common.util.basedata.RoleUtils;
import kd.mmc.phm.common.util.process.TaskProgressUtil;

public class WorkbenchTaskListPlugin extends AbstractListPlugin {

	/**
	 * 开始任务任务
	 */
	private static final String TASKSTART = "taskstart";

	/**
	 * 关闭任务
	 */
	private static final String TASKCLOSE = "taskclose";

	/**
	 * 任务处理
	 */
	private static final String TASKDEAL = "taskdeal";

	/**
	 * 操作选项中标记已确认的参数名
	 */
	private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";


	/**
	 * 释放流程结构缓存
	 * @param e
	 */
	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Dropping the cached data of these two entity types after each bind makes later loads of
        // them read current data instead of cached copies.
        BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("phm_process_node"));
        BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("phm_process_main"));
    }

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qfliters = e.getQFilters();
		//设置用户过滤
		long userID = Long.parseLong(RequestContext.get().getUserId());
		QFilter qFilter = null;
		// This is a custom param set by whoever opened the list; any other value, including null,
		// falls back to the responsible-person filter.
		String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
		if (StringUtils.equals(type, "globaltask")) {
			//查询全局过程
			List<Long> flowIds = FlowDefineService.getFlowDefineIdByLeaderId(userID);
			// Keeps tasks whose process history belongs to one of the flow-define ids returned for
			// the current user.
			qFilter= new QFilter("task_processhistory.process.id", QCP.in, flowIds);
		} else {
			// Keeps tasks whose multi-valued responsible person field contains the current user.
			qFilter = new QFilter("depersonliable.fbasedataid",QCP.equals,userID);
		}
		qfliters.add(qFilter);

		//类型为人工处理
		QFilter qFilter1 = new QFilter("task_dealtype",QCP.equals, DealTypeEnum.MANUAL.getName());
		// This filter is added in both cases, so only tasks of the manual deal type appear.
		qfliters.add(qFilter1);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate)args.getSource();
		// Only the deal operation is checked here; start and close pass straight through.
		if (StringUtils.equals(operate.getOperateKey(), TASKDEAL)) {
			BillList billList = (BillList)this.getView().getControl("billlistap");
			ListSelectedRowCollection selects = (ListSelectedRowCollection) billList.getSelectedRows();
			// Only the first selected row is used; any further selected rows are ignored.
			ListSelectedRow listSelectedRow = selects.get(0);
			Long primaryKey = (Long)listSelectedRow.getPrimaryKeyValue();

			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKey, "phm_process_task");
			DynamicObject processHistory = dynamicObject.getDynamicObject("task_processhistory");
			DynamicObject entryNode = dynamicObject.getDynamicObject("entry_node");
			long processId = processHistory.getLong("process_id");
			String nodeId = entryNode.getString("nodeid");
			// Here the resource id is read from task_resource_id, whereas the entry-bill branch of
			// afterDoOperation reads it from datasourceid.
			long resourceId = dynamicObject.getLong("task_resource_id");
			long processHistoryId = processHistory.getLong("id");
			long nodeEntryId = entryNode.getLong("id");
			long userId1 = Long.parseLong(RequestContext.get().getUserId());
			// The role is the first one RoleUtils finds for the user at this node and resource,
			// and it is part of the key that getCustomParams matches.
			Long roleId = RoleUtils.queryFirstRoleByUser(userId1, processId, nodeId, resourceId);
			// An empty map comes back when no process resource row matches, which leaves
			// resourceOrgId null, skips the org check below and allows the confirmation prompt.
			Map<String, Object> customParams = getCustomParams(resourceId, roleId, processHistoryId, nodeEntryId);

			RefObject<String> afterConfirm = new RefObject();
			long userId = Long.parseLong(RequestContext.get().getUserId());
			String appId= this.getView().getFormShowParameter().getAppId();
			String entityNum = "phm_workbench";
			String permItemId = "47150e89000000ac";
			// Asks the BOS permission service for the orgs where the user holds this permission
			// item on the workbench entity in this app; only the number of orgs is used below.
			HasPermOrgResult hasPermOrgResult = (HasPermOrgResult)DispatchServiceHelper.invokeBOSService("kd.bos.service.ServiceFactory","PermissionService", "getAllPermOrgs", new Object[]{userId, appId, entityNum, permItemId});
			List<Long> hasPermOrgIds = hasPermOrgResult.getHasPermOrgs();
			// 如果不是领导
			if(!(QueryServiceHelper.exists("phm_flow_define", new QFilter[]{new QFilter("id", QCP.equals, processId),new QFilter("flowleader.fbasedataid", QCP.equals, userId)}))) {
				//判断当前登录组织与填报资源的组织是否匹配，不匹配则提示，禁用其操作
				if(null != customParams.get("resourceOrgId") && (long)customParams.get("resourceOrgId") != RequestContext.get().getOrgId()) {
					// Flow leaders of the task's flow skip this check; for other users, a resource
					// tied to an org other than the login org blocks the deal, e.g. resourceOrgId
					// 100 with login org 200 cancels the operation.
					this.getView().showTipNotification(ResManager.loadKDString("当前登录组织非该资源填报部门。", "WorkbenchTaskListPlugin_0", "mmc-phm-formplugin"));
					// The confirmation branch below needs resourceOrgId to be null, so it never
					// fires together with this one.
					args.setCancel(true);
				}
			}

		// The prompt appears only when the afterconfirm variable is absent, the user has
		// permission in more than one org, and the resource has no org. For example, permitted
		// orgs {1, 2} with no matching resource row show the prompt, while a single permitted org
		// lets the deal go ahead.
		if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm) && hasPermOrgIds.size()>1 && null == customParams.get("resourceOrgId")) {
			// The callback id "taskdeal" is what confirmCallBack matches to run the operation
			// again.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(TASKDEAL, this);
			// The prompt names the current login org, read from bos_org, as the owner of the task.
			DynamicObject org = BusinessDataServiceHelper.loadSingle(RequestContext.get().getOrgId(), "bos_org");
			String confirmTip = String.format(ResManager.loadKDString("您当前所选的任务是属于%s的任务，请知晓。","WorkbenchTaskListPlugin_1","mmc-phm-formplugin"), org.getString("name"));
			this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
			// The operation stays cancelled while the prompt is open; only a Yes answer runs it
			// again.
			args.setCancel(true);
		}
		// Sets the flag on this operation's own option once the checks have run, whether or not
		// the operation was cancelled.
		operate.getOption().setVariableValue(OPPARAM_AFTERCONFIRM, "true");
	}
}

	@Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();

		BillList billList = (BillList)this.getView().getControl("billlistap");
		// Each branch acts only when the operation's validation succeeded; start and close just
		// refresh the list, while deal also opens a page that depends on the task's data source.
		if (TASKSTART.equals(operateKey) && operationResult.getValidateResult().isSuccess()) {
			billList.refresh();
		} else if (TASKCLOSE.equals(operateKey)&& operationResult.getValidateResult().isSuccess()) {
			billList.refresh();
		} else if (TASKDEAL.equals(operateKey) && operationResult.getValidateResult().isSuccess()) {
			ListSelectedRowCollection selects = (ListSelectedRowCollection) billList.getSelectedRows();
			ListSelectedRow listSelectedRow = selects.get(0);
			Long primaryKey = (Long) listSelectedRow.getPrimaryKeyValue();

			//判断当前节点是否存在未处理或处理中且状态变更为“返回前节点”的事件
			QFilter[] filters = new QFilter[3];
			// Reloads the selected task to get its node entry id, then looks for events on that
			// node whose status change is "return to previous node" and whose status is
			// unprocessed or processing.
			filters[0] = new QFilter("entry_node", QCP.equals, BusinessDataServiceHelper.loadSingle(primaryKey, "phm_process_task").getDynamicObject("entry_node").getLong("id"));
			filters[1] = new QFilter("statuschange", QCP.equals, NodeStatusChangeEnum.RETURN_BEFROE.getValue());
			filters[2] = new QFilter("status", QCP.in, new String[] {"unprocessed","processing"});
			if (QueryServiceHelper.exists("phm_process_event", filters)) {
				this.getView().showTipNotification(ResManager.loadKDString("当前节点存在\"发起节点状态\"变更为\"返回前节点\"、\"事件状态\"为\"未处理\"或\"处理中\"的事件，请在事件列表处理事件。", "WorkbenchTaskListPlugin_2", "mmc-phm-formplugin" ));
				// Such an event stops the deal here, before the list is refreshed or any page is
				// opened.
				return;
			}


			// The task is loaded again so its process history and data source can drive the
			// branches below.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKey, "phm_process_task");
			DynamicObject processHistory = dynamicObject.getDynamicObject("task_processhistory");

			// The refresh comes before any branch, so the list shows the task's state after the
			// deal even when a branch then reports an error.
			billList.refresh();
			String resourceDataType = dynamicObject.getString("datasource");
			long processHistoryId = processHistory.getLong("id");
			// Temporary bills open "phm_workbench_bill" in a new main tab, passing the process
			// resource row from getCustomParams along with the role, process, node, deal type and
			// the flow's version and global rules.
			if ("phm_billtemp".equals(resourceDataType)) { //临时单据 跳往资源填报
				DynamicObject dataSourceId = dynamicObject.getDynamicObject("datasourceid");
				DynamicObject entryNode = dynamicObject.getDynamicObject("entry_node");
				long processId = processHistory.getLong("process_id");
				String nodeId = entryNode.getString("nodeid");
				long resourceId = dataSourceId.getLong("id");
				long nodeEntryId = entryNode.getLong("id");
				long userId = Long.parseLong(RequestContext.get().getUserId());
				Long roleId = RoleUtils.queryFirstRoleByUser(userId, processId, nodeId, resourceId);
				Map<String, Object> customParams = getCustomParams(resourceId, roleId, processHistoryId, nodeEntryId);

				String pageCacheId = String.format("%s:%s:%s:%s", resourceId, roleId, processHistoryId, nodeEntryId);
				customParams.put("isLock", Boolean.FALSE);
				customParams.put("role", Lists.newArrayList(roleId));//角色集合
				customParams.put("processHistoryId", processHistoryId);//流程版本id
				customParams.put("resource", resourceId);//资源id
				customParams.put("process", processId);//流程id
				customParams.put("nodeEntryId", entryNode.getLong("id"));//节点id
				customParams.put("dealType", dynamicObject.getString("task_dealtype"));
				// Only versionrule and globalrule are loaded from the flow define; versionrule_id
				// reads the id of the referenced version rule.
				DynamicObject process = BusinessDataServiceHelper.loadSingle(processHistory.getLong("process_id"), "phm_flow_define",
						"versionrule,globalrule");
				customParams.put("versionRule", process.getLong("versionrule_id"));//版本规则
				customParams.put("globalrule", process.getBoolean("globalrule"));//全局规则

				customParams.put("sourceType", "task");
				FormShowParameter formShowParameter = ShowFormUtils.assembleShowFormParam(
						"phm_workbench_bill", customParams, null, ShowType.MainNewTabPage);
				// The page id is built by TaskProgressUtil from the view and the same four ids
				// that getCustomParams uses.
				formShowParameter.setPageId(TaskProgressUtil.getUniqueKey(this.getView(), resourceId, roleId,
						processHistoryId, nodeEntryId));
				formShowParameter.setCustomParam("fromForm","task_list");
				this.getView().showForm(formShowParameter);
			} else if ("phm_tasknotice".equals(resourceDataType)) {//事件资源 打开审批任务处理页面
				BillList billlist = (BillList) this.getView().getControl("billlistap");
				ListSelectedRowCollection currentSelectedRowCollection = billlist.getSelectedRows();
				// This branch reads the selection again and requires exactly one row, unlike the
				// rest of the method, which uses the first row.
				if (currentSelectedRowCollection.size() == 0 || currentSelectedRowCollection.size() > 1) {
					this.getView().showMessage(ResManager.loadKDString("至少选择一条数据且至多选择一条数据", "WorkbenchTaskListPlugin_3", "mmc-phm-formplugin"));
					return;
				}

				WorkflowService service = (WorkflowService) ServiceFactory.getService(WorkflowService.class);
				Long currentUserId = RequestContext.get().getCurrUserId();
				// The workflow business key is the resource_number of a status "A" process
				// resource that has the task's deliverablesnumber and the same process history, or
				// "" when none matches.
				String id = getBillId(dynamicObject.getString("deliverablesnumber"), processHistoryId);
				Long taskId = service.getTaskIdByBusinessKeyAndUserId(id, currentUserId);
				boolean isShowErrorNotification = true;
				// Both null and 0 mean the user has no approval task for that bill.
				if (null != taskId && taskId != 0L) {
					TaskInfo taskInfo = service.findTaskById(taskId);
					if (null != taskInfo) {
						isShowErrorNotification = false;
						FormShowParameter parameter = new FormShowParameter();
						HashMap<String, Object> customParams = new HashMap<>();
						customParams.put("taskId", taskId);
						customParams.put("type", "toHandle");
						parameter.setCustomParams(customParams);
						// The form shown is the processing page named by the workflow task.
						parameter.setFormId(taskInfo.getProcessingPage());

						// The "flowClose" action id makes closedCallBack refresh the list when
						// this window closes.
						parameter.setCloseCallBack(new CloseCallBack(this, "flowClose"));

						parameter.getOpenStyle().setShowType(ShowType.NewWindow);
						this.getView().showForm(parameter);
					}
				}
				// This is reached when no task id, or no task info for it, was found; the list is
				// refreshed again so the user can pick a different row.
				if (isShowErrorNotification) {
					this.getView().showErrorNotification(ResManager.loadKDString("当前选中单据没有你的审批任务，请重新选择单据或稍后再试。", "WorkbenchTaskListPlugin_4", "mmc-phm-formplugin"));
					billList.refresh();
				}
			} else if ("phm_eigenvalue".equals(resourceDataType)) { // 打开任务通知单据
				// Eigenvalue tasks open a task notice bill whose primary key is the
				// resource_number of a status "C" process resource; an empty result means no such
				// resource exists.
				String id = getEigenvalueBillId(dynamicObject.getString("deliverablesnumber"), processHistoryId);
				if (StringUtils.isEmpty(id)) {
					this.getView().showErrorNotification(ResManager.loadKDString("未找到对应的任务通知单据。", "WorkbenchTaskListPlugin_6", "mmc-phm-formplugin"));
				} else {
					// The resource number must be a decimal long here, otherwise parseLong throws.
					openEigenvaluePage(Long.parseLong(id));
				}
			} else {
				// Any other data source is rejected with a tip, after the list has already been
				// refreshed.
				this.getView().showErrorNotification(ResManager.loadKDString("暂不支持该类型。", "WorkbenchTaskListPlugin_5", "mmc-phm-formplugin"));
			}
		}
	}

	/**
	 * Returns the resource_number of the first status "C" process resource with the given number
	 * and process history, or "" when none matches; if several rows match, the first one the query
	 * returns is used.
	 */
	private String getEigenvalueBillId(String number, long processHistoryId) {
		// 通过number和processHistoryId查找资源编号
		QFilter processFilter = new QFilter("resource_status", QCP.equals, "C")
				.and("number", QCP.equals, number)
				.and("resource_processhistory", QCP.equals, processHistoryId);
		DynamicObjectCollection query = QueryServiceHelper.query("phm_process_resources", "resource_number", new QFilter[] {processFilter});
		if (query.size() > 0) {
			return query.get(0).getString("resource_number");
		}
		return "";
	}

	/**
	 * Opens the phm_tasknotice bill with the given primary key in a new main tab.
	 */
	private void openEigenvaluePage(Long id) {
		BaseShowParameter formShowParameter = new BaseShowParameter();
		formShowParameter.setFormId("phm_tasknotice");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setPkId(id);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Performs the same lookup as getEigenvalueBillId but for resources in status "A"; the result
	 * serves as the workflow business key.
	 */
	private String getBillId(String number, long processHistoryId) {
		//通过number和processHistoryId查找资源编号
		QFilter processFilter = new QFilter("resource_status", QCP.equals,"A")
				.and("number", QCP.equals, number)
				.and("resource_processhistory",QCP.equals, processHistoryId);
		DynamicObjectCollection query = QueryServiceHelper.query("phm_process_resources", "resource_number", new QFilter[] {processFilter});
		if (query.size() > 0) {
			return query.get(0).getString("resource_number");
		}
		return "";
	}


	/**
	 * Finds the process resource row for a given history, resource, node entry and role, and
	 * returns its version number, row id, resource data id and org. Only the first row is read,
	 * and when nothing matches the result is an empty map with no keys rather than zeros.
	 */
	private Map<String, Object> getCustomParams(Long resourceId, Long roleId, Long processHistoryId, Long nodeEntryId) {
		Map<String,Object> customParams = new HashMap<>(16);
		QFilter filter = new QFilter("resource_processhistory", QCP.equals, processHistoryId);
		filter.and(new QFilter("resource_number", QCP.equals, resourceId));
		filter.and(new QFilter("entry_node", QCP.equals, nodeEntryId));
		filter.and(new QFilter("resource_role", QCP.equals, roleId));
		// try-with-resources closes the DataSet even if reading a row throws;
		// "resource_data.number number" exposes the referenced data's number under the alias
		// "number".
		try (DataSet dataSet = ORM.create().queryDataSet("phm_queryDataId", "phm_process_resources", "id,resource_datatype,resource_data,resource_org,resource_data.number number", filter.toArray())) {
			if(dataSet.hasNext()){
				Row next = dataSet.next();
				customParams.put("versionNumber", next.getString("number"));//版本号
				customParams.put("processResourceId",next.getLong("id"));//流程资源id
				customParams.put("resourceDataId",next.getLong("resource_data"));//资源id
				customParams.put("resourceOrgId",next.getLong("resource_org"));
			}

		}
		return customParams;
	}

	/**
	 * 关闭回调
	 * @param closedCallBackEvent
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Only "flowClose", set as the approval page's close callback, leads to a refresh; other
		// action ids do nothing.
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
			case "flowClose":
				BillList billlist = (BillList)this.getView().getControl("billlistap");
				billlist.refresh();
			default:
				break;
		}
	}

	@Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // On a Yes answer to the "taskdeal" prompt, the deal is invoked again with afterconfirm
        // set, so beforeDoOperation skips the prompt but still runs the org check; any other
        // answer leaves the operation cancelled.
        if (StringUtils.equals("taskdeal", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
                this.getView().invokeOperation(TASKDEAL, operateOption);
            }
        }
    }
}
