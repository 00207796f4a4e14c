package kd.mmc.phm.common.enums;

/**
 * 计算组件的种类：计算器、过滤器
 */
public enum CType {
    /** 计算器 */
    CALCULATOR,
    /** 过滤器 */
    FILTER
}
