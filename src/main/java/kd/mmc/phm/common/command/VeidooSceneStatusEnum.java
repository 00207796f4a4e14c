/*
 * Lists the two scene states, shown ("A") and hidden ("B"), and finds a state from either its
 * value or its name.
 */
package kd.mmc.phm.common.command;

/**
 * 场景的状态：显示、隐藏
 */
public enum VeidooSceneStatusEnum {
    /** 显示 */
    UNHIDE("A", "显示"),
    /** 隐藏 */
    HIDE("B", "隐藏");

    private final String value;
    private final String name;

    VeidooSceneStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** 值对应的场景状态，没有时为 null */
    public static VeidooSceneStatusEnum fromValue(String value) {
        for (VeidooSceneStatusEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }

    /** 名称对应的场景状态，没有时为 null */
    public static VeidooSceneStatusEnum fromName(String name) {
        for (VeidooSceneStatusEnum item : values()) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }
}
