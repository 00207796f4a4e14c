/*
 * Exercises the version rule form, which composes a version code from rows of coding segments and
 * a switch schedule from ticked days and hours. The schedule yields a cron plan and a description
 * of upcoming switch times. Segment rows are renamed by position and limited in number and type. A
 * row's period constants open a dialog with one required field per period, and that dialog must be
 * rebuilt whenever the schedule changes. Edits that break a rule are refused and the previous
 * value is put back.
 */
package kd.mmc.phm.formplugin.basemanager.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.HostTest;

class VersionRuleTest extends HostTest {

    /**
     * Labels of the two periods made by switching on days 1 and 15 at hour 8. Each runs from one
     * switch point to the next, and the second wraps to the next month.
     */
    private static final String PERIOD_1 = "01日08时-15日08时";
    private static final String PERIOD_2 = "15日08时-01日08时";

    /**
     * Sets the start time and ticks days 1 and 15 and hour 8, giving two switch points per month.
     */
    private void monthlyOnDays1And15At8() {
        run("set validated_time 2024-01-01 08:00", "set ckdate_01 true", "set ckdate_15 true", "set ckhour_08 true");
    }

    @Test
    void newRuleBuildsItsExampleAndSwitchScheduleAndIsSaved() {
        run("open phm_versionrule", "set number VR1", "set constantvalue V 1", "addrow entryentity");
        // The added second row is named by its position.
        assertEquals("编码二段", value("codesegment", 2));
        run("set codetype seq 2", "set length 4 2", "set initialvalue 1 2");
        // Constant V plus a sequence of length 4 starting at 1 (0001), joined by "-", gives
        // V-0001.
        assertEquals("V-0001", value("example"));
        monthlyOnDays1And15At8();
        // Quartz-style cron: second 0, minute 0, hour 8, days 1 and 15 of every month, any
        // weekday.
        assertEquals("0 0 8 1,15 * ?", value("plan"));
        // The description starts with the schedule in words, followed by the upcoming switch
        // times.
        assertTrue(((String) value("txtdesc")).startsWith("事件将于2024-01-01 08:00:00起，每1月的1日,15日8时进行版本切换。 \n预计最近五次版本切换时间：\n"
                + "2024-01-01 08:00:00，\n2024-01-15 08:00:00"), (String) value("txtdesc"));
        assertEquals("success: 保存成功", run("op save"));
        DynamicObject saved = QueryServiceHelper.queryOne("phm_versionrule", "example,plan,entryentity.codetype", null);
        assertEquals("V-0001", saved.getString("example"));
        assertEquals("0 0 8 1,15 * ?", saved.getString("plan"));
    }

    @Test
    void periodConstantsAreAskedOnePerSegmentRequiredAndShownAgain() {
        run("open phm_versionrule");
        monthlyOnDays1And15At8();
        String opened = run("set isperiodconsts true 1", "click periodconsts");
        // The dialog has one required field per period, named by its label, and a tip on the first
        // field.
        assertTrue(opened.endsWith("controls of panel_content: " + PERIOD_1 + " (required), " + PERIOD_2 + " (required)\n"
                + "tips of " + PERIOD_1 + ": 时间段的重叠部分默认归属于下一个时间段"), opened);
        // OK is refused while a period is still empty.
        assertEquals("error: 请填写“" + PERIOD_2 + "”。", run("set " + PERIOD_1 + " A", "op ok"));
        assertEquals("form closed: phm_period_consts", run("set " + PERIOD_2 + " B", "op ok"));
        // Row 1 shows the values as label: value lines, constsjson keeps them as a JSON map, and
        // the example joins them as A/B.
        assertEquals(PERIOD_1 + ": A\n" + PERIOD_2 + ": B", value("periodconsts", 1));
        assertEquals("{\"" + PERIOD_1 + "\":\"A\",\"" + PERIOD_2 + "\":\"B\"}", value("constsjson", 1));
        assertEquals("A/B", value("example"));
        // Reopening the dialog fills it again from the stored values.
        run("click periodconsts");
        assertEquals("A", value(PERIOD_1));
        assertEquals("B", value(PERIOD_2));
        // Adding hour 20 invalidates the stored constants, so row 1's values are cleared.
        run("close", "set ckhour_20 true");
        assertEquals(null, value("periodconsts", 1));
        String other = run("click periodconsts");
        // Two days by two hours gives four periods, and the dialog is rebuilt with four empty
        // fields.
        assertTrue(other.contains("controls of panel_content: 01日08时-01日20时 (required), 01日20时-15日08时 (required), "
                + "15日08时-15日20时 (required), 15日20时-01日08时 (required)"), other);
        assertEquals("", value("01日08时-01日20时"));
        // The field for the old period is removed from the dialog's model, not just hidden.
        assertEquals(null, Host.top().getModel().getDataEntityType().getProperty(PERIOD_1));
    }

    @Test
    void mistakesAreRefusedAndTheOldValueComesBack() {
        run("open phm_versionrule");
        // The last remaining segment row cannot be deleted.
        assertEquals("tip: 至少需要一条编码规则分段。", run("delrow entryentity 1"));
        assertEquals("error: 编码规则中不可包含符号“!”", run("set constantvalue A!B 1"));
        // A refused value is rolled back, here to empty.
        assertEquals(null, value("constantvalue", 1));
        run("addrow entryentity", "set codetype seq 2", "addrow entryentity");
        // Only one sequence segment is allowed, so row 3 falls back to its default fixtext.
        assertEquals("tip: 已存在“流水号”类型的编码段。", run("set codetype seq 3"));
        assertEquals("fixtext", value("codetype", 3));
        // Random and sequence segments exclude each other.
        assertEquals("tip: “随机码”与“流水号”类型的编码段不能同时存在。", run("set codetype random 3"));
        assertEquals("fixtext", value("codetype", 3));
        // Rows 4 to 20 are added, reaching the limit of twenty rows.
        for (int i = 4; i <= 20; i++) {
            run("addrow entryentity");
        }
        assertEquals("编码二十段", value("codesegment", 20));
        assertEquals("tip: 编码段数量超过上限值, 无法继续新增。", run("addrow entryentity"));
        assertEquals(20, Host.top().getModel().getEntryRowCount("entryentity"));
        run("delrow entryentity 3");
        // After row 3 is deleted, names are reassigned by position, so the last row, now row 19,
        // carries the nineteenth name.
        assertEquals("编码十九段", value("codesegment", 19));
        // Closing with unsaved changes asks for confirmation, and yes closes the form.
        assertEquals("confirm: 数据已经改变，是否继续退出？ (YesNo)", run("close"));
        assertEquals("form closed: phm_versionrule", run("confirm yes"));
    }
}
