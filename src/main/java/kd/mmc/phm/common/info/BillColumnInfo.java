/*
 * Carries the setting of one bill-template column as a mutable bean. Every field has a plain
 * getter and setter with no validation, defaults or cross-field checks, so unset int fields read
 * as 0 and unset strings as null. Values are only copied in and out; the formula, logic and format
 * are interpreted by whoever reads the bean.
 */
package kd.mmc.phm.common.info;

/**
 * 表列设置：表列单元格、数据来源、字段、填写逻辑、起始行、公式与数值格式
 */
public class BillColumnInfo {

    private String fieldCellPo;
    /**
     * Reads 0 until set, so an unset column cannot be told apart from a column set to 0.
     */
    private int cellCol;
    private String field;
    private String fieldCellName;
    private String dataResource;
    private String refId;
    private String fieldNumber;
    private String fieldName;
    /**
     * Held as a plain string; nothing here checks it against the FieldType values.
     */
    private String fieldType;
    private String fieldLogic;
    /**
     * Reads 0 until set, with the same ambiguity as cellCol.
     */
    private int startRow;
    /**
     * Kept as an unparsed string that the bean neither reads nor checks; the same holds for
     * fieldFormula.
     */
    private String calculateConf;
    private String fieldFormula;
    /**
     * Integer format code that reads 0 until set; no range is enforced.
     */
    private int format;

    public String getFieldCellPo() {
        return fieldCellPo;
    }

    public void setFieldCellPo(String fieldCellPo) {
        this.fieldCellPo = fieldCellPo;
    }

    public int getCellCol() {
        return cellCol;
    }

    public void setCellCol(int cellCol) {
        this.cellCol = cellCol;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getFieldCellName() {
        return fieldCellName;
    }

    public void setFieldCellName(String fieldCellName) {
        this.fieldCellName = fieldCellName;
    }

    public String getDataResource() {
        return dataResource;
    }

    public void setDataResource(String dataResource) {
        this.dataResource = dataResource;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getFieldLogic() {
        return fieldLogic;
    }

    public void setFieldLogic(String fieldLogic) {
        this.fieldLogic = fieldLogic;
    }

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public String getCalculateConf() {
        return calculateConf;
    }

    public void setCalculateConf(String calculateConf) {
        this.calculateConf = calculateConf;
    }

    public String getFieldFormula() {
        return fieldFormula;
    }

    public void setFieldFormula(String fieldFormula) {
        this.fieldFormula = fieldFormula;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }
}
