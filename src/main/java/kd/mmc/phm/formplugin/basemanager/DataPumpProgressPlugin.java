/*
 * Starts a batch of data-copy executions for the trigger numbers in the "triggerNumbers" custom
 * parameter and tracks them in a progress dialog. A confirmed OK starts the progress bar. Its
 * first onProgress tick creates a task id and runs execute on a shared five-thread pool, which
 * backs up tables, launches the batch and caches the execution numbers. Later ticks query
 * isc_data_copy_execution for those numbers, update the bar and labels, and close with a parent
 * notification on completion, cancellation or failure. Ticks, the worker and the cancel button
 * share state through the page-cache keys taskid, execution, cancel and exception.
 */
package kd.mmc.phm.formplugin.basemanager;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.mmc.phm.common.ExecutionResult;
import kd.mmc.phm.common.util.DataCopyTaskUtil;
import kd.mmc.phm.common.util.DataTableCompareUtils;

/**
 * 数据抽取进度插件
 *
 **/
public class DataPumpProgressPlugin extends AbstractFormPlugin implements ProgresssListener{

    private static final String KEY_OK = "ok";

    private static final String KEY_CANCEL = "cancel";

    private static final String KEY_RUN_INBACK = "runinback";

    /**
     * Compared with the confirm dialog's result value; only this value starts the run in
     * confirmCallBack.
     */
    private static final String KEY_YES = "Yes";

    /**
     * These four count keys name both the isc_data_copy_execution fields summed in
     * getExecutionResult and the label controls filled in setProgressTip.
     */
    private static final String TOTAL_COUNT = "total_count";

    private static final String IGNORED_COUNT = "ignored_count";

    private static final String SUCCESS_COUNT = "success_count";

    private static final String FAILED_COUNT = "failed_count";

    /**
     * Each record's state field goes into the set handed to ExecutionResult.
     */
    private static final String STATE = "state";

    private static final String KEY_TOOLBARAP = "toolbarap";

    private static final String KEY_PROGRESSBAR = "progressbarap";

    /**
     * Page-cache keys: taskid is set on the first progress tick and marks the run as launched,
     * execution holds the JSON list of execution numbers written by the worker thread, and cancel
     * holds "true" once the user asks to cancel.
     */
    private static final String CACHEKEY_TASKID = "taskid";
    private static final String CACHEKEY_EXECUTION = "execution";
    private static final String CACHEKEY_CANCEL = "cancel";
    /**
     * 执行线程池
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool(DataPumpProgressPlugin.class.getSimpleName(), 5);

    private static final Log LOG = LogFactory.getLog(DataPumpProgressPlugin.class);

    /**
     * Entity whose records are looked up by number, both to poll progress and to find the ids to
     * cancel.
     */
    private static final String ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Run-in-background stays disabled until a run is confirmed, when confirmCallBack enables
        // it.
        this.getView().setEnable(Boolean.FALSE, KEY_RUN_INBACK);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(KEY_TOOLBARAP);
        // 注册进度条事件
        ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
        // Every progress-bar tick calls onProgress, which both launches the run and polls it.
        progressBar.addProgressListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // OK only asks for confirmation; the run starts later, from confirmCallBack and the first
        // progress tick.
        if (StringUtils.equals(KEY_OK, evt.getItemKey())) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(KEY_OK, this);
            this.getView().showConfirm(ResManager
                            .loadKDString("确定执行选定的抽取任务吗？", "DataPumpProgressPlugin_0", "mmc-phm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, confirmCallBackListener);
        } else if (StringUtils.equals(KEY_CANCEL, evt.getItemKey())) {
            // With no task id the run was never launched, so there is nothing to cancel and the
            // dialog just closes.
            if (StringUtils.isBlank(getTaskId())) {
                this.getView().close();
            } else {
                ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
                progressBar.setPercent(progressBar.getPercent(), ResManager
                        .loadKDString("正在撤销...", "DataPumpProgressPlugin_1", "mmc-phm-formplugin", new Object[0]));
                // 标记已撤销
                cancel();
                //真正撤销
                QFilter[] filters = new QFilter("number", "in", getExecutionNumber()).toArray();
                // Each execution whose number the worker cached is looked up by primary key and
                // cancelled through the isc ISCDataCopyService. Until the worker has stored
                // numbers, the filter receives an empty list.
                List<Object> executionIds = QueryServiceHelper.queryPrimaryKeys(ISC_DATA_COPY_EXECUTION, filters, null, -1);
                for (Object executionId : executionIds) {
                    DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "cancelExecution", new Object[]{executionId});
                }
            }
        } else {
            this.getView().close();
        }
    }

    /**
     * Read by onProgress. Once this is set, the percentage and count labels stop updating, but
     * polling goes on until the executions report cancellation.
     */
    private void cancel(){
        this.getPageCache().put(CACHEKEY_CANCEL, "true");
    }

    private boolean isCancel(){
        String json = this.getPageCache().get(CACHEKEY_CANCEL);
        // Only a stored value that parses as true counts; a missing key means not cancelled.
        return Objects.nonNull(json) && Boolean.parseBoolean(json);
    }

    /**
     * The work runs on the pool thread, so progress ticks keep polling while the batch is
     * launched.
     */
    private void execute() {
        Object numberArray = this.getView().getFormShowParameter().getCustomParam("triggerNumbers");
        // Round-trips the custom parameter through JSON to turn whatever list the show parameter
        // holds into a List of strings.
        List<String> triggerNumbers = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(numberArray), List.class);
        threadPool.execute(() -> {
            List<String> executionNumbers = new ArrayList<>(triggerNumbers.size());
            LOG.info(ResManager.loadKDString("开始执行数据抽取手工抽取, triggerNumbers: {}", "DataPumpProgressPlugin_2", "mmc-phm-formplugin", new Object[0]), triggerNumbers);
            // 抽取前先处理备份表
            boolean compared;
            try {
                // A backup failure aborts before any execution starts. The "exception" flag tells
                // the next tick to stop the bar, close the dialog and report failure.
                compared = DataTableCompareUtils.beforeCompareTable(triggerNumbers);
            } catch (Exception e) {
                LOG.error(ResManager.loadKDString("数据抽取备份表失败: ", "DataPumpProgressPlugin_3", "mmc-phm-formplugin", new Object[0]) + e.getMessage(), e);
                this.getPageCache().put("exception","1");
                return;
            }
            LOG.info(ResManager.loadKDString("数据抽取手工抽取备份表逻辑完成, 开始执行启动方案, triggerNumbers: {}, compared: {}", "DataPumpProgressPlugin_4", "mmc-phm-formplugin", new Object[0]), triggerNumbers, compared);
            // Each result map carries a success flag. Successful ones give an execution_number to
            // track. Failed ones are only logged with their trigger_number and msg, so they add
            // nothing to the progress counts.
            List<Map<String, Object>> results = DataCopyTaskUtil.executeBatch(triggerNumbers);
            for (Map<String, Object> result : results) {
                if ((boolean) result.get("success")) {
                    String exeNumber = (String) result.get("execution_number");
                    executionNumbers.add(exeNumber);
                } else {
                    LOG.warn(ResManager.loadKDString("执行启动方案: ", "DataPumpProgressPlugin_5", "mmc-phm-formplugin", new Object[0]) + result.get("trigger_number")
                            + ResManager.loadKDString("  失败， 错误信息：", "DataPumpProgressPlugin_6", "mmc-phm-formplugin", new Object[0]) + result.get("msg"));
                }
            }
            // Until this write, polling ticks read an empty execution list.
            this.setExecutionNumbers(executionNumbers);
            // The single "number" custom parameter is used here, not the triggerNumbers list; it
            // names the trigger whose data-pump info is updated after launch.
            String triggerNumber = (String) this.getView().getFormShowParameter().getCustomParam("number");
            DataCopyTaskUtil.updateDataPumpInfoByNumber(triggerNumber);
        });
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent args) {
        super.confirmCallBack(args);

        IFormView fv = this.getView();
        IPageCache pc = fv.getPageCache();
        // With no page cache the flag defaults to "false". Otherwise a missing key gives null,
        // which also fails the "true" check below.
        String isUnitTest = pc == null ? "false" : pc.get("isUnitTest");

        if (StringUtils.equals(KEY_OK, args.getCallBackId())) {
            if (StringUtils.equals(KEY_YES, args.getResultValue())) {
                ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
                progressBar.start();
                this.getView().setEnable(Boolean.FALSE, KEY_OK);
                // OK is disabled so the batch cannot be launched twice, and run-in-background
                // becomes available.
                this.getView().setEnable(Boolean.TRUE, KEY_RUN_INBACK);
                progressBar.setPercent(0, ResManager.loadKDString("正在执行...", "DataPumpProgressPlugin_7", "mmc-phm-formplugin", new Object[0]));
                // When isUnitTest is "true", ten ticks are driven on this thread, one second
                // apart, by calling onProgress directly with an event for the bar.
                if (StringUtils.equalsIgnoreCase(isUnitTest, "true")) {
                    try {
                        ProgressEvent pe = new ProgressEvent(progressBar);
                        int maxLoop = 10;
                        for (int index = 0; index < maxLoop; index++) {
                            Thread.sleep(1000);
                            this.onProgress(pe);
                        }
                    } catch (Exception exc) {
                        LOG.error(exc);
                    }
                }
            }
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // 首次触发时启动抽取任务
        if (StringUtils.isBlank(this.getTaskId())) {
            this.setTaskId(DBServiceHelper.genStringId());
            this.execute();
        } else {
            //如果 exception == 1 ,关闭进度条
            String exception = this.getPageCache().get("exception");
            // Any stored value counts, since only the worker's backup failure writes this key.
            if(exception != null){
                ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
                progressBar.stop();
                this.getView().close();
                this.getView().getParentView().showErrorNotification(ResManager.loadKDString("执行失败, 请联系管理员查看原因。", "DataPumpProgressPlugin_8", "mmc-phm-formplugin", new Object[0]));
                this.getView().sendFormAction(this.getView().getParentView());
                return;
            }
            ExecutionResult executionResult = getExecutionResult();
            // After a cancel request the bar and labels are frozen. The state checks below still
            // run, so the dialog closes once the executions report cancellation.
            if(!isCancel()){
                int progress = this.getProgress(executionResult);
                // Capped at 99 so that only the completed branch shows 100. For example, 200 total
                // with 150 succeeded and 50 failed computes 100, but the bar shows 99% until the
                // state says completed.
                if (progress >= 100) {
                    progress = 99;
                }
                progressEvent.setProgress(progress);
                progressEvent.setText(progress + "%");
                this.setProgressTip(executionResult);
            }
            // Completion is checked first, so it takes precedence over the cancel and failure
            // branches and also refreshes the parent.
            if (executionResult.isCompleted()) {
                progressEvent.setProgress(100);
                this.getView().close();
                this.getView().getParentView().invokeOperation("refresh");
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("执行成功。", "DataPumpProgressPlugin_9", "mmc-phm-formplugin", new Object[0]), 2000);
                this.getView().sendFormAction(this.getView().getParentView());
            } else if(executionResult.isCancel()) {
                ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
                progressBar.stop();
                this.getView().close();
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("撤销成功。", "DataPumpProgressPlugin_10", "mmc-phm-formplugin", new Object[0]), 2000);
                this.getView().sendFormAction(this.getView().getParentView());
            } else if (executionResult.isFailed()) {
                ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
                progressBar.stop();
                this.getView().close();
                this.getView().getParentView().showErrorNotification(ResManager.loadKDString("执行失败, 请联系管理员查看原因。", "DataPumpProgressPlugin_8", "mmc-phm-formplugin", new Object[0]));
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }

    private ExecutionResult getExecutionResult() {
        // Aggregates all execution records of this run into one result.
        DynamicObjectCollection queryResults = QueryServiceHelper.query(ISC_DATA_COPY_EXECUTION,
                "total_count, success_count, failed_count, ignored_count, state",
                new QFilter[]{new QFilter("number", "in", this.getExecutionNumber())});
        int totalCount = 0;
        int ignoredCount = 0;
        int successCount = 0;
        int failedCount = 0;
        Set<String> stateSet = new HashSet<>();
        for (DynamicObject queryResult : queryResults) {
            // Counts are read as strings, parsed and summed across records. States go into a set,
            // so each distinct state appears once.
            totalCount += Integer.parseInt(queryResult.getString(TOTAL_COUNT));
            ignoredCount += Integer.parseInt(queryResult.getString(IGNORED_COUNT));
            successCount += Integer.parseInt(queryResult.getString(SUCCESS_COUNT));
            failedCount += Integer.parseInt(queryResult.getString(FAILED_COUNT));
            stateSet.add(queryResult.getString(STATE));
        }
        return new ExecutionResult(totalCount, ignoredCount, successCount, failedCount, stateSet);
    }

    private int getProgress(ExecutionResult executionResult) {
        // 尚无执行记录时进度为0
        if (executionResult.getTotalCount() <= 0) {
            return 0;
        }
        // Integer division truncates: 7 of 30 processed gives 700 / 30 = 23.
        return  ((executionResult.getIgnoredCount() +  executionResult.getSuccessCount() + executionResult.getFailedCount()) * 100) / executionResult.getTotalCount();
    }

    private void setProgressTip(ExecutionResult executionResult) {
        // The label controls share their keys with the count fields.
        Label totalLabel = this.getView().getControl(TOTAL_COUNT);
        Label ignoredLabel = this.getView().getControl(IGNORED_COUNT);
        Label successLabel = this.getView().getControl(SUCCESS_COUNT);
        Label failedLabel = this.getView().getControl(FAILED_COUNT);
        totalLabel.setText(String.valueOf(executionResult.getTotalCount()));
        ignoredLabel.setText(String.valueOf(executionResult.getIgnoredCount()));
        successLabel.setText(String.valueOf(executionResult.getSuccessCount()));
        failedLabel.setText(String.valueOf(executionResult.getFailedCount()));
    }

    private void setTaskId(String taskId) {
        this.getPageCache().put(CACHEKEY_TASKID, taskId);
    }

    private String getTaskId() {
        return this.getPageCache().get(CACHEKEY_TASKID);
    }

    /**
     * Stored as JSON because the page cache holds strings. It is written from the worker thread
     * and read on each tick.
     */
    private void setExecutionNumbers(List<String> executionNumbers) {
        LOG.info(ResManager.loadKDString("执行结果编码集：", "DataPumpProgressPlugin_11", "mmc-phm-formplugin", new Object[0]) + executionNumbers);
        this.getPageCache().put(CACHEKEY_EXECUTION, SerializationUtils.toJsonString(executionNumbers));
    }

    private List<String> getExecutionNumber() {
        String executionStr = this.getPageCache().get(CACHEKEY_EXECUTION);
        // A missing or blank entry yields an empty list, which the query filters and the cancel
        // loop then receive.
        return StringUtils.isBlank(executionStr) ? new ArrayList<>() : SerializationUtils.fromJsonString(executionStr,
                List.class);
    }
}
