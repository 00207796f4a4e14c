/*
 * Plain mutable holder for one table column: its column number, the data-table field it maps to
 * and that field's type, filled either by the three-argument constructor or by setters after the
 * empty one.
 */
package kd.mmc.phm.common.info;

/**
 * 一个表列：列号、数据表字段与字段类型
 */
public class IndexCol {

    /**
     * Column number, the only field IndexColumnInfo.isIndexCol compares.
     */
    private int col;
    private String field;
    private String type;

    public IndexCol() {
    }

    public IndexCol(int col, String field, String type) {
        this.col = col;
        this.field = field;
        this.type = type;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
