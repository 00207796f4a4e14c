/*
 * Drives the eigenvalue bill's calculate, preview and save-result buttons against a real table T1
 * in the store. Bill 500's first entry row (id 501) queries T1, and its second row is a plain text
 * value. calculate() opens the bill, clicks calculate and ticks the progress bar until loading is
 * hidden; a result must exist before it can be previewed or saved. The first save of a row opens a
 * phm_datatable form that creates a table and a phm_eigenvalue_releation record linking entry 501
 * to it. Later saves of that row write into the linked table as a background job.
 */
package kd.mmc.phm.formplugin.bizmodel.eigen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.HostTest;
import kd.bos.stub.Store;

class EigenValueCalcTest extends HostTest {

    /**
     * storevalue_tag value with one node n1 holding the SQL. The quotes are escaped twice because
     * it sits in a JSON string inside a data command.
     */
    private static final String QUERY = "{\\\"n1\\\":{\\\"sql_tag\\\":\\\"%s\\\"}}";

    @BeforeEach
    void tableAndEigenvalue() {
        Store.update("CREATE TABLE T1 (code VARCHAR(20), qty DECIMAL(10,2), ts TIMESTAMP)");
        Store.update("INSERT INTO T1 VALUES ('A', 1.50, '2024-01-02 03:04:05'), ('B', 2.00, '2024-01-03 00:00:00'), ('C', 3.25, NULL)");
        run("data bos_org {\"id\":1,\"number\":\"100\",\"name\":\"Org\",\"enable\":\"1\"}");
        eigenvalue(500, "select code, qty, ts from T1 order by code");
    }

    /**
     * Entry ids are id+1 and id+2, so bill 500's query row is 501, the id the relation check
     * matches.
     */
    private void eigenvalue(long id, String sql) {
        run("data phm_eigenvalue {\"id\":" + id + ",\"number\":\"EV" + id + "\",\"createorg\":1,\"status\":\"C\",\"entryentity\":["
            + "{\"id\":" + (id + 1) + ",\"valuename\":\"rows\",\"valuetype\":\"query\",\"storevalue_tag\":\"" + String.format(QUERY, sql) + "\"},"
            + "{\"id\":" + (id + 2) + ",\"valuename\":\"note\",\"valuetype\":\"txt\",\"value\":\"abc\"}]}");
    }

    /** Calculates the bill from its form: ticks until the run ends. */
    private String calculate(long id) {
        return run("open phm_eigenvalue " + id, "click btn_calc") + "\n" + runUntil("loading hidden", "tick progressbarap");
    }

    /** Ticks the progress bar until the background save ends with a notification. */
    private String tickUntilDone() {
        return lastUntil("(^|\n)(success|error|message): ", "tick progressbarap");
    }

    private static String rows(String table) {
        // Casting ts to VARCHAR(19) drops fractional seconds so rows compare as plain text,
        // ordered by code.
        return queryRows("SELECT code, qty, CAST(ts AS VARCHAR(19)) FROM " + table + " ORDER BY 1");
    }

    /** Saves the first row's result as the new table T9, keyed by code, and closes the table form. */
    private String saveAsNewTable() {
        // Row 1 of the table form's field grid is made the primary key, which lets later saves
        // match rows by code.
        return run("row entryentity 1", "click btn_saveresult", "set number T9", "set name 表九", "set primarykey true 1",
            "op submit", "op audit", "close");
    }

    @Test
    void calculatesTheQueryRowAndPreviewsItsResult() {
        String calc = calculate(500);
        // Progress starts at 0% and ends at 100% with loading hidden.
        assertTrue(calc.contains("loading: 0% 准备计算\nprogress of progressbarap: 0% 开始计算\n")
            && calc.endsWith("loading: 100% 运行完成\nloading hidden\nprogress of progressbarap: 100%\n"), calc);
        String preview = run("row entryentity 1", "click btn_preview", "show");
        assertTrue(preview.startsWith("form opened: phm_eigenvalue_preview (Modal)"), preview);
        // The preview shows column names in upper case, decimals without trailing zeros, and a
        // null ts as null.
        assertTrue(preview.contains("controls of entryentity: CODE, QTY, TS\n")
            && preview.contains("\"CODE\":\"A\",\"QTY\":\"1.5\",\"TS\":\"2024-01-02 03:04:05\"},{\"id\":0,\"seq\":0,"
            + "\"CODE\":\"B\",\"QTY\":\"2\",\"TS\":\"2024-01-03 00:00:00\"},{\"id\":0,\"seq\":0,\"CODE\":\"C\",\"QTY\":\"3.25\",\"TS\":null}]"), preview);
    }

    @Test
    void savesTheResultAsANewTableOnce() {
        calculate(500);
        // submitted twice: the rows and the relation are stored when the table is made
        String saved = run("row entryentity 1", "click btn_saveresult", "set number T9", "set name 表九", "op submit", "op submit",
            "op audit", "close");
        assertTrue(saved.startsWith("form opened: phm_datatable (Modal)") && saved.contains("success: 提交成功"), saved);
        // T9 stores qty with ten decimal places.
        assertEquals("[A, 1.5000000000, 2024-01-02 03:04:05][B, 2.0000000000, 2024-01-03 00:00:00][C, 3.2500000000, null]", rows("T9"));
        // The relation links query row 501 to table T9.
        assertTrue(run("list phm_eigenvalue_releation").matches(".*\"eigenvalueentryid\":501,\"datatable\":\\{\"id\":\\d+,\"number\":\"T9\"}}"));
        // A second save of the same calculated row is refused.
        assertEquals("tip: 保存计算结果失败。当前分录行已保存过计算结果, 不能重复保存, 请重新计算再操作", run("click btn_saveresult"));
    }

    @Test
    void aResultIsNotSavedUnderTheNumberOfAnotherDataTable() {
        calculate(500);
        saveAsNewTable();
        eigenvalue(600, "select code from T1");
        calculate(600);
        run("row entryentity 1", "click btn_saveresult", "set number T9");
        // Bill 600's result may not take the number T9, which is already used.
        assertEquals("error: 数据表T9已被其他数据表使用，不能提交。", run("op submit"));
        run("close");
        // After the refusal there is still one T9 table and one relation, and T9's rows are
        // unchanged.
        assertEquals(1, run("list phm_datatable number=T9").split("\n").length);
        assertEquals(1, run("list phm_eigenvalue_releation").split("\n").length);
        assertEquals("[A, 1.5000000000, 2024-01-02 03:04:05][B, 2.0000000000, 2024-01-03 00:00:00][C, 3.2500000000, null]", rows("T9"));
    }

    @Test
    void savesANewCalculationIntoTheLinkedTable() {
        calculate(500);
        saveAsNewTable();
        // T9's A is nulled, T1's A becomes 9, and D is added, so the new result differs from what
        // T9 holds.
        Store.update("UPDATE T9 SET qty = NULL WHERE code = 'A'");
        Store.update("UPDATE T1 SET qty = 9 WHERE code = 'A'");
        Store.update("INSERT INTO T1 VALUES ('D', 4, NULL)");
        run("click btn_calc");
        runUntil("loading hidden", "tick progressbarap");
        run("row entryentity 1");
        assertTrue(run("click btn_saveresult").startsWith("loading: 0% 正在分析..."));
        // The save matches rows on code: D is inserted, and A, B and C are updated, which brings
        // A's qty back to 9.
        assertTrue(tickUntilDone().startsWith("success: 保存计算结果成功。插入数据[1]条, 更新数据[3]条\nloading hidden"));
        assertEquals("[A, 9.0000000000, 2024-01-02 03:04:05][B, 2.0000000000, 2024-01-03 00:00:00][C, 3.2500000000, null]"
            + "[D, 4.0000000000, null]", rows("T9"));
    }

    @Test
    void mistakesAreToldAndNothingIsSaved() {
        // Preview before any calculation is refused.
        assertTrue(run("open phm_eigenvalue 500", "row entryentity 1", "click btn_preview").endsWith("\ntip: 结果预览失败。请先计算再操作"));
        run("data phm_eigenvalue {\"id\":600,\"number\":\"EV600\",\"status\":\"C\",\"entryentity\":[{\"valuename\":\"note\",\"valuetype\":\"txt\"}]}");
        // A bill with no query row cannot be calculated.
        assertTrue(run("open phm_eigenvalue 600", "click btn_calc").endsWith("\ntip: 计算失败。暂时只支持值类型为查询的分录行参与计算"));
        eigenvalue(700, "select nope from T1");
        // An unknown column fails the run with an error after loading is hidden.
        assertTrue(calculate(700).contains("loading hidden\nerror: 模型计算出错，请联系管理员查看"));
        eigenvalue(800, "select code from T1 where 1 = 0");
        calculate(800);
        run("row entryentity 1", "click btn_saveresult", "set number T8");
        // An empty result asks for confirmation before the table is made.
        assertEquals("confirm: 数据为空，是否继续建表 (YesNo)", run("op submit"));
    }
}
