/*
 * Lists the data connection link types, each with the display string stored as its value.
 */
package kd.mmc.phm.common.basemanager;

/**
 * 数据连接类型（数据连接 phm_dataconnection 的 linktype 下拉项）
 */
public enum LinkTypeEnum {

    WEBAPI("WebAPI"),
    CLOUDHUB("CloudHub"),
    ORACLE("Oracle"),
    MYSQL("MySQL"),
    SQLSERVER("SQLServer"),
    EAS("EAS"),
    K3CLOUD("K3Cloud"),
    IERP("IERP"),
    DBPROXY("DBProxy"),
    /**
     * Unlike the other values, this one is all lower case: "self".
     */
    SELF("self");

    private final String value;

    LinkTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
