/*
 * Lists the calculation states of a business model, each with the letter stored in the calculation
 * log, and finds a state from its letter.
 */
package kd.mmc.phm.common.enums;

/**
 * 业务模型计算状态（计算记录 phm_bizmodel_calclog.status）
 */
public enum BizModelCalcStatus {
    /** 已启动 */
    STARTED("A"),
    /** 计算中 */
    CALCULATING("B"),
    /** 已完成 */
    FINISHED("C"),
    /** 已崩溃 */
    CRUSHED("D"),
    /** 未启动 */
    UNSTART("E"),
    /** 未注册 */
    UNREGIST("F");

    private final String value;

    BizModelCalcStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * A letter outside A-F, or null, returns null; callers must handle that case.
     */
    public static BizModelCalcStatus fromValue(String value) {
        for (BizModelCalcStatus status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
