/*
 * Holds a column that takes its data from another template, as a mutable bean. The input and
 * output IndexCol values are stored as references shared with the caller.
 */
package kd.mmc.phm.common.info;

/**
 * 从模板取数：公式、起始行、来源模板、输入列、输出列与数值格式
 */
public class DataTempColumnInfo {

    private String formula;
    /**
     * Reads 0 until set; nothing ties it to any actual row count.
     */
    private int startRow;
    private String sourceTempId;
    private IndexCol input;
    private IndexCol output;
    /**
     * Reads 0 until set, so an unset format and a format code of 0 look the same.
     */
    private int format;

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public String getSourceTempId() {
        return sourceTempId;
    }

    public void setSourceTempId(String sourceTempId) {
        this.sourceTempId = sourceTempId;
    }

    public IndexCol getInput() {
        return input;
    }

    public void setInput(IndexCol input) {
        this.input = input;
    }

    public IndexCol getOutput() {
        return output;
    }

    public void setOutput(IndexCol output) {
        this.output = output;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }
}
