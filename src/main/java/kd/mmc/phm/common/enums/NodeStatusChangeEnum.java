/*
 * Maps each change an event can make to the status of its initiating node onto the lowercase
 * string kept on the event; this enum offers no reverse lookup.
 */
package kd.mmc.phm.common.enums;

/**
 * 事件对发起节点状态的变更，值为流程事件（phm_process_event.statuschange）的取值
 */
public enum NodeStatusChangeEnum {
    /** 停止 */
    STOP("stop"),
    /** 返回前节点 */
    RETURN_BEFROE("returnbefore"),
    /** 不变更 */
    NO_CHANGE("nochange");

    private final String value;

    NodeStatusChangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
