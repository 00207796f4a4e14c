/*
 * Lists the twelve months with their cron month numbers 1-12 and localized names.
 */
package kd.mmc.phm.common.basemanager;

import kd.bos.dataentity.resource.ResManager;

/**
 * 月份，取值同cron的月份段；顺序与ScheduleConsts.CKMONTH一致
 */
public enum MonthEnum {

    JANUARY(1, "一月"), FEBRUARY(2, "二月"), MARCH(3, "三月"), APRIL(4, "四月"), MAY(5, "五月"), JUNE(6, "六月"),
    JULY(7, "七月"), AUGUST(8, "八月"), SEPTEMBER(9, "九月"), OCTOBER(10, "十月"), NOVEMBER(11, "十一月"),
    DECEMBER(12, "十二月");

    private final int value;
    private final String name;

    MonthEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        // The Chinese name is the default text, and the resource key is "MonthEnum_" plus the
        // number, so MARCH uses "MonthEnum_3".
        return ResManager.loadKDString(name, "MonthEnum_" + value, "mmc-phm-common");
    }
}
