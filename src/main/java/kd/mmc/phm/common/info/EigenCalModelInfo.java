/*
 * Holds one node of the eigenvalue calculation model, or a whole query design, as a mutable bean
 * of strings, flags and three entry lists. Every member is a plain field with a getter and setter
 * and no logic, so unset strings and lists read as null and unset flags as false. Accessor names
 * follow the JavaBeans pattern on the exact field names, so a bean-based mapper sees properties
 * spelled like the fields: isIsint gives isint, and getSql_tag gives sql_tag. Renaming a field or
 * an accessor therefore changes the property name such mappers read and write.
 */
package kd.mmc.phm.common.info;

import java.util.List;

/**
 * 特征值计算模型的节点信息：计算公式设计器中一个节点（cellsdata 的一项）或查询设计的全部设置；
 * 基础资料设置中为查询设置的存储内容：输出字段的行号（sql_tag）与条件分录
 */
public class EigenCalModelInfo {

    private String modelname;
    private String model;
    /**
     * Held as a free string; no enum here limits its values.
     */
    private String type;
    /**
     * Three independent flags that nothing here keeps exclusive, so a node may have several set or
     * none.
     */
    private boolean isint;
    private boolean isflot;
    private boolean ismatrix;
    private String modelremark;
    /**
     * grade and cellseq are strings; if they carry numbers, comparing them as strings puts "10"
     * before "9", so numeric order needs parsing first.
     */
    private String grade;
    private String cellseq;
    private String belong;
    private String selectid;
    private String setway;
    /**
     * These three are plain strings, and eigenentry is not a list like the entry lists below; all
     * are stored as given.
     */
    private String eigen;
    private String eigenid;
    private String eigenentry;
    /**
     * Four more independent flags, each false until set; no combination is rejected here.
     */
    private boolean isqueryset;
    private boolean isdefsql;
    private boolean isdoubles;
    private boolean issingle;
    /**
     * A single string, so any list of row numbers it holds is encoded by its writer and decoded by
     * its reader; nothing here validates the content.
     */
    private String sql_tag;
    /**
     * This field and the remaining *_tag fields are likewise opaque strings that the bean copies
     * in and out unchanged.
     */
    private String outputsql_tag;
    private String defsql_tag;
    private String linkinfo_tag;
    private String params_tag;
    private String outputinfo_tag;
    private String groupinfo_tag;
    private String orderinfo_tag;
    private String functioninfo_tag;
    private String nameinfo_tag;
    private String descinfo_tag;
    /**
     * The three entry lists stay null until set and are stored by reference, so later edits to a
     * list passed in show up here and for anyone else holding it.
     */
    private List<FieldEntryInfo> fieldentry;
    private List<TableEntryInfo> tableentry;
    private List<TermEntryInfo> termentry;

    public String getModelname() {
        return modelname;
    }

    public void setModelname(String modelname) {
        this.modelname = modelname;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Boolean getters are named is plus the field name, which is why this reads isIsint; the
     * matching setter is setIsint.
     */
    public boolean isIsint() {
        return isint;
    }

    public void setIsint(boolean isint) {
        this.isint = isint;
    }

    public boolean isIsflot() {
        return isflot;
    }

    public void setIsflot(boolean isflot) {
        this.isflot = isflot;
    }

    public boolean isIsmatrix() {
        return ismatrix;
    }

    public void setIsmatrix(boolean ismatrix) {
        this.ismatrix = ismatrix;
    }

    public String getModelremark() {
        return modelremark;
    }

    public void setModelremark(String modelremark) {
        this.modelremark = modelremark;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getCellseq() {
        return cellseq;
    }

    public void setCellseq(String cellseq) {
        this.cellseq = cellseq;
    }

    public String getBelong() {
        return belong;
    }

    public void setBelong(String belong) {
        this.belong = belong;
    }

    public String getSelectid() {
        return selectid;
    }

    public void setSelectid(String selectid) {
        this.selectid = selectid;
    }

    public String getSetway() {
        return setway;
    }

    public void setSetway(String setway) {
        this.setway = setway;
    }

    public String getEigen() {
        return eigen;
    }

    public void setEigen(String eigen) {
        this.eigen = eigen;
    }

    public String getEigenid() {
        return eigenid;
    }

    public void setEigenid(String eigenid) {
        this.eigenid = eigenid;
    }

    public String getEigenentry() {
        return eigenentry;
    }

    public void setEigenentry(String eigenentry) {
        this.eigenentry = eigenentry;
    }

    public boolean isIsqueryset() {
        return isqueryset;
    }

    public void setIsqueryset(boolean isqueryset) {
        this.isqueryset = isqueryset;
    }

    public boolean isIsdefsql() {
        return isdefsql;
    }

    public void setIsdefsql(boolean isdefsql) {
        this.isdefsql = isdefsql;
    }

    public boolean isIsdoubles() {
        return isdoubles;
    }

    public void setIsdoubles(boolean isdoubles) {
        this.isdoubles = isdoubles;
    }

    public boolean isIssingle() {
        return issingle;
    }

    public void setIssingle(boolean issingle) {
        this.issingle = issingle;
    }

    public String getSql_tag() {
        return sql_tag;
    }

    public void setSql_tag(String sql_tag) {
        this.sql_tag = sql_tag;
    }

    public String getOutputsql_tag() {
        return outputsql_tag;
    }

    public void setOutputsql_tag(String outputsql_tag) {
        this.outputsql_tag = outputsql_tag;
    }

    public String getDefsql_tag() {
        return defsql_tag;
    }

    public void setDefsql_tag(String defsql_tag) {
        this.defsql_tag = defsql_tag;
    }

    public String getLinkinfo_tag() {
        return linkinfo_tag;
    }

    public void setLinkinfo_tag(String linkinfo_tag) {
        this.linkinfo_tag = linkinfo_tag;
    }

    public String getParams_tag() {
        return params_tag;
    }

    public void setParams_tag(String params_tag) {
        this.params_tag = params_tag;
    }

    public String getOutputinfo_tag() {
        return outputinfo_tag;
    }

    public void setOutputinfo_tag(String outputinfo_tag) {
        this.outputinfo_tag = outputinfo_tag;
    }

    public String getGroupinfo_tag() {
        return groupinfo_tag;
    }

    public void setGroupinfo_tag(String groupinfo_tag) {
        this.groupinfo_tag = groupinfo_tag;
    }

    public String getOrderinfo_tag() {
        return orderinfo_tag;
    }

    public void setOrderinfo_tag(String orderinfo_tag) {
        this.orderinfo_tag = orderinfo_tag;
    }

    public String getFunctioninfo_tag() {
        return functioninfo_tag;
    }

    public void setFunctioninfo_tag(String functioninfo_tag) {
        this.functioninfo_tag = functioninfo_tag;
    }

    public String getNameinfo_tag() {
        return nameinfo_tag;
    }

    public void setNameinfo_tag(String nameinfo_tag) {
        this.nameinfo_tag = nameinfo_tag;
    }

    public String getDescinfo_tag() {
        return descinfo_tag;
    }

    public void setDescinfo_tag(String descinfo_tag) {
        this.descinfo_tag = descinfo_tag;
    }

    public List<FieldEntryInfo> getFieldentry() {
        return fieldentry;
    }

    /**
     * Replaces the whole list; passing null leaves the field null rather than empty.
     */
    public void setFieldentry(List<FieldEntryInfo> fieldentry) {
        this.fieldentry = fieldentry;
    }

    public List<TableEntryInfo> getTableentry() {
        return tableentry;
    }

    public void setTableentry(List<TableEntryInfo> tableentry) {
        this.tableentry = tableentry;
    }

    public List<TermEntryInfo> getTermentry() {
        return termentry;
    }

    /**
     * Stores the list by reference, like the other entry setters.
     */
    public void setTermentry(List<TermEntryInfo> termentry) {
        this.termentry = termentry;
    }
}
