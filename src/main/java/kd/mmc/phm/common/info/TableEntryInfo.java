/*
 * Mutable holder for one link row of a query design: the main field, the field it links to and the
 * condition joining them, all kept as plain strings with no checks.
 */
package kd.mmc.phm.common.info;

/**
 * 特征值查询设计的连接字段分录（tableentry）一行
 */
public class TableEntryInfo {

    private String mainfield;
    private String linkfield;
    private String condition;

    public String getMainfield() {
        return mainfield;
    }

    public void setMainfield(String mainfield) {
        this.mainfield = mainfield;
    }

    public String getLinkfield() {
        return linkfield;
    }

    public void setLinkfield(String linkfield) {
        this.linkfield = linkfield;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
