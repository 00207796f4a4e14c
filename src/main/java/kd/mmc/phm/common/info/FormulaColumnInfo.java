/*
 * Holds a computed column's start row, target column and formula as a mutable bean. startRow reads
 * 0 and the other two read null until set, and the formula is stored unparsed.
 */
package kd.mmc.phm.common.info;

/**
 * 计算列：起始行、公式列与公式
 */
public class FormulaColumnInfo {

    private int startRow;
    private IndexCol formulaCol;
    private String formula;

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public IndexCol getFormulaCol() {
        return formulaCol;
    }

    public void setFormulaCol(IndexCol formulaCol) {
        this.formulaCol = formulaCol;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
