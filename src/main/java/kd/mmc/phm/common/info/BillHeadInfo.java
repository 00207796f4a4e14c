/*
 * Holds the position, formula and logic of one header cell as a mutable bean. headRow and headCol
 * read 0 and the strings read null until set, and no range checks are made.
 */
package kd.mmc.phm.common.info;

/**
 * 表头设置：表头单元格的行列、公式与单元格逻辑
 */
public class BillHeadInfo {

    private int headRow;
    private int headCol;
    /**
     * Stored verbatim; nothing here parses or validates the formula or the cell logic.
     */
    private String headFormula;
    private String headCellLogic;

    public int getHeadRow() {
        return headRow;
    }

    public void setHeadRow(int headRow) {
        this.headRow = headRow;
    }

    public int getHeadCol() {
        return headCol;
    }

    public void setHeadCol(int headCol) {
        this.headCol = headCol;
    }

    public String getHeadFormula() {
        return headFormula;
    }

    public void setHeadFormula(String headFormula) {
        this.headFormula = headFormula;
    }

    public String getHeadCellLogic() {
        return headCellLogic;
    }

    public void setHeadCellLogic(String headCellLogic) {
        this.headCellLogic = headCellLogic;
    }
}
