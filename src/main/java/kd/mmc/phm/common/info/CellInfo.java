/*
 * Wraps the text value of one cell; the value is given at construction and may later be replaced,
 * including with null.
 */
package kd.mmc.phm.common.info;

/**
 * 表格内容的一个单元格
 */
public class CellInfo {

    private String value;

    public CellInfo(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
