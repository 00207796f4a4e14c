/*
 * Holds the display settings of a detail table: background colour, font colour, font size and rows
 * per page.
 */
package kd.mmc.phm.common.bizmodel;

import java.io.Serializable;

/**
 * 明细表格的样式：背景色、字体颜色、字号和每页行数
 */
public class DetailStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private String backColor;
    private String fontColor;
    /**
     * Both int fields read 0 until set.
     */
    private int fontSize;
    /**
     * A separate value from DetailTable's own pageSize; this class does not copy one into the
     * other.
     */
    private int pageSize;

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

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
