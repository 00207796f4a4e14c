/*
 * Describes one column of a data table through its name, description, type and primary-key flag,
 * with plain getters and setters.
 */
package kd.mmc.phm.common.basemanager;

/**
 * 数据表的一列：列名、说明、类型及是否主键
 */
public class ColumnEntry {

    private String colName;
    private String colDescribe;
    private String colType;
    /**
     * A boxed Boolean, so it stays null until set.
     */
    private Boolean isPK;

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public String getColDescribe() {
        return colDescribe;
    }

    public void setColDescribe(String colDescribe) {
        this.colDescribe = colDescribe;
    }

    public String getColType() {
        return colType;
    }

    public void setColType(String colType) {
        this.colType = colType;
    }

    public Boolean getIsPK() {
        return isPK;
    }

    public void setIsPK(Boolean isPK) {
        this.isPK = isPK;
    }
}
