package kd.mmc.phm.common.bizmodel;

/**
 * 查询设计的条件（条件分录 termentry 的 term 下拉项）
 */
public enum TermEnums {

    GT("gt"),
    LT("lt"),
    EQU("equ"),
    NEQ("neq"),
    LE("le"),
    GE("ge"),
    NULL("null"),
    NOTNULL("notnull"),
    LIKE("like");

    private final String value;

    TermEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
