/*
 * Lists where a scene comes from. At present there is one source, the business model, stored as
 * "A", and it can be found from the value or the title.
 */
package kd.mmc.phm.common.command;

/**
 * 场景的来源
 */
public enum SourceEnum {
    /** 业务模型 */
    BIZMODEL("A", "业务模型");

    private final String value;
    private final String title;

    SourceEnum(String value, String title) {
        this.value = value;
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }

    /** 值对应的来源，没有时为 null */
    public static SourceEnum fromValue(String value) {
        for (SourceEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }

    /** 标题对应的来源，没有时为 null */
    public static SourceEnum fromTitle(String title) {
        for (SourceEnum item : values()) {
            if (item.title.equals(title)) {
                return item;
            }
        }
        return null;
    }
}
