/*
 * Bundles the summed counts of several data-copy executions with the set of their distinct states,
 * and derives overall outcomes from that set. Nothing here checks that the counts agree with each
 * other.
 */
package kd.mmc.phm.common;

import java.util.Set;

/**
 * 数据抽取执行结果：各执行记录的数量之和及其状态集合
 * <p>
 * 状态取值（isc_data_copy_execution.state）：R 执行中，S 成功，F 失败，C 已撤销
 */
public class ExecutionResult {

    public static final String STATE_RUNNING = "R";
    public static final String STATE_SUCCESS = "S";
    public static final String STATE_FAILED = "F";
    public static final String STATE_CANCELLED = "C";

    private final int totalCount;
    private final int ignoredCount;
    private final int successCount;
    private final int failedCount;
    private final Set<String> states;

    public ExecutionResult(int totalCount, int ignoredCount, int successCount, int failedCount, Set<String> states) {
        this.totalCount = totalCount;
        this.ignoredCount = ignoredCount;
        this.successCount = successCount;
        this.failedCount = failedCount;
        this.states = states;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getIgnoredCount() {
        return ignoredCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    /**
     * 全部执行均已成功结束
     */
    public boolean isCompleted() {
        // An empty set gives false; the explicit check is needed because allMatch on an empty
        // stream returns true.
        return !states.isEmpty() && states.stream().allMatch(STATE_SUCCESS::equals);
    }

    /**
     * 执行均已结束，且有执行被撤销
     */
    public boolean isCancel() {
        // {S, C} gives true, and {R, C} gives false because one execution is still running.
        return !states.contains(STATE_RUNNING) && states.contains(STATE_CANCELLED);
    }

    /**
     * 执行均已结束，且有执行失败
     */
    public boolean isFailed() {
        // Like isCancel, this ignores other states, so {C, F} makes both isCancel and isFailed
        // true.
        return !states.contains(STATE_RUNNING) && states.contains(STATE_FAILED);
    }
}
