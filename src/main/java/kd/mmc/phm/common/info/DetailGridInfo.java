/*
 * Carries the styling of a detail grid as a serializable bean, so it can be held by the
 * serializable DetailParamInfo. Each field has a plain getter and setter; ints read 0 and strings
 * null until set.
 */
package kd.mmc.phm.common.info;

import java.io.Serializable;

/**
 * 明细表格控件的样式：背景色、字体、字号、每页行数、字段数和大小
 */
public class DetailGridInfo implements Serializable {

    /**
     * Fixed at 1; an incompatible change to the fields needs a new value so that stale serialized
     * copies fail to load instead of loading wrongly.
     */
    private static final long serialVersionUID = 1L;

    private String key;
    /**
     * Colors are kept as plain strings, and their format is not checked.
     */
    private String backColor;
    private String fontColor;
    private int fontSize;
    /**
     * Reads 0 until set; nothing here guards against a page size of zero or a negative one.
     */
    private int pageRow;
    private int fieldCount;
    private int width;
    private int height;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public int getFieldCount() {
        return fieldCount;
    }

    public void setFieldCount(int fieldCount) {
        this.fieldCount = fieldCount;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
