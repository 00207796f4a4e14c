// Stand-in for the workflow service's API: the tasks of the workflow engine.
package kd.bos.workflow.service;

import kd.bos.workflow.engine.task.TaskInfo;

public interface WorkflowService {

    /** The task of the business object (its key) that the user takes part in, or null. */
    Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId);

    /** The task of that id, or null. */
    TaskInfo findTaskById(Long taskId);
}
