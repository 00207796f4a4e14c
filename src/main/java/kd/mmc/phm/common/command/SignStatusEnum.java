package kd.mmc.phm.common.command;

/**
 * 场景的签收状态
 */
public enum SignStatusEnum {
    /** 已签收 */
    SIGN("A", "已签收"),
    /** 待签收 */
    UNSIGN("B", "待签收");

    private final String value;
    private final String name;

    SignStatusEnum(String value, String name) {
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
