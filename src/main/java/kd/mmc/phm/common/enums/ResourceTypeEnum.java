/*
 * Holds the single resource type, whose value is the business-object code that resource rows store
 * for bill templates.
 */
package kd.mmc.phm.common.enums;

/**
 * 流程资源的类型，值为资源业务对象的编码（phm_process_resources.resource_type 的取值）
 */
public enum ResourceTypeEnum {
    /** 单据模板 */
    DATETEMP("phm_billtemp");

    private final String value;

    ResourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
