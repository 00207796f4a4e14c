/*
 * Marks a data area by its start and end cells. Both are null after the no-argument constructor,
 * and nothing checks that start comes before end.
 */
package kd.mmc.phm.common.info;

import kd.mmc.phm.common.spread.model.Cell;

/**
 * 数据区域：起止单元格
 */
public class DataAreaInfo {

    private Cell start;
    private Cell end;

    public DataAreaInfo() {
    }

    public DataAreaInfo(Cell start, Cell end) {
        this.start = start;
        this.end = end;
    }

    public Cell getStart() {
        return start;
    }

    public void setStart(Cell start) {
        this.start = start;
    }

    public Cell getEnd() {
        return end;
    }

    public void setEnd(Cell end) {
        this.end = end;
    }
}
