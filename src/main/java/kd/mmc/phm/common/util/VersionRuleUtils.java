/*
 * Computes business periods and version numbers for a version-switch rule. walk starts from the
 * rule's effective time and steps through the firing times of its cron plan until it passes a
 * given moment. That gives the period containing the moment and, on request, how many switches
 * came before it. computePeriod applies walk to the current moment. getNumber builds a number from
 * the rule's code segments: the sequence segment counts switches up to the period start, and
 * fixed-text segments can pick a per-period constant by the period's hour, day and weekday names.
 */
package kd.mmc.phm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.quartz.CronExpression;

import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.mmc.phm.common.basemanager.WeekEnum;
import kd.mmc.phm.common.errorcode.PHMErrorCode;

/**
 * 版本切换规则（phm_versionrule）的计算：业务周期由调度计划（plan）自生效时间（validated_time）起的切换时间划分，
 * 版本号按编码分段生成，与规则界面的示例（example）同一规则，取周期的实际值
 */
public class VersionRuleUtils {

    /**
     * A separator stored as this marker means no separator.
     */
    private static final String EMPTY = "EMPTY";

    /** 不再切换时周期的结束时间 */
    private static final long NEVER = 253402271999000L;

    /**
     * One shared generator serves every random-number segment.
     */
    private static final Random RANDOM = new Random();

    private VersionRuleUtils() {
    }

    /**
     * 当前时间所在的业务周期：最近一次切换时间（未到首次切换时为生效时间）至下一次切换时间
     */
    public static Tuple<Date, Date> computePeriod(DynamicObject versionRule) {
        // A null counter makes walk skip switch counting.
        Date[] period = walk(versionRule, new Date(), null);
        return new Tuple<>(period[0], period[1]);
    }

    /**
     * 业务周期的版本号：编码分段依次连接，分段之间为其分隔符（首段无分隔符）
     */
    public static String getNumber(DynamicObject versionRule, Date startTime, Date endTime) {
        StringBuilder number = new StringBuilder();
        int i = 0;
        for (DynamicObject segment : versionRule.getDynamicObjectCollection("entryentity")) {
            // The counter lets the first segment skip its separator: a fixed "V" followed by a
            // sequence with separator "-" gives "V-003".
            if (i++ != 0) {
                String separators = segment.getString("separators");
                number.append(EMPTY.equals(separators) || separators == null ? "" : separators);
            }
            switch (CodeRuleEntryTypeEnum.getEnums(segment.getString("codetype"))) {
                case TYPE_FIX_TEXT:
                    number.append(fixText(segment, startTime, endTime));
                    break;
                case TYPE_SEQ:
                    // 流水号：初始值加上自生效时间起已过的周期数，按长度补零；初始值超长时从1起
                    String initialValue = StringUtils.isBlank(segment.getString("initialvalue")) ? "1" : segment.getString("initialvalue");
                    int length = segment.getInt("length");
                    // Example: initial value "1", length 3, two switches since the effective time:
                    // 1 + 2 = 3, padded to "003". An initial value longer than the length, such as
                    // "0001" for length 3, restarts from 1, and a sequence longer than the length
                    // is not cut.
                    long base = initialValue.length() > length ? 1 : Long.parseLong(initialValue.trim());
                    int[] index = new int[1];
                    // Counts the firings after the effective time and at or before startTime, so a
                    // switch exactly at startTime is counted.
                    walk(versionRule, startTime, index);
                    String seq = String.valueOf(base + index[0]);
                    for (int j = seq.length(); j < length; j++) {
                        number.append('0');
                    }
                    number.append(seq);
                    break;
                case TYPE_RANDOM_NUMBER:
                    for (int j = 0; j < segment.getInt("length"); j++) {
                        // Each position gets an independent digit from 0 to 9, so two calls for
                        // the same period can differ.
                        number.append(RANDOM.nextInt(10));
                    }
                    break;
                case TYPE_SYSTEM_TIME_FIELD:
                    String dateFormat = segment.getString("dateformat");
                    if (StringUtils.isNotBlank(dateFormat)) {
                        // Formatted from the period start, not from the current time; a blank
                        // format adds nothing.
                        number.append(new SimpleDateFormat(dateFormat).format(startTime));
                    }
                    break;
                default:
                    break;
            }
        }
        return number.toString();
    }

    /** 固定值，或周期常量中本周期（时间段）的取值 */
    @SuppressWarnings("unchecked")
    private static String fixText(DynamicObject segment, Date startTime, Date endTime) {
        if (!segment.getBoolean("isperiodconsts")) {
            // Plain fixed text; a blank constant adds nothing.
            return StringUtils.isBlank(segment.getString("constantvalue")) ? "" : segment.getString("constantvalue");
        }
        String constsJson = segment.getString("constsjson");
        if (StringUtils.isBlank(constsJson)) {
            return "";
        }
        Map<String, Object> consts = SerializationUtils.fromJsonString(constsJson, Map.class);
        // Keys are tried from most to least specific, and the first one with a non-null value
        // wins; no match gives an empty segment.
        for (String key : segmentKeys(startTime, endTime)) {
            if (consts.get(key) != null) {
                return consts.get(key).toString();
            }
        }
        return "";
    }

    /**
     * 周期常量的时间段名称可能的写法（同周期常量界面）：时段"08-20时"，单点"08时"、"01日08时"、"星期一08时"，
     * 区间"01日08时-15日08时"、"星期一08时-星期三08时"
     */
    private static List<String> segmentKeys(Date startTime, Date endTime) {
        List<String> keys = new ArrayList<>(12);
        String startHour = hour(startTime);
        String endHour = hour(endTime);
        List<String> startDays = days(startTime);
        List<String> endDays = days(endTime);
        for (String startDay : startDays) {
            for (String endDay : endDays) {
                // Range keys for every pairing of start and end day names, such as
                // "01日08时-15日08时".
                keys.add(startDay + startHour + '时' + '-' + endDay + endHour + '时');
            }
        }
        // An hour range without days, such as "08-20时" for a period from 08:00 to 20:00.
        keys.add(startHour + '-' + endHour + '时');
        for (String startDay : startDays) {
            keys.add(startDay + startHour + '时');
        }
        // The bare start hour, such as "08时", is the last key tried.
        keys.add(startHour + '时');
        return keys;
    }

    private static String hour(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Always two digits from 0 to 23, in the JVM's default time zone: 8 gives "08".
        return hour < 10 ? "0" + hour : String.valueOf(hour);
    }

    /** 日期作为周期的名称：几日、最后一日（月末）、星期几 */
    private static List<String> days(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        List<String> days = new ArrayList<>(3);
        days.add((day < 10 ? "0" + day : String.valueOf(day)) + ResManager.loadKDString("日", "VersionRuleUtils_0", "mmc-phm-common"));
        // The last-day name is added only on the day that ends the month, whichever date that is.
        if (day == calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            days.add(ResManager.loadKDString("最后一日", "VersionRuleUtils_1", "mmc-phm-common"));
        }
        days.add(WeekEnum.forValue(calendar.get(Calendar.DAY_OF_WEEK)).getName());
        return days;
    }

    /**
     * 自生效时间起按调度计划逐次切换，找到时间点所在的周期 [开始, 结束)；index 不为空时记下此前经过的周期数
     */
    private static Date[] walk(DynamicObject versionRule, Date at, int[] index) {
        String plan = versionRule.getString("plan");
        CronExpression cron;
        try {
            cron = new CronExpression(plan);
        } catch (ParseException | RuntimeException e) {
            throw new KDBizException(e, PHMErrorCode.bizException, String.format(ResManager.loadKDString(
                "版本规则“%s”的切换计划无效：%s", "VersionRuleUtils_2", "mmc-phm-common"), versionRule.getString("number"), plan));
        }
        Date validated = versionRule.getDate("validated_time");
        Date start = validated == null ? at : validated;
        // Stepping back one millisecond lets a firing exactly at start be the first candidate.
        // Without an effective time the walk starts at the moment itself, so the period runs from
        // that moment to the next firing.
        Date next = cron.getNextValidTimeAfter(new Date(start.getTime() - 1));
        // Example: an hourly plan at minute 0, effective at 08:30, moment 10:15. Firings at 09:00
        // and 10:00 each move start and add one to the index; 11:00 is after the moment, so the
        // period is [10:00, 11:00) with index 2. An effective time later than the moment skips the
        // loop, so the period starts at the effective time.
        while (next != null && !next.after(at)) {
            // A firing equal to start, such as one exactly at the effective time, leaves start and
            // the index unchanged.
            if (next.after(start)) {
                start = next;
                if (index != null) {
                    index[0]++;
                }
            }
            next = cron.getNextValidTimeAfter(next);
        }
        // A plan with no later firing gets NEVER as the period end.
        return new Date[] {start, next == null ? new Date(NEVER) : next};
    }
}
