/*
 * Builds the checkbox keys on the schedule page for days of the month, months and weekdays as
 * fixed, read-only lists.
 */
package kd.mmc.phm.common.basemanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 调度设定页面的复选框标识
 */
public class ScheduleConsts {

    /** 每月的1-31日：ckdate_01 - ckdate_31，下标i为第i+1日 */
    public static final List<String> CKDATE = keys("ckdate_", 31);

    /** 一月至十二月：ckmonth_01 - ckmonth_12，与MonthEnum同序 */
    public static final List<String> CKMONTH = keys("ckmonth_", 12);

    /** 星期日至星期六：ckweek_01 - ckweek_07，与WeekEnum同序 */
    public static final List<String> CKWEEK = keys("ckweek_", 7);

    /**
     * Only static constants, so instances are blocked.
     */
    private ScheduleConsts() {
    }

    /**
     * Numbers below 10 are zero-padded to two digits: keys("ckdate_", 31) gives ckdate_01 through
     * ckdate_09, then ckdate_10 through ckdate_31. The returned list is unmodifiable, so callers
     * cannot change the shared constants.
     */
    private static List<String> keys(String prefix, int count) {
        List<String> keys = new ArrayList<>(count);
        for (int i = 1; i <= count; i++) {
            keys.add(i < 10 ? prefix + "0" + i : prefix + i);
        }
        return Collections.unmodifiableList(keys);
    }
}
