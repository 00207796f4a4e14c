/*
 * Computes the upcoming fire times of a cron expression by configuring a Quartz CronTriggerImpl
 * and stepping through it with TriggerUtils.
 */
package kd.mmc.phm.common.util;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * cron表达式的触发时间计算
 */
public class CronTriggerUtils {

    private CronTriggerUtils() {
    }

    /**
     * 从开始时间（含）起，cron表达式接下来的numTimes次触发时间
     *
     * @throws ParseException cron表达式不合法
     */
    public static List<Date> computeFireTimes(String cronExp, Date startTime, int numTimes) throws ParseException {
        CronTriggerImpl trigger = new CronTriggerImpl();
        trigger.setCronExpression(cronExp);
        trigger.setStartTime(startTime);
        // A null calendar applies no excluded days.
        return TriggerUtils.computeFireTimes(trigger, null, numTimes);
    }
}
