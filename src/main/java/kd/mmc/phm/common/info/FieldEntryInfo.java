/*
 * Holds one field row of the query design as a mutable bean. fieldtype is a free string, and
 * isparam is false until set.
 */
package kd.mmc.phm.common.info;

/**
 * 特征值查询设计的字段分录（fieldentry）一行
 */
public class FieldEntryInfo {

    private String fieldname;
    private String fieldtype;
    /**
     * The getter is named isIsparam, so bean mappers see the property as isparam, matching the
     * field name.
     */
    private boolean isparam;
    private String maintable;

    public String getFieldname() {
        return fieldname;
    }

    public void setFieldname(String fieldname) {
        this.fieldname = fieldname;
    }

    public String getFieldtype() {
        return fieldtype;
    }

    public void setFieldtype(String fieldtype) {
        this.fieldtype = fieldtype;
    }

    public boolean isIsparam() {
        return isparam;
    }

    public void setIsparam(boolean isparam) {
        this.isparam = isparam;
    }

    public String getMaintable() {
        return maintable;
    }

    public void setMaintable(String maintable) {
        this.maintable = maintable;
    }
}
