/*
 * Mutable pair of ints for a template's actual row and column counts, created either empty with
 * both at 0 or with both given at once.
 */
package kd.mmc.phm.common.spread.model;

/**
 * 模板的实际行数与列数
 */
public class RealRowAndCol {

    private int realRow;
    private int realCol;

    public RealRowAndCol() {
    }

    public RealRowAndCol(int realRow, int realCol) {
        this.realRow = realRow;
        this.realCol = realCol;
    }

    public int getRealRow() {
        return realRow;
    }

    public void setRealRow(int realRow) {
        this.realRow = realRow;
    }

    public int getRealCol() {
        return realCol;
    }

    public void setRealCol(int realCol) {
        this.realCol = realCol;
    }
}
