package kd.mmc.phm.common.enums;

/**
 * 工作台的分类，事件分类的值为流程事件状态（phm_process_event.status）的取值
 */
public enum WorkbenchSubType {
    /** 未处理事件 */
    EVENT_UNPROCESSED("unprocessed"),
    /** 处理中事件 */
    EVENT_PROCESSING("processing");

    private final String value;

    WorkbenchSubType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
