/*
 * Holds the fields of a Quartz cron expression (seconds, minutes, hours, day of month, month, day
 * of week and an optional year) as strings. A caller builds one either from a start time with init
 * or from an existing expression with parse, adjusts fields through the setters, and renders it
 * back with toString. A description buffer travels with the fields but never becomes part of the
 * rendered expression.
 */
package kd.mmc.phm.common;

import java.util.Calendar;

import kd.bos.dataentity.utils.StringUtils;

/**
 * Quartz cron表达式的各段：秒 分 时 日 月 周 [年]，以及随之生成的可读描述
 */
public class CronStruct {

    /**
     * Seconds starts as "0", so an expression built by init fires at second zero of the chosen
     * minute.
     */
    private String seconds = "0";
    private String minutes;
    private String hours;
    private String dayOfMonth;
    private String month;
    private String dayOfWeek;
    private String year;
    /**
     * Callers append the readable description through getDescBuf; toString ignores it.
     */
    private final StringBuilder descBuf = new StringBuilder();

    /**
     * 按开始时间初始化：只在开始时间（精确到分）触发一次
     */
    public static CronStruct init(Calendar startTime) {
        CronStruct cron = new CronStruct();
        cron.minutes = String.valueOf(startTime.get(Calendar.MINUTE));
        cron.hours = String.valueOf(startTime.get(Calendar.HOUR_OF_DAY));
        cron.dayOfMonth = String.valueOf(startTime.get(Calendar.DAY_OF_MONTH));
        // Calendar.MONTH is zero-based while the cron month field runs 1-12, so month index 0
        // becomes "1".
        cron.month = String.valueOf(startTime.get(Calendar.MONTH) + 1);
        // Quartz needs one of day-of-month and day-of-week to be "?"; day of month is fixed here,
        // so day of week takes it. A start of 08:05 on day 3 of month index 0 yields "0 5 8 3 1 ?"
        // followed by that year.
        cron.dayOfWeek = "?";
        cron.year = String.valueOf(startTime.get(Calendar.YEAR));
        return cron;
    }

    /**
     * 解析已有的cron表达式，年为可选的第七段
     */
    public static CronStruct parse(String cronExp) {
        // Fields are split on any run of whitespace; an expression with fewer than six fields
        // fails with ArrayIndexOutOfBoundsException when the fields below are read.
        String[] fields = cronExp.trim().split("\\s+");
        CronStruct cron = new CronStruct();
        cron.seconds = fields[0];
        cron.minutes = fields[1];
        cron.hours = fields[2];
        cron.dayOfMonth = fields[3];
        cron.month = fields[4];
        cron.dayOfWeek = fields[5];
        // A six-field expression leaves year null, which toString then omits.
        cron.year = fields.length > 6 ? fields[6] : null;
        return cron;
    }

    public StringBuilder getDescBuf() {
        return descBuf;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(String dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setYear(String year) {
        this.year = year;
    }

    /**
     * 输出cron表达式：未设定的段为"*"，未设定的星期为"?"，未设定的年省略
     */
    @Override
    public String toString() {
        // With minutes "30", hours "2" and the other fields blank, the result is "0 30 2 * * ?"
        // with no year.
        StringBuilder exp = new StringBuilder();
        for (String field : new String[] {seconds, minutes, hours, dayOfMonth, month}) {
            exp.append(StringUtils.isBlank(field) ? "*" : field).append(' ');
        }
        exp.append(StringUtils.isBlank(dayOfWeek) ? "?" : dayOfWeek);
        if (StringUtils.isNotBlank(year)) {
            exp.append(' ').append(year);
        }
        return exp.toString();
    }
}
