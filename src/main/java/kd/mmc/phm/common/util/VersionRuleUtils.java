package kd.mmc.phm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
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

/**
 * 版本规则：切换计划（plan 的 cron）把时间分成业务周期，编码分段给出周期的版本号（如示例 example 所示）。
 */
public class VersionRuleUtils {

    private static final String EMPTY = "EMPTY";

    private VersionRuleUtils() {
    }

    /** The period holding now: from the last switch at or before now (or the rule's start) to the next. */
    public static Tuple<Date, Date> computePeriod(DynamicObject versionRule) {
        return computePeriod(versionRule, new Date());
    }

    static Tuple<Date, Date> computePeriod(DynamicObject versionRule, Date date) {
        CronExpression cron = cron(versionRule);
        Date start = versionRule.getDate("validated_time");
        Date previous = start == null ? date : start;
        for (Date next = cron.getNextValidTimeAfter(previous); next != null && !next.after(date); next = cron.getNextValidTimeAfter(next)) {
            previous = next;
        }
        return new Tuple<>(previous, cron.getNextValidTimeAfter(date));
    }

    private static CronExpression cron(DynamicObject versionRule) {
        try {
            return new CronExpression(versionRule.getString("plan"));
        } catch (ParseException | RuntimeException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("版本规则“%s”的切换计划无效。", "VersionRuleUtils_0", "mmc-phm-common"),
                    versionRule.getString("number")));
        }
    }

    /**
     * The version number of the period: the coding segments joined by their separators; a sequence
     * counts the periods since the rule's start from its initial value.
     */
    @SuppressWarnings("unchecked")
    public static String getNumber(DynamicObject versionRule, Date start, Date end) {
        StringBuilder number = new StringBuilder();
        int index = 0;
        for (DynamicObject segment : versionRule.getDynamicObjectCollection("entryentity")) {
            String separator = segment.getString("separators");
            if (index++ > 0 && StringUtils.isNotEmpty(separator) && !EMPTY.equals(separator)) {
                number.append(separator);
            }
            CodeRuleEntryTypeEnum type = CodeRuleEntryTypeEnum.getEnums(segment.getString("codetype"));
            if (type == CodeRuleEntryTypeEnum.TYPE_FIX_TEXT) {
                String constsJson = segment.getString("constsjson");
                if (segment.getBoolean("isperiodconsts") && StringUtils.isNotBlank(constsJson)) {
                    Map<String, Object> consts = SerializationUtils.fromJsonString(constsJson, Map.class);
                    number.append(periodConst(consts, start));
                } else {
                    number.append(StringUtils.isEmpty(segment.getString("constantvalue")) ? "" : segment.getString("constantvalue"));
                }
            } else if (type == CodeRuleEntryTypeEnum.TYPE_SEQ) {
                String initial = StringUtils.isBlank(segment.getString("initialvalue")) ? "1" : segment.getString("initialvalue").trim();
                String value = String.valueOf(Long.parseLong(initial) + periodsBefore(versionRule, start));
                for (int i = value.length(); i < segment.getInt("length"); i++) {
                    number.append('0');
                }
                number.append(value);
            } else if (type == CodeRuleEntryTypeEnum.TYPE_RANDOM_NUMBER) {
                Random random = new Random();
                for (int i = 0; i < segment.getInt("length"); i++) {
                    number.append(random.nextInt(10));
                }
            } else if (type == CodeRuleEntryTypeEnum.TYPE_SYSTEM_TIME_FIELD && StringUtils.isNotBlank(segment.getString("dateformat"))) {
                number.append(new SimpleDateFormat(segment.getString("dateformat")).format(start));
            }
        }
        return number.toString();
    }

    /** The constant of the period that starts like this one (keys such as "01日08时-15日08时"), else the first. */
    private static Object periodConst(Map<String, Object> consts, Date start) {
        String from = new SimpleDateFormat("dd日HH时").format(start);
        for (Map.Entry<String, Object> entry : consts.entrySet()) {
            if (entry.getKey().startsWith(from)) {
                return entry.getValue();
            }
        }
        return consts.isEmpty() ? "" : consts.values().iterator().next();
    }

    private static long periodsBefore(DynamicObject versionRule, Date start) {
        Date from = versionRule.getDate("validated_time");
        if (from == null) {
            return 0;
        }
        CronExpression cron = cron(versionRule);
        long count = 0;
        for (Date next = cron.getNextValidTimeAfter(from); next != null && !next.after(start); next = cron.getNextValidTimeAfter(next)) {
            count++;
        }
        return count;
    }
}
