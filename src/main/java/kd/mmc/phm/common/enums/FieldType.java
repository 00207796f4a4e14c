/*
 * Pairs each column type with its stored value and its display label, and forValue maps a stored
 * string back to its constant.
 */
package kd.mmc.phm.common.enums;

/**
 * 数据表列的字段类型，值为表列 fieldtype 字段的取值
 */
public enum FieldType {
    /** 文本 */
    NVARCHAR("NVARCHAR", "文本"),
    /** 整数 */
    BIGINT("BIGINT", "整数"),
    /** 浮点数 */
    DECIMAL("DECIMAL", "浮点数"),
    /** 日期 */
    DATETIME("DATETIME", "日期");

    private final String value;
    private final String name;

    FieldType(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The type of a stored value, or null. */
    public static FieldType forValue(String value) {
        // An exact, case-sensitive scan: "nvarchar" is not found, and a null input matches
        // nothing, because value.equals(null) is false.
        for (FieldType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
