/*
 * Lists the document states save, submit and audit, each with the letter stored in the status
 * field ("A", "B" or "C") and a display name.
 */
package kd.mmc.phm.common;

/**
 * 单据状态：暂存、已提交、已审核，值为单据 status 字段的取值
 */
public enum StatusEnum {
    /** 暂存 */
    SAVE("A", "暂存"),
    /** 已提交 */
    SUBMIT("B", "已提交"),
    /** 已审核 */
    AUDIT("C", "已审核");

    private final String value;
    private final String name;

    StatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
