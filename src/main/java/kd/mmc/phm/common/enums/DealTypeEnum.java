/*
 * Pairs each deal type with the string stored for it on the deliverable entry; for both constants
 * that string equals the constant's name.
 */
package kd.mmc.phm.common.enums;

/**
 * 交付物的处理方式，名称即交付物分录 dealtype 字段（表字段 fdealtype）的取值
 */
public enum DealTypeEnum {
    /** 手工 */
    MANUAL("MANUAL"),
    /** 等待：需有手工的处理方式时才可选择 */
    WAIT("WAIT");

    private final String name;

    DealTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
