/*
 * Checks the model run plan form: each row's effective status, which models the picker still
 * offers, the cron plan and text built from a weekly schedule, and that a saved plan reopens with
 * its hours ticked. A second test shows that a row without a model stops the save.
 */
package kd.mmc.phm.formplugin.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;
import kd.bos.stub.HostTest;

class ModelRunPlanTest extends HostTest {

    @Test
    void weeklyPlanOfModelsIsBuiltStoredAndReadBack() {
        // M2's end date is yesterday, which is why its row is shown as not effective.
        run("data phm_bizmodel {\"number\":\"M1\"}", "data phm_bizmodel {\"number\":\"M2\",\"enddate\":\"" + LocalDate.now().minusDays(1) + "\"}",
            "data phm_bizmodel {\"number\":\"M3\"}", "data phm_bizmodel {\"number\":\"M4\"}",
            "data phm_modelrunplan {\"repeatmode\":\"d\"}", "data phm_modelschedule {\"id\":100003,\"scheduleplan\":100005}",
            "open phm_modelrunplan", "addrow entryentity", "f7 bizmodel M1", "addrow entryentity", "f7 bizmodel M2");
        assertEquals("已生效", Host.top().getModel().getValue("effectivestatus", 0));
        assertEquals("未生效", Host.top().getModel().getValue("effectivestatus", 1));
        // After M1 and M2 are used in rows, the picker offers only M4.
        assertEquals("f7 candidates of bizmodel: 100004 M4", run("addrow entryentity", "f7 bizmodel"));
        run("delrow entryentity 3", "set validated_time 2024-01-01 08:30", "set repeatmode w", "set ckweek_02 true", "set ckweek_05 true",
            "set ckhour_08 true");
        // Ticks 02 and 05 become cron days 2,5, which the text calls Monday and Thursday; minute
        // 30 comes from the start time, and hour 8 from the ticked hour.
        assertEquals("0 30 8 ? * 2,5", value("plan"));
        assertEquals("事件将于2024-01-01 08:30:00起，每1周的星期一,星期四8时重复。 预计下一次执行时间：2024-01-01 08:30:00", value("txtdesc"));
        run("op save", "close", "open phm_modelrunplan 100006");
        // Reopening parses the stored plan back into the hour ticks: 8 is set and 9 is not.
        assertEquals(true, value("ckhour_08"));
        assertEquals(false, value("ckhour_09"));
        // An hourly cycle above 23 is refused, and both cyclenum and the plan's hour step become
        // 23.
        assertEquals("error: 最多只能每23小时重复", run("set repeatmode h", "set cyclenum 30").replaceAll("(?s).*\n", ""));
        assertEquals(23, value("cyclenum"));
        assertTrue(((String) value("plan")).contains(" 0/23 "));
        // the first working day of each month
        run("set repeatmode m", "set cyclenum 1", "tab tabweekpage", "set comnobyweek 1", "set comweekbyweek 9");
        // Week number 1 with weekday choice 9 gives 1W in the plan's day-of-month field.
        assertTrue(((String) value("plan")).endsWith(" 1W * ?"), (String) value("plan"));
    }

    @Test
    void planWithARowWithoutModelIsNotSaved() {
        run("data phm_bizmodel {\"number\":\"M1\"}", "open phm_modelrunplan", "addrow entryentity", "f7 bizmodel M1", "addrow entryentity");
        assertEquals("error: 请填写“业务模型”（第2行）。", run("op save"));
        // The failed save stores nothing.
        assertEquals("", run("list phm_modelrunplan"));
    }
}
