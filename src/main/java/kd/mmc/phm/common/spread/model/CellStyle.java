/*
 * Mutable style holder with a string bkc, a Boolean l and a nested CellBorderStyle bl; every field
 * is null until set, so an unset l is distinct from false.
 */
package kd.mmc.phm.common.spread.model;

/**
 * 单元格样式：背景色、锁定与边框
 */
public class CellStyle {

    private String bkc;
    private Boolean l;
    private CellBorderStyle bl;

    public String getBkc() {
        return bkc;
    }

    public void setBkc(String bkc) {
        this.bkc = bkc;
    }

    public Boolean getL() {
        return l;
    }

    public void setL(Boolean l) {
        this.l = l;
    }

    public CellBorderStyle getBl() {
        return bl;
    }

    public void setBl(CellBorderStyle bl) {
        this.bl = bl;
    }
}
