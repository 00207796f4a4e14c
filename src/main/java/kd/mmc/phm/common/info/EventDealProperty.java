/*
 * Carries the configuration of one event-handling tree node as a serializable bean of three
 * strings, all null until set.
 */
package kd.mmc.phm.common.info;

import java.io.Serializable;

/**
 * 事件处理树节点的配置：资源的业务对象类型，及角色资源分录上的过滤字段与过滤值
 */
public class EventDealProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bizobjecttype;
    /**
     * filterfield and filtervalue are meant to be used together; the bean does not require both to
     * be set, and it does not check either one against the resource entry.
     */
    private String filterfield;
    private String filtervalue;

    public String getBizobjecttype() {
        return bizobjecttype;
    }

    public void setBizobjecttype(String bizobjecttype) {
        this.bizobjecttype = bizobjecttype;
    }

    public String getFilterfield() {
        return filterfield;
    }

    public void setFilterfield(String filterfield) {
        this.filterfield = filterfield;
    }

    public String getFiltervalue() {
        return filtervalue;
    }

    public void setFiltervalue(String filtervalue) {
        this.filtervalue = filtervalue;
    }
}
