/*
 * Value object for one sheet cell holding its row and column plus an optional position text,
 * sequence number, value and merge flag. Equality and hashing use only row and column, so a set of
 * cells keeps one entry per coordinate however the other fields differ, and changing row or col
 * while a cell sits in a hash set makes it unreachable there.
 */
package kd.mmc.phm.common.spread.model;

import java.util.Objects;

/**
 * 表格的一个单元格：行、列（从0起）、位置（如 B3）、序号、值，以及是否被合并（非合并区域的首格）。
 * 同行同列即为同一单元格。
 */
public class Cell {

    private int row;
    private int col;
    private int seq;
    private Object value;
    private String position;
    /**
     * Boxed Boolean, so null means the merge state was never set, which is distinct from false.
     */
    private Boolean merge;

    public Cell() {
    }

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public Cell(int row, int col, Object value) {
        this(row, col);
        this.value = value;
    }

    public Cell(String position, int row, int col, int seq) {
        this(row, col);
        this.position = position;
        this.seq = seq;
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

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Boolean getMerge() {
        return merge;
    }

    public void setMerge(Boolean merge) {
        this.merge = merge;
    }

    @Override
    public boolean equals(Object other) {
        // Position, seq, value and merge are ignored: two cells at the same row and column are
        // equal.
        return other instanceof Cell && ((Cell) other).row == row && ((Cell) other).col == col;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping the two consistent for hash
        // sets and maps.
        return Objects.hash(row, col);
    }
}
