/*
 * Holds the parameters for updating one difference record: its id, data table, resource type and
 * id, field, type, and whether the data is already the latest. It is a plain mutable holder with
 * no checks.
 */
package kd.mmc.phm.common.domian.process;

/**
 * 数据更新的参数：一条差异记录的数据表、资源与字段，以及是否已为最新
 */
public class MainDataUpateParam {

    /**
     * Primitive fields read 0 or false until set, so an unset id cannot be told apart from id 0.
     */
    private long id;
    private String dataTable;
    private String resourceType;
    private String field;
    private long resourceId;
    private String type;
    private boolean latest;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDataTable() {
        return dataTable;
    }

    public void setDataTable(String dataTable) {
        this.dataTable = dataTable;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public long getResourceId() {
        return resourceId;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The getter for the boolean is named getLatest rather than isLatest, so code that looks for
     * the is form of a bean getter will not find it.
     */
    public boolean getLatest() {
        return latest;
    }

    public void setLatest(boolean latest) {
        this.latest = latest;
    }
}
