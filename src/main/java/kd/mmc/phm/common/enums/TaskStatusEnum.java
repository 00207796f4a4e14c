/*
 * Maps each process task status to a numeric string from "0" to "2"; getValue returns that string
 * for storing or comparing against the task status field.
 */
package kd.mmc.phm.common.enums;

/**
 * 流程任务的状态，值为流程任务（phm_process_task.task_status）的取值
 */
public enum TaskStatusEnum {
    /** 未处理 */
    UNPROCESS("0"),
    /** 处理中 */
    PROCESSING("1"),
    /** 已完成 */
    COMPLETED("2");

    private final String value;

    TaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
