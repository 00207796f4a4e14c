/*
 * Maps each workbench category to its string code. For the four event categories, the same code
 * also serves as the event status value.
 */
package kd.mmc.phm.common.enums;

/**
 * 工作台的分类（工作台配置 phm_workbench_prop 的编码），事件分类的值为流程事件状态（phm_process_event.status）的取值
 */
public enum WorkbenchSubType {
    /** 流程任务：工作台树中默认打开的任务节点 */
    TASK_PROCESS("taskprocess"),
    /** 全部事件 */
    EVENT_ALL("all"),
    /** 未处理事件 */
    EVENT_UNPROCESSED("unprocessed"),
    /** 处理中事件 */
    EVENT_PROCESSING("processing"),
    /** 已处理事件 */
    EVENT_PROCESSED("processed");

    private final String value;

    WorkbenchSubType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
