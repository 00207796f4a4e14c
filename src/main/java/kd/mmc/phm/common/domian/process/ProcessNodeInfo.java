/*
 * Holds one node in process monitoring: its id, name, status, progress and task completion rate.
 */
package kd.mmc.phm.common.domian.process;

/**
 * 流程监控中节点的信息：节点 id、名称、状态、进度与任务完成率
 */
public class ProcessNodeInfo {

    private String id;
    private String name;
    private String status;
    /**
     * Progress and the completion rate are kept as text, so any number formatting is up to the
     * code that sets them.
     */
    private String progress;
    private String taskCompleteScale;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getTaskCompleteScale() {
        return taskCompleteScale;
    }

    public void setTaskCompleteScale(String taskCompleteScale) {
        this.taskCompleteScale = taskCompleteScale;
    }
}
