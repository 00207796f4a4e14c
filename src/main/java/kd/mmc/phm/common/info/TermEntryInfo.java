/*
 * Mutable holder for one condition row of a query design: the field, the term, the value and its
 * value type, the link term, the left and right terms, a group flag and a level. Every value is a
 * plain string except the flag and the level, which start as false and 0 until set, so an unset
 * row reads as a non-group row at level 0.
 */
package kd.mmc.phm.common.info;

/**
 * 特征值查询设计的条件分录（termentry）一行
 */
public class TermEntryInfo {

    private String field;
    private String term;
    private String valuetype;
    private String value;
    private String linkterm;
    private String leftterm;
    private String rightterm;
    private boolean isgroup;
    /**
     * An int rather than a boxed value, so a row whose level was never set cannot be told apart
     * from one set to 0.
     */
    private int level;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public String getValuetype() {
        return valuetype;
    }

    public void setValuetype(String valuetype) {
        this.valuetype = valuetype;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLinkterm() {
        return linkterm;
    }

    public void setLinkterm(String linkterm) {
        this.linkterm = linkterm;
    }

    public String getLeftterm() {
        return leftterm;
    }

    public void setLeftterm(String leftterm) {
        this.leftterm = leftterm;
    }

    public String getRightterm() {
        return rightterm;
    }

    public void setRightterm(String rightterm) {
        this.rightterm = rightterm;
    }

    public boolean isIsgroup() {
        return isgroup;
    }

    public void setIsgroup(boolean isgroup) {
        this.isgroup = isgroup;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
