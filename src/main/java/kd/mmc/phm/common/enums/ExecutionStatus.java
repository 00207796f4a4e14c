/*
 * Maps each task state to a fixed int code from 0 to 3. getValue returns the stored code, not the
 * ordinal, so reordering the constants keeps the codes.
 */
package kd.mmc.phm.common.enums;

/**
 * 后台任务的执行状态，值记在页面缓存中供进度条轮询
 */
public enum ExecutionStatus {
    /** 执行中 */
    EXECUTING(0),
    /** 执行完成 */
    COMPLETED(1),
    /** 执行失败 */
    FAILED(2),
    /** 执行异常 */
    ERROR(3);

    private final int value;

    ExecutionStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
