/*
 * Lists the two value types of an eigenvalue: "cal" for a formula and "query" for a query.
 */
package kd.mmc.phm.common.bizmodel;

/**
 * 特征值的值类型（valuetype）：计算公式或查询
 */
public enum ValueTypeEnums {

    CAL("cal"),
    QUERY("query");

    private final String value;

    ValueTypeEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
