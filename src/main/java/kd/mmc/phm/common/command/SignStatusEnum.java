/*
 * Lists the two sign-off states of a scene, each with a stored letter and a name, and finds a
 * state from either one.
 */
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

    /** 值对应的签收状态，没有时为 null */
    public static SignStatusEnum fromValue(String value) {
        for (SignStatusEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }

    /** 名称对应的签收状态，没有时为 null */
    public static SignStatusEnum fromName(String name) {
        for (SignStatusEnum item : values()) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }
}
