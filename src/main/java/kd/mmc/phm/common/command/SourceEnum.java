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
}
