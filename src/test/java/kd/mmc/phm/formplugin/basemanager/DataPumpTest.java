/*
 * Exercises the data pump form and list on a stubbed host, driven by text commands passed to run,
 * and checks what the host sends back. Each test first calls mappings(), which seeds three orgs, a
 * target table T1 and two mappings, MAP1 and MAP2, that share one metadata record. The tests then
 * edit a pump, execute it from the list, copy rows and cancel a copy. execute and tick walk the
 * progress dialog: they start the run, confirm it, then tick the progress bar until the wanted
 * text appears, so a copy advances only as it is ticked.
 */
package kd.mmc.phm.formplugin.basemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.stub.HostTest;
import kd.bos.stub.Store;

class DataPumpTest extends HostTest {

    /** Mappings MAP1 (made by its form) and MAP2 of one metadata record: the main source table t_bos_org (three orgs) through a "self" link, into T1 keyed by code. */
    private void mappings() {
        // The fieldlink sends fnumber to the key field code and fname to name, while fenable has
        // no destfield. MAP1 gets metadata 60 by picking META1 in its form and saving, and MAP2 is
        // written with meta 60 directly.
        run("data bos_org {\"id\":1,\"number\":\"100\",\"name\":\"总部\",\"enable\":\"1\"}",
            "data bos_org {\"id\":2,\"number\":\"101\",\"name\":\"一厂\",\"enable\":\"1\"}",
            "data bos_org {\"id\":3,\"number\":\"102\",\"name\":\"二厂\",\"enable\":\"1\"}",
            "open phm_datatable", "set number T1", "addrow entryentity", "set fieldname code 1", "set fieldtype NVARCHAR 1",
            "set primarykey true 1", "addrow entryentity", "set fieldname name 2", "set fieldtype NVARCHAR 2", "op submit", "close",
            "data isc_database_link {\"id\":80,\"number\":\"SELF\",\"linktype\":\"self\"}",
            "data phm_dataconnection {\"id\":81,\"number\":\"L1\",\"linktype\":\"self\",\"linkid\":80}",
            "data phm_metadatamanager {\"id\":60,\"number\":\"META1\",\"targetdatatable\":\"T1\","
                + "\"sourcetable\":[{\"link\":81,\"srctable\":\"t_bos_org\",\"ismaintable\":true}],\"fieldlink\":["
                + "{\"src_table\":\"L1-t_bos_org\",\"srcfield\":\"fnumber\",\"destfield\":\"code\",\"destpkfield\":true},"
                + "{\"src_table\":\"L1-t_bos_org\",\"srcfield\":\"fname\",\"destfield\":\"name\"},"
                + "{\"src_table\":\"L1-t_bos_org\",\"srcfield\":\"fenable\"}]}",
            "data phm_datamapping {\"id\":70,\"number\":\"MAP1\"}", "open phm_datamapping 70", "f7 meta META1", "op save", "close",
            "data phm_datamapping {\"id\":71,\"number\":\"MAP2\",\"meta\":60}");
    }

    @Test
    void editPicksUnusedMappingsAndBuildsTheSchedule() {
        mappings();
        // MAP1 fills the first row, and a second, empty row is added so the picker can be asked
        // what it still offers.
        run("open phm_datapump", "set number P1", "addrow entryentity", "f7 data_mapping MAP1", "addrow entryentity");
        // Only MAP2 (id 71) is offered, because MAP1 is already used by a row of this pump.
        assertEquals("f7 candidates of data_mapping: 71 MAP2", run("f7 data_mapping"));
        run("set repeatmode d", "set cyclenum 1", "set ckhour_02 true");
        String shown = run("show");
        // The cron must fire at hour 2 every day, at any minute. The text must end with a next run
        // at 02:mm:00, and the row must carry MAP1's metadata, id 60.
        assertTrue(Pattern.compile("\"plan\":\"0 \\d+ 2 \\* \\* \\?\",\"txtdesc\":\"事件将于[-\\d :]+起，每1天2时重复。 预计下一次执行时间："
            + "[-\\d]+ 02:\\d\\d:00\"").matcher(shown).find()
            && shown.contains("\"data_mapping\":{\"id\":70,\"number\":\"MAP1\"},\"metadata\":{\"id\":60"), shown);
        // The second row still has no mapping, so the save is refused with a tip.
        assertEquals("tip: 数据映射字段不能为空", run("op save"));
        // replaceAll drops everything up to the last line break, which leaves only the final
        // output line.
        assertEquals("success: 保存成功", run("f7 data_mapping MAP2", "op save").replaceAll("(?s).*\n", ""));
        // In hourly mode a cycle of 30 is refused, and both cyclenum and the cron's hour step
        // become 23.
        assertTrue(Pattern.compile("error: 最多只能每23小时重复\n.*\"cyclenum\":23,.*\"plan\":\"0 \\d+ 0/23 ")
            .matcher(run("set repeatmode h", "set cyclenum 30", "show")).find());
        // an hourly pump made daily without an hour ticked keeps its hour step, and opens again
        run("close", "data phm_datapump {\"id\":92,\"number\":\"P3\",\"repeatmode\":\"h\",\"cyclenum\":2,\"plan\":\"0 30 0/2 * * ?\","
            + "\"entryentity\":[{\"data_mapping\":70}]}", "open phm_datapump 92", "set repeatmode d", "op save", "close");
        // Reopening record 92 must not send an error, even though its saved plan still has the
        // hourly step 0/2.
        String opened = run("open phm_datapump 92");
        assertFalse(opened.contains("error"), opened);
        // the last working day of each month
        run("set repeatmode m", "set cyclenum 1", "tab tabweekpage", "set comnobyweek L", "set comweekbyweek 9");
        // Week number L with weekday choice 9 must put LW in the plan's day-of-month field.
        assertTrue(((String) value("plan")).endsWith(" LW * ?"), (String) value("plan"));
    }

    @Test
    void listExecutesOneRowAndLinksToThePump() {
        mappings();
        run("data phm_datapump {\"id\":90,\"number\":\"P1\",\"enable\":\"0\",\"entryentity\":[{\"data_mapping\":70},{\"data_mapping\":71}]}",
            "data phm_datapump {\"id\":91,\"number\":\"P2\",\"entryentity\":[{\"data_mapping\":71}]}", "open phm_datapump list");
        // Execute needs exactly one selected row; with two rows selected it sends a message
        // instead.
        assertEquals("message: 请选择一行！", run("select 90 91", "op execute"));
        // P1 is stored with enable 0 and still opens the dialog, modal, with the numbers of both
        // of its mappings.
        assertTrue(run("select 90", "op execute").startsWith("form opened: phm_process_pump (Modal) {triggerNumbers=[\"MAP1\",\"MAP2\"], number=P1}"));
        // Closing the dialog and following the number link opens the pump form showing record 90.
        assertTrue(run("close", "link number", "show").matches("(?s)form closed: phm_process_pump\nform opened: phm_datapump .*data: \\{\"id\":90,.*"));
    }

    @Test
    void runCopiesTheSourceRowsIntoTheTargetTable() {
        mappings();
        run("open phm_datapump", "set number P1", "addrow entryentity", "f7 data_mapping MAP1", "op save", "close",
            "open phm_datapump list");
        // The pump's id is made on save, so it is read back from t_phm_datapump before it is
        // selected in the list.
        run("select " + Store.query("SELECT fid FROM t_phm_datapump", new Object[0]).rows.get(0)[0], "op execute");
        // Clicking cancel at the first prompt closes the dialog without starting a copy.
        assertEquals("form closed: phm_process_pump", run("click cancel"));
        String progress = execute();
        // Three orgs are read, none ignored and three written; the dialog closes before the
        // success message arrives.
        assertTrue(progress.startsWith("label total_count: 3\nlabel ignored_count: 0\nlabel success_count: 3\nlabel failed_count: 0\n"
            + "form closed: phm_process_pump\nrow: id=") && progress.contains("\nsuccess: 执行成功。"), progress);
        assertEquals("[100, 总部][101, 一厂][102, 二厂]", rows());
        // again: rows are replaced by their key, a row without a key is ignored
        run("data bos_org {\"id\":3,\"name\":\"二分厂\"}", "data bos_org {\"id\":4,\"name\":\"无编码\"}");
        // Org 3 is renamed and org 4 has no number, so it has no key: four rows are read, one
        // ignored and three written, and the write replaces 102's name.
        assertTrue(execute().startsWith("label total_count: 4\nlabel ignored_count: 1\nlabel success_count: 3\nlabel failed_count: 0\n"));
        assertEquals("[100, 总部][101, 一厂][102, 二分厂]", rows());
        // a source table that can't be read fails the run
        run("data phm_metadatamanager {\"id\":60,\"sourcetable\":[{\"link\":81,\"srctable\":\"t_none\",\"ismaintable\":true}]}");
        // The main source table now points at t_none, so the copy reports a general failure after
        // the dialog closes.
        String failed = execute();
        assertTrue(failed.contains("form closed: phm_process_pump\nerror: 执行失败, 请联系管理员查看原因。"), failed);
    }

    @Test
    void cancelStopsARunningCopyWhichEndsCancelled() {
        mappings();
        // Adds orgs 11 to 10010, numbered N1 to N10000, so the copy lasts long enough to be
        // cancelled. With the three seeded orgs the total is 10003.
        Store.update("INSERT INTO t_bos_org (fid, fnumber, fname) SELECT X + 10, 'N' || X, 'Org' FROM SYSTEM_RANGE(1, 10000)");
        run("data phm_datapump {\"id\":90,\"number\":\"P1\",\"entryentity\":[{\"data_mapping\":70}]}", "open phm_datapump list",
            "select 90", "op execute", "click ok");
        // Ticks until the total has been sent, so the copy is known to be under way before cancel
        // is clicked.
        assertTrue(tick(run("confirm yes"), "label total_count: 10003").contains("label total_count: 10003"));
        // After cancel, ticking goes on until the dialog closes; the copy's execution record must
        // end in state C.
        String cancelled = tick(run("click cancel"), "form closed");
        assertTrue(cancelled.contains("success: 撤销成功。"), cancelled);
        assertTrue(run("list isc_data_copy_execution").contains("\"state\":\"C\""));
    }

    /** Runs the selected pump from the progress dialog: what the last tick sent. */
    private String execute() {
        // Clicking ok and then confirming yes starts the copy; this helper relies on the row
        // already selected in the list.
        run("op execute", "click ok");
        return tick(run("confirm yes"), "form closed");
    }

    /** Ticks the progress bar until what was sent contains the text: what the last tick sent. */
    private String tick(String progress, String text) {
        // Pattern.quote makes lastUntil match the text literally, and output that already holds
        // the text is returned without a tick.
        return progress.contains(text) ? progress : lastUntil(Pattern.quote(text), "tick progressbarap");
    }

    private static String rows() {
        // Reads every row of T1 ordered by code, so the result does not depend on insert order.
        return queryRows("SELECT * FROM T1 ORDER BY code");
    }
}
