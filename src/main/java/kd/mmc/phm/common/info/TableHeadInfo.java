/*
 * Mutable pair of a header's display text and its width, both set by the only constructor and
 * changeable afterwards through the setters.
 */
package kd.mmc.phm.common.info;

/**
 * 表格内容的一个表头：显示的文字与宽度
 */
public class TableHeadInfo {

    private String value;
    private int width;

    public TableHeadInfo(String value, int width) {
        this.value = value;
        this.width = width;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
