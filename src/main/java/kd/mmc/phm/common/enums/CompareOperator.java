/*
 * Maps each comparison operator to its query-design condition, and parseStr turns a condition
 * value back into an operator. It tries the constants in declaration order and returns the first
 * whose condition value matches the input, ignoring case.
 */
package kd.mmc.phm.common.enums;

import kd.mmc.phm.common.bizmodel.TermEnums;

/**
 * 比较运算符，与查询设计的条件（TermEnums）一一对应
 */
public enum CompareOperator {

    GT(TermEnums.GT),
    LT(TermEnums.LT),
    EQU(TermEnums.EQU),
    NEQ(TermEnums.NEQ),
    LE(TermEnums.LE),
    GE(TermEnums.GE),
    NULL(TermEnums.NULL),
    NOTNULL(TermEnums.NOTNULL),
    LIKE(TermEnums.LIKE);

    private final TermEnums term;

    CompareOperator(TermEnums term) {
        this.term = term;
    }

    /** 条件取值（gt、EQU、null……，不分大小写）对应的运算符，未知的取值为 null */
    public static CompareOperator parseStr(String value) {
        for (CompareOperator op : values()) {
            if (op.term.getValue().equalsIgnoreCase(value)) {
                return op;
            }
        }
        // equalsIgnoreCase returns false for a null argument, so a null input ends up here just as
        // an unknown one does.
        return null;
    }
}
