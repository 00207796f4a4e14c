/*
 * Maps each running state to its stored value and an optional list font color; getForeColor looks
 * up the color by stored value.
 */
package kd.mmc.phm.common.enums;

/**
 * 流程与节点的运行状态，值为业务流程（phm_process_history.status）与流程节点（phm_process_node.node_status）的取值
 */
public enum RunningState {
    /** 未开始 */
    PREPARE("prepare", null),
    /** 自动更新 */
    AUTO("auto", "#1890FF"),
    /** 进行中 */
    RUNNING("running", "#1BA854"),
    /** 已完成 */
    COMPLETED("completed", "#999999"),
    /** 暂停 */
    SUSPEND("suspend", "#FF991C");

    private final String value;
    private final String foreColor;

    RunningState(String value, String foreColor) {
        this.value = value;
        this.foreColor = foreColor;
    }

    public String getValue() {
        return value;
    }

    /**
     * 状态在列表中显示的字体颜色，没有对应颜色时为 null
     */
    public static String getForeColor(String value) {
        // Exact match on the stored value: "running" returns #1BA854, while "prepare" matches but
        // has no color, so here it gives the same null as an unknown value.
        for (RunningState state : values()) {
            if (state.value.equals(value)) {
                return state.foreColor;
            }
        }
        return null;
    }
}
