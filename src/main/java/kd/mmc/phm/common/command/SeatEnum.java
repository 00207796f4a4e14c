/*
 * Lists the command-console seats. Each has a key passed when the console opens the scene list, a
 * value stored in scenes and seat configurations, and a name, and a seat can be found from either
 * the key or the value.
 */
package kd.mmc.phm.common.command;

/**
 * 指挥台的席位：标识（指挥台打开场景列表时传入）、值（场景、席位配置中保存的值）、名称
 */
public enum SeatEnum {
    /** 指挥长 */
    COMMANDER("commander", "A", "指挥长"),
    /** 生产 */
    PRODUCTION("production", "B", "生产"),
    /** 质量 */
    QUALITY("quality", "C", "质量"),
    /** 设备 */
    EQUIPMENT("equipment", "D", "设备"),
    /** 其他 */
    OTHER("other", "Z", "其他");

    private final String key;
    private final String value;
    private final String name;

    SeatEnum(String key, String value, String name) {
        this.key = key;
        this.value = value;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** 值对应的席位，未知的值为其他 */
    public static SeatEnum fromValue(String value) {
        for (SeatEnum seat : values()) {
            if (seat.value.equals(value)) {
                return seat;
            }
        }
        return OTHER;
    }

    /** 标识对应的席位，未知的标识为其他 */
    public static SeatEnum fromKey(String key) {
        for (SeatEnum seat : values()) {
            if (seat.key.equals(key)) {
                return seat;
            }
        }
        return OTHER;
    }
}
