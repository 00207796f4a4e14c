/*
 * Lists the two usage states, each carrying the string stored in the enable field ("1" or "0") and
 * a display name.
 */
package kd.mmc.phm.common;

/**
 * 使用状态：可用、禁用，值为 enable 字段的取值
 */
public enum EnableEnum {
    /** 可用 */
    ENABLE("1", "可用"),
    /** 禁用 */
    DISABLE("0", "禁用");

    private final String value;
    private final String name;

    EnableEnum(String value, String name) {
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
