/*
 * Describes one detail-table column: its title, the field name used to look up row values, and
 * whether it can be clicked to drill down.
 */
package kd.mmc.phm.common.bizmodel;

import java.io.Serializable;

/**
 * 明细表格的一列：标题（字段别名）、字段名，是否可点击钻取
 */
public class Column implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String field;
    /**
     * Defaults to false unless it is set.
     */
    private boolean hyperlink;

    /**
     * A no-argument constructor for frameworks that create the object first and fill it through
     * setters.
     */
    public Column() {
    }

    public Column(String title, String field) {
        this.title = title;
        this.field = field;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }
}
