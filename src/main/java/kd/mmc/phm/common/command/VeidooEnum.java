/*
 * Lists the scene dimensions. Each has a key used as the dimension tree node id, a value stored in
 * scenes and a name, and can be found from either the key or the value.
 */
package kd.mmc.phm.common.command;

/**
 * 场景的维度：标识（维度树节点 id）、值（场景中保存的值）、名称
 */
public enum VeidooEnum {
    /** 质量 */
    QUALITY("A", "A", "质量"),
    /** 成本 */
    COST("B", "B", "成本"),
    /** 交期 */
    DELIVERY("C", "C", "交期"),
    /** 安全 */
    SAFETY("D", "D", "安全");

    private final String key;
    private final String value;
    private final String name;

    VeidooEnum(String key, String value, String name) {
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

    /** 值对应的维度，未知的值为 null */
    public static VeidooEnum fromValue(String value) {
        for (VeidooEnum veidoo : values()) {
            if (veidoo.value.equals(value)) {
                return veidoo;
            }
        }
        return null;
    }

    /** 标识对应的维度，未知的标识为 null */
    public static VeidooEnum fromKey(String key) {
        for (VeidooEnum veidoo : values()) {
            if (veidoo.key.equals(key)) {
                return veidoo;
            }
        }
        return null;
    }
}
