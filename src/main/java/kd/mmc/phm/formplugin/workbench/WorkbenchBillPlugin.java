/*
 * Runs a spreadsheet fill-in form that serves as a resource of a process node. It loads a bill
 * template and, when a saved history id is passed, overlays that saved sheet and its status, then
 * moves the record through save, submit, audit and unaudit. Save, submit, audit and unaudit each
 * run in a new transaction. Save and submit also create or update a linked process-resource
 * record, whose id is kept in the page cache under "processResourceId", and they move a task to
 * processing. Failures are written as manual error logs by addErrorMsg, and clearErrorMsg removes
 * earlier logs of the same kind before an action runs again.
 */
package kd.mmc.phm.formplugin.workbench;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.StatusEnum;
import kd.mmc.phm.common.enums.DealTypeEnum;
import kd.mmc.phm.common.enums.ProcessErrorTypeEnum;
import kd.mmc.phm.common.enums.ResourceTypeEnum;
import kd.mmc.phm.common.enums.RunningState;
import kd.mmc.phm.common.enums.TaskStatusEnum;
import kd.mmc.phm.common.errorcode.PHMErrorCode;
import kd.mmc.phm.common.serviece.workbench.ProcessCalcLogService;
import kd.mmc.phm.common.spread.SpreadUtils;
import kd.mmc.phm.common.util.process.ProcessQueryUtil;
import kd.mmc.phm.common.util.process.ProcessUpdateUtil;
import kd.mmc.phm.formplugin.bizmodel.billtemp.WorkStationMultiBillPlugin;

/**
 * 业务工作台-表单
 */
public class WorkbenchBillPlugin extends WorkStationMultiBillPlugin {

    /**
     * Used only to trace the isCopy and nodeOrgStatus values during audit.
     */
    private static final Log log = LogFactory.getLog(WorkbenchBillPlugin.class);


    protected static final String ROLEID = "roleId";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Clears an earlier automatic-load error log before the parent builds the data. If that
        // build throws, a new AUTO_LOAD_ERR log is written and the exception is rethrown, so
        // opening the form still fails.
        try {

            clearErrorMsg(ProcessErrorTypeEnum.AUTO_LOAD_ERR.getValue());
            super.afterCreateNewData(e);

        } catch (Exception exception) {
            addErrorMsg(exception, ProcessErrorTypeEnum.AUTO_LOAD_ERR);
            throw exception;
        }
        // The id is copied into the page cache so that later actions read and update one place.
        // Save and submit also write a newly created resource id to this key.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object processResourceId = formShowParameter.getCustomParam("processResourceId");
        if (processResourceId != null) {
            this.getPageCache().put("processResourceId", String.valueOf(processResourceId));
        }
        // Links the model to the process history and node entry passed by the caller. These are
        // the same ids used later for error logs and task progress.
        this.getModel().setValue("processhistory", formShowParameter.getCustomParam("processHistoryId"));
        this.getModel().setValue("node", formShowParameter.getCustomParam("nodeEntryId"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // isLock must be passed as a Boolean custom parameter, since unboxing a missing value
        // throws. A locked form hides save, submit and audit and locks the sheet, so it is
        // read-only.
        boolean isLock = (boolean) this.getView().getFormShowParameter().getCustomParam("isLock");
        if (isLock) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"save", "submit", "audit"});
            getSpreadContainer().lockSheet();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the unaudit toolbar item is handled here, after the parent has processed the click.
        if ("unaudit".equals(evt.getItemKey())) {
            this.actionUnAudit();
        }
    }

    @Override
    protected DynamicObject getDataTemp() {
        // 资源id
        Object resourceId = this.getView().getFormShowParameter().getCustomParam("resource");
        // Without a resource id there is no template, and null is returned before any page cache
        // key is set.
        if (resourceId == null) {
            return null;
        }
        DynamicObject dataTemp = BusinessDataServiceHelper.loadSingle(resourceId, "phm_billtemp");
        // 资源数据id
        Long historyId = (Long) this.getView().getFormShowParameter().getCustomParam("resourceDataId");
        // 无资源数据
        if (historyId == null || historyId == 0) {
            // A missing or zero resourceDataId starts a fresh fill with status "A". setStatus maps
            // that value to a button layout.
            this.setStatus("A");
        }
        // 有资源数据，使用历史数据
        else {
            // The history id is cached before the overlay so later actions can find which saved
            // record is open.
            this.getPageCache().put("resourceDataId", Long.toString(historyId));
            DynamicObject tempHistroy = this.getTempHistroy(historyId);
            this.useHistoryDeal(dataTemp, tempHistroy);
        }
        // 模板的实际行列
        this.getView().getPageCache().put("realcol", dataTemp.getString("realcol"));
        this.getView().getPageCache().put("realrow", dataTemp.getString("realrow"));
        // rowCount starts equal to realrow. When history is used, useHistoryDeal has already
        // replaced realrow with the saved sheet's row count, so both keys follow the saved data.
        this.getView().getPageCache().put("rowCount", dataTemp.getString("realrow"));
        // 模板类型
        String templateType = dataTemp.getString("tempclassify");
        // Cached together with the cell configuration id so that code reading the page cache can
        // tell which template kind and cell setup are in use.
        this.getView().getPageCache().put("templateType", templateType);
        this.getView().getPageCache().put("cellConfid", dataTemp.getString("cellconf_id"));
        return dataTemp;
    }



    /**
     * Overlays a saved fill on the in-memory template. The saved status drives the buttons, the
     * history id becomes the current one, and spreadjson_tag is replaced so the sheet shows the
     * saved content. Example: if the saved sheet has rowCount 40 and the template's realrow is 20,
     * realrow becomes 40. If the sheet data has no rowCount, realrow stays 20.
     */
    private void useHistoryDeal(DynamicObject dataTemp, DynamicObject history) {
        this.setStatus(history.getString("status"));
        this.setHistortyId(history.getLong("id"));
        String spreadjson_tag = history.getString("spreadjson_tag");
        dataTemp.set("spreadjson_tag", spreadjson_tag);
        Map<String, Object> sheetData = SpreadUtils.getSheetData(spreadjson_tag);
        Object rowCount = sheetData.get("rowCount");
        if (rowCount != null) {
            dataTemp.set("realrow", sheetData.get("rowCount"));
        }
        // Marks the form as showing history and caches the creator and modifier ids and times as
        // strings. The create time is serialized as a JSON date.
        this.getView().getPageCache().put("isHistory", "true");
        this.getView().getPageCache().put("creator", history.getString("creator.id"));
        this.getView().getPageCache().put("createtime",
            SerializationUtils.toJsonString(history.getDate("createtime")));
        this.getView().getPageCache().put("modifier", history.getString("modifier.id"));
        this.getView().getPageCache().put("modifytime",
            SerializationUtils.toJsonString(history.getString("modifytime")));
    }

    private DynamicObject getTempHistroy(Long tempHistoryId) {
        // Loads only the fields the overlay and the audit cache need. An absent record raises a
        // localized business exception, so getDataTemp never overlays null.
        DynamicObject tempHistroy = BusinessDataServiceHelper.loadSingle(tempHistoryId,
            "phm_filldata_history", "id,status,spreadjson_tag,createtime,creator.id,modifier.id,modifytime");
        if (tempHistroy == null) {
            throw new KDBizException(ResManager.loadKDString("该资源不存在。", "WorkbenchBillPlugin_0", "mmc-phm-formplugin", new Object[0]));
        }
        return tempHistroy;
    }



    @Override
    public void setStatus(String status) {
        // The status reaches the model before the lock check, so a locked form keeps the value,
        // but its buttons are not changed here.
        this.getModel().setValue("status", status);
        boolean isLock = (boolean) this.getView().getFormShowParameter().getCustomParam("isLock");
        if (isLock) {
            return;
        }
        // 保存状态
        if (StatusEnum.SAVE.getValue().equals(status)) {
            // In the save state, save and submit are shown and enabled, audit is hidden and
            // unsubmit is disabled.
            this.getView().setVisible(Boolean.TRUE, new String[] { "save", "submit" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "audit" });
            this.getView().setEnable(Boolean.TRUE, new String[] { "save", "submit" });
            this.getView().setEnable(Boolean.FALSE, new String[] { "unsubmit" });
        }
        // 已提交状态
        else if (StatusEnum.SUBMIT.getValue().equals(status)) {
            // In the submitted state, unsubmit and audit become usable while submit and unaudit
            // are disabled and save is hidden.
            this.getView().setVisible(Boolean.TRUE, new String[] { "submit", "audit" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "save" });
            this.getView().setEnable(Boolean.TRUE, new String[] { "unsubmit", "audit" });
            this.getView().setEnable(Boolean.FALSE, new String[] { "submit", "unaudit" });
        }
        // 已审核状态
        else {
            // Any status that matches neither save nor submit, including null, gets the audited
            // layout, in which only unaudit is enabled.
            this.getView().setVisible(Boolean.TRUE, new String[] { "audit" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "save", "submit" });
            this.getView().setEnable(Boolean.TRUE, new String[] { "unaudit" });
            this.getView().setEnable(Boolean.FALSE, new String[] { "audit" });
        }
    }



    @Override
    public void actionSave(String spreadJson) {

        // Both values are captured before any work starts. A failure can then restore the previous
        // history id and drop a resource id that was created during this attempt.
        String processResourceId = this.getPageCache().get("processResourceId");
        long historyId = (long) this.getModel().getValue("history");

        // A non-blank isCopy marks a copied run, in which manual save error logs are neither
        // cleared nor written.
        String isCopy = (String) this.getView().getFormShowParameter().getCustomParam("isCopy");

        // The new transaction covers the parent's save, the resource record and the task status
        // update, so they commit or roll back together.
        try (TXHandle tx = TX.requiresNew(); ) {
            try {
                if (StringUtils.isBlank(isCopy)) {
                    clearErrorMsg(ProcessErrorTypeEnum.MANUAL_SAVE_ERR.getValue());
                }
                super.actionSave(spreadJson);
                // A blank cached id means no process-resource record links this fill yet. One is
                // created in save status, and its new primary key is cached for later actions.
                if (StringUtils.isBlank(processResourceId)) {
                    DynamicObject newResourceData = newResourceData();
                    newResourceData.set("resource_status", StatusEnum.SAVE.getValue());
                    SaveServiceHelper.save(new DynamicObject[] {newResourceData});
                    this.getPageCache().put("processResourceId", newResourceData.getPkValue().toString());
                } else {
                    // An existing record only gets its history link, modifier and modify time
                    // refreshed. Its status is not set, because getResourceData leaves it out.
                    SaveServiceHelper.update(this.getResourceData(Long.parseLong(processResourceId)));
                }
                updateTaskStatus();
            } catch (Exception e1) {
                // Rollback undoes the database writes, but the model and the page cache lie
                // outside the transaction. So the earlier history id is restored and a just-cached
                // resource id is removed by hand.
                tx.markRollback();
                this.setHistortyId(historyId);
                if (StringUtils.isBlank(processResourceId)) {
                    this.getPageCache().remove("processResourceId");
                }
                throw e1;
            }
        } catch (Exception e) {
            // The outer catch sees both the rethrown inner failure and failures from closing the
            // transaction. It logs a manual save error unless this is a copy run.
            if (StringUtils.isBlank(isCopy)) {
                addErrorMsg(e, ProcessErrorTypeEnum.MANUAL_SAVE_ERR);
            }
            // Other exceptions are wrapped with a localized save-failed message and thrown, so the
            // notification below is shown only for a KDBizException.
            if (!(e instanceof KDBizException)) {
                throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("保存失败：%s", "WorkbenchBillPlugin_1",
                    "mmc-phm-formplugin", new Object[0])), new Object[] {e.getMessage()});
            }
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    @Override
    public void actionSubmit(String spreadJson) {
        // Uses the same transaction, rollback and error-logging pattern as actionSave, with the
        // submit status and the submit error type.
        String processResourceId = this.getPageCache().get("processResourceId");
        long historyId = (long) this.getModel().getValue("history");

        String isCopy = (String) this.getView().getFormShowParameter().getCustomParam("isCopy");

        try (TXHandle tx = TX.requiresNew(); ) {
            try {
                if (StringUtils.isBlank(isCopy)) {
                    clearErrorMsg(ProcessErrorTypeEnum.MANUAL_SUBMIT_ERR.getValue());
                }
                super.actionSubmit(spreadJson);
                // A new resource record is created directly in submit status. An existing one goes
                // through updateResourceData, which also sets the submit status.
                if (StringUtils.isBlank(processResourceId)) {
                    DynamicObject newResourceData = newResourceData();
                    newResourceData.set("resource_status", StatusEnum.SUBMIT.getValue());
                    SaveServiceHelper.save(new DynamicObject[] {newResourceData});
                    this.getPageCache().put("processResourceId", newResourceData.getPkValue().toString());
                } else {
                    this.updateResourceData(Long.parseLong(processResourceId), StatusEnum.SUBMIT);
                }
                updateTaskStatus();
            } catch (Exception e1) {
                tx.markRollback();
                this.setHistortyId(historyId);
                if (StringUtils.isBlank(processResourceId)) {
                    this.getPageCache().remove("processResourceId");
                }
                throw e1;
            }
        } catch (Exception e) {
            if (StringUtils.isBlank(isCopy)) {
                addErrorMsg(e, ProcessErrorTypeEnum.MANUAL_SUBMIT_ERR);
            }
            if (!(e instanceof KDBizException)) {
                throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("提交失败：%s", "WorkbenchBillPlugin_2",
                    "mmc-phm-formplugin", new Object[0])), new Object[] {e.getMessage()});
            }
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    @Override
    protected void actionUnSubmit() {
        // Runs without its own transaction or error logging. The cached processResourceId must
        // hold a number, because it is parsed directly. The record is set back to save status.
        super.actionUnSubmit();
        String processResourceId = this.getPageCache().get("processResourceId");
        this.updateResourceData(Long.parseLong(processResourceId), StatusEnum.SAVE);
    }

    @Override
    public void actionAudit(String spreadJson) {

        // Stays 0 unless task progress is updated. After the transaction, only the START_WAIT_TASK
        // result starts the waiting task.
        int taskProgressResult = 0;
        Long entryId = (Long) this.getView().getFormShowParameter().getCustomParam("nodeEntryId");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String processResourceId = this.getPageCache().get("processResourceId");
        Long processhistoryId = (Long) formShowParameter.getCustomParam("processHistoryId");
        // Used only by the error-log check below. A blank cached id passes null.
        Long nodeResourceId = StringUtils.isBlank(processResourceId) ? null : Long.valueOf(processResourceId);

        String fromForm = (String) formShowParameter.getCustomParam("fromForm");

        String isCopy = (String) this.getView().getFormShowParameter().getCustomParam("isCopy");
        try (TXHandle txHandle = TX.requiresNew(); ) {
            try {
                long historyId = (long) this.getModel().getValue("history");

                // These checks run only for a non-copy audit. From the task list, any error log on
                // this process history and resource blocks the audit. Then clearErrorMsg runs with
                // a null type, and the stored history must exist with status "B".
                if (StringUtils.isBlank(isCopy)) {

                    // 有错误日志，不能审核
                    if (StringUtils.equals("task_list", fromForm)) {
                        int errorLogCount =
                            ProcessCalcLogService.hasErrorLog(processhistoryId, null, nodeResourceId);
                        if (errorLogCount > 0) {
                            this.getView()
                                .showErrorNotification(ResManager.loadKDString("流程出现异常,暂不能审核。",
                                    "WorkbenchBillPlugin_3", "mmc-phm-formplugin", new Object[0]));
                            // Returning inside the transaction leaves taskProgressResult at 0, so
                            // the waiting-task step after it is skipped.
                            return;
                        }
                    }
                    clearErrorMsg(null);
                    QFilter qFilter = new QFilter("id", "=", historyId);
                    DynamicObject history = QueryServiceHelper.queryOne("phm_filldata_history", "id,status",
                        qFilter.toArray());

                    if (history == null) {
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("只能审核数据状态为已提交的。",
                                "WorkbenchBillPlugin_4", "mmc-phm-formplugin", new Object[0]));
                        return;
                    }

                    String stauts = history.getString("status");
                    if (!StringUtils.equals("B", stauts)) {
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("只能审核数据状态为已提交的。",
                                "WorkbenchBillPlugin_4", "mmc-phm-formplugin", new Object[0]));
                        return;
                    }
                }

                // The full history record is reloaded. The audit stamp sets modifier, modify time
                // and status on it, and its spreadjson_tag rebuilds the sheet at the end.
                DynamicObject dynamicObject =
                    BusinessDataServiceHelper.loadSingle(historyId, "phm_filldata_history");
                dynamicObject.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                dynamicObject.set("modifytime", new Date());
                dynamicObject.set("status", StatusEnum.AUDIT.getValue());
                SaveServiceHelper.update(dynamicObject);
                this.setStatus(StatusEnum.AUDIT.getValue());
                // processResourceId must already be cached here, because audit never creates the
                // resource record, unlike save and submit.
                this.updateResourceData(Long.parseLong(processResourceId), StatusEnum.AUDIT);

                Object nodeOrgStatus =
                    this.getView().getFormShowParameter().getCustomParam("nodeOrgStatus");
                log.info("业务工作台单据界面审核:isCopy: {}, nodeOrgStatus: {}", isCopy, nodeOrgStatus);
                // A copy run stops after the status writes. It gets no task progress, no node or
                // process completion, no success message and no sheet rebuild.
                if (StringUtils.isNotBlank(isCopy)) {
                    return;
                }
                // When nodeOrgStatus equals the completed value, progress is not touched.
                // Otherwise progress rises by 1. Node completion is checked only when
                // nodeOrgStatus is absent and the update returns non-zero. A finished node is then
                // marked completed and the process finish is run.
                if (!RunningState.COMPLETED.getValue().equals(nodeOrgStatus)) {
                    Long resource =
                        (Long) this.getView().getFormShowParameter().getCustomParam("resource");
                    taskProgressResult = ProcessUpdateUtil.updateTaskProgress(entryId, resource, 1, "1");
                    if (nodeOrgStatus == null && taskProgressResult != 0) {
                        boolean isFinish = ProcessQueryUtil.queryNodeFinish(entryId);
                        if (isFinish) {
                            // 更新节点状态为完成
                            ProcessUpdateUtil.updateNodeStatusByNodeEntryId(entryId,
                                RunningState.COMPLETED.getValue());
                            // 流程完工处理
                            Long processHistoryId =
                                (Long) formShowParameter.getCustomParam("processHistoryId");
                            ProcessUpdateUtil.processFinish(processHistoryId);
                        }
                    }
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("审核成功。",
                    "WorkbenchBillPlugin_5", "mmc-phm-formplugin", new Object[0]));
                // Rebuilding from the saved JSON makes the displayed sheet match the stored,
                // audited data.
                this.getSpreadContainer().rebuildSpread(dynamicObject.getString("spreadjson_tag"));
            } catch (Exception e1) {
                txHandle.markRollback();
                // The reset matters for a KDBizException. The outer catch only shows that
                // exception, and execution continues to the waiting-task check, which must then be
                // skipped.
                taskProgressResult = 0;
                throw e1;
            }
        } catch (Exception e) {
            if (StringUtils.isBlank(isCopy)) {
                addErrorMsg(e, ProcessErrorTypeEnum.MANUAL_AUDIT_ERR);
            }
            if (!(e instanceof KDBizException)) {
                throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("审核失败：%s", "WorkbenchBillPlugin_6",
                    "mmc-phm-formplugin", new Object[0])), new Object[] {e.getMessage()});
            }
            this.getView().showErrorNotification(e.getMessage());
        }
        // This runs outside the transaction, so the waiting task only starts after the audit has
        // committed; a failed audit leaves taskProgressResult at 0 unless the exception escaped
        // earlier.
        if (taskProgressResult == ProcessUpdateUtil.START_WAIT_TASK) {

            // fromEvent is true only when the form was opened from the event list.
            boolean fromEvent = StringUtils.equals("event_list", fromForm);

            ProcessUpdateUtil.startWaitTask(entryId, fromEvent);

        }
    }

    /**
     * Reverts an audited fill to save status in a new transaction and reverses the progress step
     * made by audit. Unlike the other actions it writes no error log. Any failure is rolled back
     * and rethrown wrapped in PHMErrorCode.bizException.
     */
    private void actionUnAudit() {
        try (TXHandle txHandle = TX.requiresNew();) {
            try {
                Object dataTemplateHistoryId = this.getModel().getValue("history");
                QFilter qFilter = new QFilter("id", "=", dataTemplateHistoryId);
                DynamicObject history = QueryServiceHelper.queryOne("phm_filldata_history", "id,status",
                    qFilter.toArray());
                // The stored status decides, not the form's. A history that is not audited stops
                // with a tip, and nothing is changed.
                if (!StatusEnum.AUDIT.getValue().equals(history.getString("status"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能反审核数据状态为已审核的。",
                        "WorkbenchBillPlugin_7", "mmc-phm-formplugin", new Object[0]));
                    return;
                }

                DynamicObject dataTemplateHistory =
                    this.getUpdateDynamicObject(null, Long.parseLong(dataTemplateHistoryId.toString()));
                dataTemplateHistory.set("status", StatusEnum.SAVE.getValue());
                SaveServiceHelper.update(dataTemplateHistory);
                String processResourceId = this.getPageCache().get("processResourceId");
                // The resource record is returned to save status in the same transaction as the
                // history record.
                this.updateResourceData(Long.parseLong(processResourceId), StatusEnum.SAVE);


                Object nodeOrgStatus =
                    this.getView().getFormShowParameter().getCustomParam("nodeOrgStatus");
                // Without nodeOrgStatus, a non-copy unaudit requires the node to be running, then
                // lowers progress by 1 to reverse the +1 from audit. A copy run only changes the
                // two statuses.
                if (nodeOrgStatus == null) {
                    String isCopy = (String) this.getView().getFormShowParameter().getCustomParam("isCopy");
                    if (StringUtils.isBlank(isCopy)) {
                        Long entryId =
                            (Long) this.getView().getFormShowParameter().getCustomParam("nodeEntryId");

                        Long resource =
                            (Long) this.getView().getFormShowParameter().getCustomParam("resource");

                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entryId,
                            "phm_process_node", "node_status");

                        if (!RunningState.RUNNING.getValue()
                            .equals(dynamicObject.getString("node_status"))) {
                            throw new KDBizException(ResManager.loadKDString("\"节点状态\"为进行中或通过事件处理才可进行反审核。",
                                "WorkbenchBillPlugin_8", "mmc-phm-formplugin", new Object[0]));
                        }

                        ProcessUpdateUtil.updateTaskProgress(entryId, resource, -1, "1");

                    }
                } else {
                    Long entryId =
                        (Long) this.getView().getFormShowParameter().getCustomParam("nodeEntryId");
                    Long resource =
                        (Long) this.getView().getFormShowParameter().getCustomParam("resource");
                    // With nodeOrgStatus present, progress is lowered unless it is the completed
                    // value, which matches the condition in actionAudit.
                    if (!RunningState.COMPLETED.getValue().equals(nodeOrgStatus)) {
                        ProcessUpdateUtil.updateTaskProgress(entryId, resource, -1, "1");
                    }
                }
            } catch (Exception exception) {
                txHandle.markRollback();
                throw new KDBizException(exception, PHMErrorCode.bizException,
                    new Object[] {exception.getMessage()});
            }
        }
        // The button state and the success message come only after the transaction closes. The
        // early return for a history that is not audited skips them, as does any exception.
        this.setStatus(StatusEnum.SAVE.getValue());
        this.getView().showSuccessNotification(ResManager.loadKDString("反审核成功。", "WorkbenchBillPlugin_9",
            "mmc-phm-formplugin", new Object[0]));
    }

    /**
     * 
     * 描述：构建新的流程资源数据。
     * 
     */
    private DynamicObject newResourceData() {
        // Fields come from the custom parameters and the current request context. resource_data
        // points to the model's current history, and in this file this method is called only after
        // the parent's save or submit.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        MainEntityType dt = EntityMetadataCache.getDataEntityType("phm_process_resources");
        DynamicObject dynamicObject = new DynamicObject(dt);
        dynamicObject.set("entry_node", formShowParameter.getCustomParam("nodeEntryId"));
        dynamicObject.set("resource_datatype", "phm_filldata_history");
        dynamicObject.set("resource_data", this.getModel().getValue("history"));
        dynamicObject.set("resource_type", "phm_billtemp");
        dynamicObject.set("resource_number", formShowParameter.getCustomParam("resource"));
        dynamicObject.set("resource_modifier", Long.parseLong(RequestContext.get().getUserId()));
        dynamicObject.set("resource_modifytime", new Date());
        dynamicObject.set("resource_processhistory",
            formShowParameter.getCustomParam("processHistoryId"));
        dynamicObject.set("entry_node", formShowParameter.getCustomParam("nodeEntryId"));
        dynamicObject.set("resource_dealtype", formShowParameter.getCustomParam("dealType"));
        dynamicObject.set("resource_org", RequestContext.get().getOrgId());
        // role is read as a JSON list of ids, and only the first becomes resource_role. When the
        // parameter is absent the field stays unset.
        Object role = this.getView().getFormShowParameter().getCustomParam("role");
        if (role != null) {
            List<Long> list = SerializationUtils.fromJsonStringToList(role.toString(), Long.class);
            dynamicObject.set("resource_role", list.get(0));
        }
        
        return dynamicObject;
    }

    private DynamicObject getResourceData(Object processResourceId) {
        Object dataTemplateHistoryId = this.getModel().getValue("history");
        MainEntityType dt = EntityMetadataCache.getDataEntityType("phm_process_resources");
        // Builds an entity around the given primary key instead of loading it, so no read is made.
        // Callers pass it to SaveServiceHelper.update to refresh the history link, modifier and
        // modify time.
        DynamicObject dynamicObject = new DynamicObject(dt, processResourceId);
        dynamicObject.set("resource_data", dataTemplateHistoryId);
        dynamicObject.set("resource_modifier", Long.parseLong(RequestContext.get().getUserId()));
        dynamicObject.set("resource_modifytime", new Date());
        return dynamicObject;
    }

    private void updateResourceData(Object processResourceId, StatusEnum statusEnum) {
        DynamicObject dynamicObject = this.getResourceData(processResourceId);
        // Adds the status to the keyed entity from getResourceData before the update.
        dynamicObject.set("resource_status", statusEnum.getValue());
        SaveServiceHelper.update(dynamicObject);
    }

    private void clearErrorMsg(String errorType) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object processResourceId = formShowParameter.getCustomParam("processResourceId");
        // The resource id is kept only for the automatic-audit type. Every other type, null
        // included, clears without it. This reads the show parameter, not the page cache.
        if (!StringUtils.equals(ProcessErrorTypeEnum.AUTO_AUDIT_ERR.getValue(), errorType)) {
            processResourceId = null;
        }
        Long historyId = (Long) formShowParameter.getCustomParam("processHistoryId");
        Long nodeId = (Long) formShowParameter.getCustomParam("nodeEntryId");
        Long resourceId = (Long) formShowParameter.getCustomParam("resource");

        // For the load type, a query first looks for an enabled load log on this history, node,
        // template resource type and resource. With none there is nothing to clear, and the
        // process error is not cleared either.
        if (StringUtils.equals(ProcessErrorTypeEnum.AUTO_LOAD_ERR.getValue(), errorType)) {
            QFilter qFilter = new QFilter("history", "=", historyId);
            qFilter.and(new QFilter("errortype", "=", ProcessErrorTypeEnum.AUTO_LOAD_ERR.getValue()));
            qFilter.and(new QFilter("node", "=", nodeId));
            qFilter.and(new QFilter("resourcetype", "=", ResourceTypeEnum.DATETEMP.getValue()));
            qFilter.and(new QFilter("resource", "=", resourceId));
            qFilter.and(new QFilter("enable", "=", "1"));
            boolean exists = QueryServiceHelper.exists("phm_process_calclog", qFilter.toArray());
            if (!exists)
                return;
        }

        // Only the first role is used. Example: a list [5] whose element is an Integer gives
        // roleId 5. An element of any other type, or no roles, gives 0.
        List<Object> roleIds = (List<Object>) formShowParameter.getCustomParam("role");
        Object roleid = null;
        if(roleIds != null && !roleIds.isEmpty()) {
        	roleid = roleIds.get(0);
        }
        Long roleId;
        if (roleid instanceof Integer) {
            roleId = Long.parseLong(roleid.toString());
        } else
            roleId = 0L;
        Long nodeResourceId = null;
        // A non-null resource id occurs only for the automatic-audit type. It is cast to Long
        // unless it is an Integer, in which case null is passed.
        if (!(processResourceId instanceof Integer)) {
            nodeResourceId = (Long) processResourceId;
        }
        ProcessCalcLogService.clearErrorLog(errorType, historyId, nodeId, nodeResourceId, resourceId,
            roleId);
        String isCopy = (String) this.getView().getFormShowParameter().getCustomParam("isCopy");

        // Outside copy runs, ProcessCalcLogService.clearProcessError is also called for the whole
        // process history.
        if (StringUtils.isEmpty(isCopy)) {
            ProcessCalcLogService.clearProcessError(historyId);
        }
    }

    /**
     * Builds one manual error log for the failed action through a new ProcessCalcLogService.
     * createErrorLog fills it, then clearCurrentErrorLog runs, and insertErrorLog stores it, in
     * that order.
     */
    private void addErrorMsg(Exception execption, ProcessErrorTypeEnum errorType) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Unlike clearErrorMsg, the resource id comes from the page cache, so a record created by
        // this form's own save or submit is included.
        String processResourceId = this.getPageCache().get("processResourceId");

        Long historyId = (Long) formShowParameter.getCustomParam("processHistoryId");

        Long tempHistoryId = (Long) this.getModel().getValue("history");

        Long nodeId = (Long) formShowParameter.getCustomParam("nodeEntryId");
        Long resourceId = (Long) formShowParameter.getCustomParam("resource");
        // Each role value passes through String.valueOf and Long.parseLong, so an Integer 3 and a
        // Long 7 both become Long values 3 and 7.
        List<Object> roleIds = (List<Object>) formShowParameter.getCustomParam("role");
        // As in clearErrorMsg, an absent role parameter is tolerated and yields an empty list.
        List<Long> roleIDs = roleIds == null ? new ArrayList<>() :
            roleIds.stream().map(item -> Long.parseLong(String.valueOf(item))).collect(Collectors.toList());
        Long nodeResourceId = null;
        if (!StringUtils.isBlank(processResourceId)) {
            nodeResourceId = Long.valueOf(processResourceId);
        }
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String userName = RequestContext.get().getUserName();
        DynamicObjectCollection roles = (DynamicObjectCollection) this.getModel().getValue("role");
        DynamicObject role = null;
        if (roles != null && !roles.isEmpty()) {
        	role = roles.get(0);
        }
        // The role name comes from the first row of the model's role collection, through its
        // fbasedataid base data. With no rows, a localized process-owner label is used.
        String roleName = role == null ?  ResManager.loadKDString("流程负责人", "WorkbenchBillPlugin_10", "mmc-phm-formplugin", new Object[0]) : role.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue();

        String nodeName = ProcessCalcLogService.getNodeName(nodeId);

        String resourceName = (String) this.getModel().getValue("resname");

        String resourceNumber = (String) this.getModel().getValue("resnumber");

        ProcessCalcLogService service = new ProcessCalcLogService();

        String resourceVersionNumber = null;

        // A version number is looked up only for a non-null, non-zero history id. A missing record
        // leaves it null.
        if (tempHistoryId != null && tempHistoryId != 0) {
            QFilter qFilter = new QFilter("id", "=", tempHistoryId);
            DynamicObject history = QueryServiceHelper.queryOne("phm_filldata_history", "number",
                qFilter.toArray());
            resourceVersionNumber = history == null ? null : history.getString("number");
        }
        service.createErrorLog(errorType, DealTypeEnum.MANUAL, historyId, nodeId, nodeName,
            nodeResourceId, ResourceTypeEnum.DATETEMP.getValue(), resourceId, resourceName,
            resourceVersionNumber, resourceNumber, roleIDs, roleName, userId, userName, null,
            ProcessCalcLogService.getExceptionMsg(execption), null, null);
        service.clearCurrentErrorLog();
        service.insertErrorLog();
    }

    private void updateTaskStatus() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String sourceType = (String) formShowParameter.getCustomParam("sourceType");
        // Only forms opened with sourceType "task" have a task row to update. The node entry and
        // resource parameters must then be present, because they are unboxed.
        if (!"task".equals(sourceType)) {
            return;
        }
        long nodeEntryId = (long) formShowParameter.getCustomParam("nodeEntryId");
        long resourceId = (long) formShowParameter.getCustomParam("resource");
        DynamicObject task = BusinessDataServiceHelper.loadSingle("phm_process_task", "task_status",
            new QFilter[] {new QFilter("entry_node", "=", nodeEntryId),
                new QFilter("datasourceid", "=", resourceId)});
        // The task is found by node entry and data source id. An unprocessed task moves to
        // processing on save or submit, and a task in any other status is left as it is.
        String status = task.getString("task_status");
        if (TaskStatusEnum.UNPROCESS.getValue().equals(status)) {
            task.set("task_status", TaskStatusEnum.PROCESSING.getValue());
            SaveServiceHelper.update(task);
        }
    }
}
