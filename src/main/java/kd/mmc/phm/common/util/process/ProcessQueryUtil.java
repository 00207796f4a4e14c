/*
 * Reads the run state of a process node: its earliest event, and whether its tasks are all done.
 */
package kd.mmc.phm.common.util.process;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.phm.common.enums.TaskStatusEnum;

/**
 * 业务流程运行数据的查询
 */
public class ProcessQueryUtil {

    private ProcessQueryUtil() {
    }

    /**
     * 节点发起的第一个事件（状态变更 statuschange、发起节点状态 nodestatus），没有事件时为 null
     */
    public static DynamicObject queryNodeFirstEvent(long nodeEntryId) {
        // Sorted by id with a limit of one, so the event with the smallest id is returned.
        DynamicObjectCollection events = QueryServiceHelper.query("phm_process_event", "statuschange, nodestatus",
                new QFilter[]{new QFilter("entry_node", "=", nodeEntryId)}, "id", 1);
        return events.isEmpty() ? null : events.get(0);
    }

    /**
     * 节点的任务是否都已完成
     */
    public static boolean queryNodeFinish(Long nodeEntryId) {
        // True when no task of the node has a status other than completed, which includes a node
        // with no tasks.
        return !QueryServiceHelper.exists("phm_process_task", new QFilter[]{new QFilter("entry_node", "=", nodeEntryId),
                new QFilter("task_status", "<>", TaskStatusEnum.COMPLETED.getValue())});
    }
}
