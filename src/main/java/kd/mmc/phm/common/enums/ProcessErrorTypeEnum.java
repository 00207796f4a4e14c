/*
 * Maps each process error type onto a one-character code from "1" to "5" kept in the calculation
 * log. getValue returns a String, so stored values must be compared with string equality.
 */
package kd.mmc.phm.common.enums;

/**
 * 流程异常的类型，值为流程计算日志（phm_process_calclog.errortype）的取值
 */
public enum ProcessErrorTypeEnum {
    /** 自动加载异常 */
    AUTO_LOAD_ERR("1"),
    /** 自动审核异常 */
    AUTO_AUDIT_ERR("2"),
    /** 手工保存异常 */
    MANUAL_SAVE_ERR("3"),
    /** 手工提交异常 */
    MANUAL_SUBMIT_ERR("4"),
    /** 手工审核异常 */
    MANUAL_AUDIT_ERR("5");

    private final String value;

    ProcessErrorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
