// Stand-in for the workflow service's factory: the workflow service over the stand-in task records
// (wf_task: businesskey, processingpage, participant users), which the shell can store with `data`.
package kd.bos.workflow.service.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.WorkflowService;

public class ServiceFactory {

    private static final WorkflowService WORKFLOW = new WorkflowService() {

        @Override
        public Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("wf_task", new QFilter[]{
                new QFilter("businesskey", "=", businessKey), new QFilter("participant.fbasedataid", "=", userId)}, "id", 1);
            return ids.isEmpty() ? null : (Long) ids.get(0);
        }

        @Override
        public TaskInfo findTaskById(Long taskId) {
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "wf_task");
            return task == null ? null : new TaskInfo(taskId, task.getString("businesskey"), task.getString("processingpage"));
        }
    };

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        if (serviceClass == WorkflowService.class) {
            return (T) WORKFLOW;
        }
        throw new IllegalArgumentException("no workflow service " + serviceClass.getName());
    }
}
