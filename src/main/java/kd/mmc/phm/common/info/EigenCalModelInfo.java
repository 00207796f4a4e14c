package kd.mmc.phm.common.info;

import java.util.List;

/**
 * 查询设置的存储内容：输出字段的行号（sql_tag）与条件分录
 */
public class EigenCalModelInfo {

    private String sql_tag;
    private List<TermEntryInfo> termentry;

    public String getSql_tag() {
        return sql_tag;
    }

    public void setSql_tag(String sql_tag) {
        this.sql_tag = sql_tag;
    }

    public List<TermEntryInfo> getTermentry() {
        return termentry;
    }

    public void setTermentry(List<TermEntryInfo> termentry) {
        this.termentry = termentry;
    }
}
