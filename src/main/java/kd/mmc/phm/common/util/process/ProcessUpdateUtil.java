/*
 * Moves a running process forward. updateTaskProgress advances one task's "done/total" progress
 * and reports whether the node's manual tasks are finished while wait tasks remain. startWaitTask
 * completes those wait tasks and, unless it is called from event handling, completes the node once
 * no task is left open. Completing a node through updateNodeStatusByNodeEntryId starts each child
 * node whose parents are all complete and creates its tasks with createNodeTasks, and
 * processFinish marks the process history completed when every node is. State passes between these
 * steps only through the task and node records, which are reloaded from storage at each step.
 */
package kd.mmc.phm.common.util.process;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.enums.DealTypeEnum;
import kd.mmc.phm.common.enums.RunningState;
import kd.mmc.phm.common.enums.TaskStatusEnum;
import kd.mmc.phm.common.util.FlowUtils;

/**
 * 业务流程运行数据的更新：任务进度（phm_process_task.taskprogress，"已完成数/总数"）、节点状态、流程完成、等待任务
 */
public class ProcessUpdateUtil {

    /** 任务进度已更新 */
    public static final int PROGRESS_UPDATED = 1;
    /** 节点的手工任务均已完成，等待任务可以开始 */
    public static final int START_WAIT_TASK = 2;

    private static final String TASK = "phm_process_task";
    private static final String TASK_FIELDS = "taskprogress,task_status,task_dealtype";

    private ProcessUpdateUtil() {
    }

    /**
     * 节点中该资源的任务的进度加上 step：进度满时任务已完成，否则任务为 unfinishedStatus。
     * 没有任务时为 0；任务完成后节点的手工任务都已完成且还有未完成的等待任务时为 2，否则为 1
     */
    public static int updateTaskProgress(Long nodeEntryId, Long resourceId, int step, String unfinishedStatus) {
        // Tasks are ordered by id, and only the first one for this resource in the node is
        // changed.
        DynamicObject[] tasks = BusinessDataServiceHelper.load(TASK, TASK_FIELDS, new QFilter[]{
                new QFilter("entry_node", "=", nodeEntryId), new QFilter("datasourceid", "=", resourceId)}, "id");
        if (tasks.length == 0) {
            return 0;
        }
        DynamicObject task = tasks[0];
        int[] progress = progress(task);
        // The new count is kept between 0 and the total: "2/5" with step 4 gives "5/5" and
        // completes the task, while "1/5" with step -3 gives "0/5" with unfinishedStatus.
        int done = Math.max(0, Math.min(progress[1], progress[0] + step));
        task.set("taskprogress", done + "/" + progress[1]);
        task.set("task_status", done >= progress[1] ? TaskStatusEnum.COMPLETED.getValue() : unfinishedStatus);
        SaveServiceHelper.update(task);
        boolean manualDone = true;
        boolean waiting = false;
        // The node's tasks are reloaded after the save, so the task just updated is judged by its
        // new status; a node with no manual tasks counts as manually done.
        for (DynamicObject other : nodeTasks(nodeEntryId)) {
            boolean completed = TaskStatusEnum.COMPLETED.getValue().equals(other.getString("task_status"));
            if (DealTypeEnum.WAIT.getName().equals(other.getString("task_dealtype"))) {
                waiting |= !completed;
            } else {
                manualDone &= completed;
            }
        }
        // A step of zero or less never reports START_WAIT_TASK, even when the node's tasks would
        // allow it.
        return step > 0 && manualDone && waiting ? START_WAIT_TASK : PROGRESS_UPDATED;
    }

    /**
     * 节点的等待任务结束等待而完成；不是由事件处理时（fromEvent 为 false），节点的任务都已完成则节点完成、流程向后推进
     */
    public static void startWaitTask(Long nodeEntryId, boolean fromEvent) {
        for (DynamicObject task : nodeTasks(nodeEntryId)) {
            if (DealTypeEnum.WAIT.getName().equals(task.getString("task_dealtype"))) {
                // The wait task is filled up to its own total, so "0/3" becomes "3/3".
                int total = progress(task)[1];
                task.set("taskprogress", total + "/" + total);
                task.set("task_status", TaskStatusEnum.COMPLETED.getValue());
                SaveServiceHelper.update(task);
            }
        }
        // With fromEvent true, only the wait tasks are completed, and the node and process are
        // left as they are.
        if (!fromEvent && ProcessQueryUtil.queryNodeFinish(nodeEntryId)) {
            updateNodeStatusByNodeEntryId(nodeEntryId, RunningState.COMPLETED.getValue());
            processFinish(BusinessDataServiceHelper.loadSingle(nodeEntryId, "phm_process_node", "historyid")
                    .getLong("historyid_id"));
        }
    }

    /**
     * 流程节点的状态；节点完成时记下完成时间，前置节点均已完成的未开始的后续节点开始进行并生成任务
     */
    public static void updateNodeStatusByNodeEntryId(Long nodeEntryId, String status) {
        DynamicObject node = BusinessDataServiceHelper.loadSingle(nodeEntryId, "phm_process_node");
        String completed = RunningState.COMPLETED.getValue();
        node.set("node_status", status);
        Date now = new Date();
        // Any status other than completed is only saved: no finish time is set and no child node
        // is started.
        if (!completed.equals(status)) {
            SaveServiceHelper.save(new DynamicObject[]{node});
            return;
        }
        node.set("node_finishtime", now);
        SaveServiceHelper.save(new DynamicObject[]{node});
        DynamicObject history = node.getDynamicObject("historyid");
        Map<String, DynamicObject> nodes = new HashMap<>();
        // Nodes of the same process history are keyed by their nodeid in the flow graph, so graph
        // ids can be matched to saved records.
        for (DynamicObject other : BusinessDataServiceHelper.load("phm_process_node", "id,nodeid,node_status,node_createtime",
                new QFilter[]{new QFilter("historyid", "=", history.getPkValue())})) {
            nodes.put(other.getString("nodeid"), other);
        }
        String graph = history.getString("data_tag");
        Map<String, List<String>> parentRelations = FlowUtils.getParentRelations(graph);
        for (String childId : FlowUtils.getChildRelations(graph).getOrDefault(node.getString("nodeid"), Collections.emptyList())) {
            DynamicObject child = nodes.get(childId);
            // A child starts only when it has a record, is still in the prepare state, and every
            // parent either has no record or is completed; a child that is already running is left
            // as it is.
            boolean ready = child != null && RunningState.PREPARE.getValue().equals(child.getString("node_status"))
                    && parentRelations.get(childId).stream()
                    .allMatch(parentId -> nodes.get(parentId) == null || completed.equals(nodes.get(parentId).getString("node_status")));
            if (ready) {
                child.set("node_status", RunningState.RUNNING.getValue());
                child.set("node_createtime", now);
                SaveServiceHelper.update(child);
                // Tasks come from the flow definition's entry with the same nodeid; the definition
                // is loaded again for each child that starts.
                DynamicObject define = BusinessDataServiceHelper.loadSingle(history.get("flowdefine_id"), "phm_flow_define");
                for (DynamicObject nodeEntry : define.getDynamicObjectCollection("flownodeentryentity")) {
                    if (childId.equals(nodeEntry.getString("nodeid"))) {
                        createNodeTasks(history.getPkValue(), child.getPkValue(), nodeEntry);
                    }
                }
            }
        }
    }

    /**
     * 节点开始进行时生成它的任务：流程模板中该节点（nodeEntry）的每个交付物一条
     */
    public static void createNodeTasks(Object historyId, Object nodeEntryId, DynamicObject nodeEntry) {
        DynamicObjectCollection resources = nodeEntry.getDynamicObjectCollection("resourcesubentryentity");
        // One task is created for each deliverable of the node entry, and all are saved in a
        // single call; an entry without deliverables saves an empty array.
        DynamicObject[] tasks = new DynamicObject[resources.size()];
        for (int i = 0; i < tasks.length; i++) {
            DynamicObject resource = resources.get(i);
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject(TASK);
            task.set("task_processhistory", historyId);
            task.set("entry_node", nodeEntryId);
            task.set("datasource", resource.getString("resourcetype"));
            // The resource id is written both as datasourceid, which updateTaskProgress filters
            // on, and as task_resource.
            task.set("datasourceid", resource.get("resource_id"));
            task.set("task_resource", resource.get("resource_id"));
            task.set("deliverablesnumber", resource.getString("deliverablesnumber"));
            task.set("task_dealtype", resource.getString("dealtype"));
            DynamicObjectCollection users = task.getDynamicObjectCollection("depersonliable");
            for (DynamicObject user : resource.getDynamicObjectCollection("depersonliable")) {
                // Each responsible person of the deliverable is copied as a new row of the task's
                // own depersonliable collection.
                users.addNew().set("fbasedataid", user.get("fbasedataid"));
            }
            tasks[i] = task;
        }
        SaveServiceHelper.save(tasks);
    }

    /**
     * 流程版本的节点全部完成时流程版本完成
     */
    public static void processFinish(Long processHistoryId) {
        String completed = RunningState.COMPLETED.getValue();
        // allMatch is true on an empty stream, so a history with no node records is also marked
        // completed.
        boolean finished = QueryServiceHelper.query("phm_process_node", "node_status",
                new QFilter[]{new QFilter("historyid", "=", processHistoryId)}).stream()
                .allMatch(node -> completed.equals(node.getString("node_status")));
        if (finished) {
            DynamicObject history = BusinessDataServiceHelper.loadSingle(processHistoryId, "phm_process_history");
            history.set("status", completed);
            SaveServiceHelper.save(new DynamicObject[]{history});
        }
    }

    private static DynamicObject[] nodeTasks(Long nodeEntryId) {
        return BusinessDataServiceHelper.load(TASK, TASK_FIELDS, new QFilter[]{new QFilter("entry_node", "=", nodeEntryId)});
    }

    /** 任务进度的已完成数与总数 */
    private static int[] progress(DynamicObject task) {
        String[] parts = task.getString("taskprogress").split("/");
        // taskprogress must read "done/total" with integers on both sides; any other text makes
        // the indexing or parseInt throw.
        return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())};
    }
}
