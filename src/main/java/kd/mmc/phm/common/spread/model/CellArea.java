/*
 * Mutable holder of a cell area as four int fields, each 0 until set; there are no checks, so zero
 * or negative values are stored as given.
 */
package kd.mmc.phm.common.spread.model;

/**
 * 一个单元格区域：起始行列与行数列数
 */
public class CellArea {

    private int r;
    private int c;
    private int rc;
    private int cc;

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    public int getRc() {
        return rc;
    }

    public void setRc(int rc) {
        this.rc = rc;
    }

    public int getCc() {
        return cc;
    }

    public void setCc(int cc) {
        this.cc = cc;
    }
}
