/*
 * Lists the weekdays with their cron day-of-week numbers, Sunday being 1, and localized names,
 * plus a lookup by number.
 */
package kd.mmc.phm.common.basemanager;

import kd.bos.dataentity.resource.ResManager;

/**
 * 星期，取值同cron的星期段（星期日为1）；顺序与ScheduleConsts.CKWEEK一致
 */
public enum WeekEnum {

    SUNDAY(1, "星期日"), MONDAY(2, "星期一"), TUESDAY(3, "星期二"), WEDNESDAY(4, "星期三"),
    THURSDAY(5, "星期四"), FRIDAY(6, "星期五"), SATURDAY(7, "星期六");

    private final int value;
    private final String name;

    WeekEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    /**
     * The resource key is "WeekEnum_" plus the number, so MONDAY uses "WeekEnum_2".
     */
    public String getName() {
        return ResManager.loadKDString(name, "WeekEnum_" + value, "mmc-phm-common");
    }

    /**
     * Scans the constants for a matching number; anything outside 1-7, such as 0, returns null.
     */
    public static WeekEnum forValue(int value) {
        for (WeekEnum week : values()) {
            if (week.value == value) {
                return week;
            }
        }
        return null;
    }
}
