/*
 * Mutable record of a formula at a given row and column; the no-argument constructor leaves row
 * and column at 0 and the formula null, so the setters must fill it before it is used.
 */
package kd.mmc.phm.common.spread.model;

/**
 * 一个带公式的单元格
 */
public class FormulaCell {

    private int row;
    private int col;
    private String formula;

    public FormulaCell() {
    }

    public FormulaCell(int row, int col, String formula) {
        this.row = row;
        this.col = col;
        this.formula = formula;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
