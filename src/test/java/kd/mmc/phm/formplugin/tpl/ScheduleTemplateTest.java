/*
 * Checks how the schedule template form builds its cron. start opens a new template with the start
 * time 2024-01-01 08:30 and a repeat mode, then applies further commands, and the tests read back
 * plan and txtdesc. The cases cover every repeat mode, the five next fire times listed in the
 * text, limits on the cycle number, and parsing a stored plan back, including through CronStruct.
 */
package kd.mmc.phm.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;
import kd.bos.stub.HostTest;
import kd.mmc.phm.common.CronStruct;

class ScheduleTemplateTest extends HostTest {

    /**
     * Header in txtdesc that comes before the list of next fire times.
     */
    private static final String TIMES = "预计最近五次执行时间：\n";

    private String start(String repeatMode, String... commands) {
        run("open phm_scheduletpl", "set validated_time 2024-01-01 08:30", "set repeatmode " + repeatMode);
        return run(commands);
    }

    @Test
    void dailyPlanListsTheNextFiveFireTimesAndMonthCycleStaysWithinTwelve() {
        start("d", "set cyclenum 1", "set ckhour_08 true");
        assertEquals("0 30 8 * * ?", value("plan"));
        assertEquals("事件将于2024-01-01 08:30:00起，每1天8时重复。 \n" + TIMES + "2024-01-01 08:30:00，\n2024-01-02 08:30:00，\n"
                + "2024-01-03 08:30:00，\n2024-01-04 08:30:00，\n2024-01-05 08:30:00", value("txtdesc"));
        // A month cycle above 12 is refused with a tip, and the cycle keeps its last accepted
        // value, 2.
        assertEquals("tip: 执行周期为“月“时，执行频率不能超过12", run("set repeatmode m", "set cyclenum 2", "set cyclenum 13").replaceAll("(?s).*\n", ""));
        assertEquals(2, value("cyclenum"));
        // Day 1 of every second month, starting in January, at the start's 08:30.
        assertEquals("0 30 8 1 1/2 ?", value("plan"));
    }

    @Test
    void eachRepeatModeBuildsItsCronAndFireTimes() {
        // Each case holds a repeat mode, commands joined by ';', the expected cron and the first
        // fire times. For example, h with 6 gives hours 0/6 at minute 30, and the first such time
        // after 08:30 is 12:30.
        String[][] cases = {
            {"mi", "set cyclenum 15", "0 0/15 * * * ?", "2024-01-01 08:30:00，\n2024-01-01 08:45:00"},
            {"h", "set cyclenum 6", "0 30 0/6 * * ?", "2024-01-01 12:30:00，\n2024-01-01 18:30:00"},
            {"d", "set cyclenum 3", "0 30 8 1/3 * ?", "2024-01-01 08:30:00，\n2024-01-04 08:30:00"},
            {"w", "set ckweek_02 true;set ckweek_04 true;set ckhour_17 true", "0 30 17 ? * 2,4", "2024-01-01 17:30:00，\n2024-01-03 17:30:00"},
            {"m", "set ckdate_15 true", "0 30 8 15 * ?", "2024-01-15 08:30:00，\n2024-02-15 08:30:00"},
            {"m", "set cklastday true", "0 30 8 L * ?", "2024-01-31 08:30:00，\n2024-02-29 08:30:00"},
            {"m", "tab tabweekpage;set comnobyweek L;set comweekbyweek 8", "0 30 8 L * ?", "2024-01-31 08:30:00，\n2024-02-29 08:30:00"},
            {"m", "tab tabweekpage;set comnobyweek 2;set comweekbyweek 3", "0 30 8 ? * 3#2", "2024-01-09 08:30:00，\n2024-02-13 08:30:00"},
            {"m", "tab tabweekpage;set comnobyweek 1;set comweekbyweek 9", "0 30 8 1W * ?", "2024-01-01 08:30:00，\n2024-02-01 08:30:00"},
            {"m", "tab tabweekpage;set comnobyweek L;set comweekbyweek 9", "0 30 8 LW * ?", "2024-01-31 08:30:00，\n2024-02-29 08:30:00，\n2024-03-29 08:30:00"},
            {"y", "set ckmonth_03 true", "0 30 8 1 3 ?", "2024-03-01 08:30:00，\n2025-03-01 08:30:00"},
        };
        for (String[] c : cases) {
            // Opens a fresh form for every case, so no tick from an earlier case carries over.
            start(c[0], c[1].split(";"));
            assertEquals(c[2], value("plan"), c[1]);
            assertTrue(((String) value("txtdesc")).contains(TIMES + c[3]), (String) value("txtdesc"));
        }
        start("n");
        // Mode n fires once: the start's minute, hour, day and month, fixed to the year 2024.
        assertEquals("0 30 8 1 1 ? 2024", value("plan"));
        assertEquals("事件不重复", value("txtdesc"));
    }

    @Test
    void storedPlanIsParsedBackWhenEdited() {
        start("w", "set ckweek_02 true", "set ckweek_04 true", "op save");
        Object id = Host.top().getModel().getDataEntity().getPkValue();
        run("close", "open phm_scheduletpl " + id);
        assertEquals(true, value("ckhour_08"));
        // A new start time changes the minute to 15 but keeps the stored hour 8. Days 2,4 after
        // Thursday 2024-02-01 give Monday 2024-02-05 first.
        run("set validated_time 2024-02-01 10:15");
        assertEquals("0 15 8 ? * 2,4", value("plan"));
        assertTrue(((String) value("txtdesc")).contains(TIMES + "2024-02-05 08:15:00"));
        // Each expression must print back unchanged after parsing, whether it has a list of hours
        // or a year field.
        for (String exp : new String[] {"0 30 8,17 ? * 2,4", "0 0/15 * L 3/2 ? 2024"}) {
            assertEquals(exp, CronStruct.parse(exp).toString());
        }
    }

    @Test
    void hourCycleIsCappedAndAnInvalidCronIsReported() {
        assertEquals("error: 最多只能每23小时重复", start("h", "set cyclenum 30"));
        assertEquals("0 30 0/23 * * ?", value("plan"));
        // A minute step of 60 is rejected when the cron is set, and the parser's message is passed
        // on to the user.
        assertEquals("error: 设置Cron表达式失败: Increment >= 60 : 60", start("mi", "set cyclenum 60"));
    }
}
