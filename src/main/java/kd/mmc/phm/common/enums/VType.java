/*
 * Gives each result-column value type a distinct power-of-two flag, so a set of types fits in one
 * int.
 */
package kd.mmc.phm.common.enums;

/**
 * 计算结果列的值类型；colTypes 中以枚举名（name()）记录。取值为位标志，多个类型可按位或组合成一个 int
 */
public enum VType {

    STRING(1), BIGINT(2), DECIMAL(4), TIMESTAMP(8), DATE(16);

    private final int value;

    VType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * 类型组合 types（按位或）是否含本类型
     */
    public boolean contains(int types) {
        // Example: types 6 (BIGINT|DECIMAL) contains DECIMAL, because 6 & 4 = 4, but not STRING,
        // because 6 & 1 = 0.
        return (types & value) != 0;
    }

    /**
     * Matches a single flag only: a combined value such as 6, or 0, returns null.
     */
    public static VType fromValue(int value) {
        for (VType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
