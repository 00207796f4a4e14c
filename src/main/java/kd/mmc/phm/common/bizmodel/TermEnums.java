package kd.mmc.phm.common.bizmodel;

/**
 * 查询条件的比较符，值为条件分录 term 字段的取值
 */
public enum TermEnums {
    /** 大于 */
    GT("GT"),
    /** 小于 */
    LT("LT"),
    /** 等于 */
    EQU("EQU"),
    /** 不等于 */
    NEQ("NEQ"),
    /** 小于等于 */
    LE("LE"),
    /** 大于等于 */
    GE("GE"),
    /** 为空 */
    NULL("NULL"),
    /** 不为空 */
    NOTNULL("NOTNULL"),
    /** 包含 */
    LIKE("LIKE");

    /**
     * Each value equals its constant name, and this is what the term field stores.
     */
    private final String value;

    TermEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
