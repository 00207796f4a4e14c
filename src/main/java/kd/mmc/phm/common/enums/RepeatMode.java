/*
 * Links each repeat mode to its short drop-down value, and forValue maps a drop-down value back to
 * its mode.
 */
package kd.mmc.phm.common.enums;

/**
 * 调度的重复方式（执行周期），取值为页面下拉框的值
 */
public enum RepeatMode {

    NONE("n"), MINUTE("mi"), HOUR("h"), DAY("d"), WEEK("w"), MONTH("m"), YEAR("y");

    private final String value;

    RepeatMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive match: "h" gives HOUR, but "H" or null gives null rather than NONE, so
     * callers must handle null apart from "n".
     */
    public static RepeatMode forValue(String value) {
        for (RepeatMode mode : values()) {
            if (mode.value.equals(value)) {
                return mode;
            }
        }
        return null;
    }
}
