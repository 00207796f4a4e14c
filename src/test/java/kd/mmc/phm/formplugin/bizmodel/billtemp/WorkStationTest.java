/*
 * Drives the personal workstation and its fill-in tabs through the host script runner, checking
 * both the echoed output and the stored phm_filldata_history record. The setup builds user 1, org
 * 1 and data table DT1 (K1→5, K2→7), plus version rule 71. It also makes two published templates:
 * single-row T1 bound to rule 71, and multi-row T2 whose rows come from a query on DT1. An
 * unpublished T3 and role 51, which grants all three to user 1, complete the data. Each test opens
 * phm_personalworkstation, follows a template link into a tab, then sends spreadsheet events and
 * clicks. history() reads the resulting record back.
 */
package kd.mmc.phm.formplugin.bizmodel.billtemp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.HostTest;

class WorkStationTest extends HostTest {

    /**
     * Fragment for the spreadjson_tag field, whose value is itself an escaped spread JSON string:
     * one sheet, three columns, header row 0 holding "code" and "qty". The %d sets rowCount, so T1
     * and history 81 get 2 and T2 gets 1.
     */
    private static final String SHEET = "\"spreadjson_tag\":\"{\\\"sheets\\\":{\\\"Sheet1\\\":{\\\"rowCount\\\":%d,\\\"columnCount\\\":3,"
        + "\\\"data\\\":{\\\"dataTable\\\":{\\\"0\\\":{\\\"0\\\":{\\\"value\\\":\\\"code\\\"},\\\"1\\\":{\\\"value\\\":\\\"qty\\\"}}}}}}}\"";
    /**
     * The first two field-entry rows shared by both template configs: column A as NVARCHAR code
     * and column B as BIGINT qty, both on DT1 and starting at row 2. Each config appends its own
     * column C after these.
     */
    private static final String COLUMNS = "{\"fieldcellpo\":\"A1\",\"cellcol\":0,\"dataresource\":\"1\",\"datatable\":\"DT1\",\"fieldnumber\":\"code\","
        + "\"fieldtype\":\"NVARCHAR\",\"fieldlogic\":\"1\",\"startrow\":2},{\"fieldcellpo\":\"B1\",\"cellcol\":1,\"dataresource\":\"1\","
        + "\"datatable\":\"DT1\",\"fieldnumber\":\"qty\",\"fieldtype\":\"BIGINT\",\"fieldlogic\":\"2\",\"startrow\":2}";

    @BeforeEach
    void baseData() {
        // DT1 is created and submitted through its form so later lookups and the T2 query find K1
        // and K2. Rule 71 builds fixed text "V", the year and a two-digit sequence joined by "-",
        // with a past validated_time. Config 301 makes C a DATETIME cell. Config 302 adds a
        // baseset query over DT1 and computes C as B2*2. T3 has publish "1" where T1 and T2 have
        // "2".
        run("data bos_user {\"id\":1,\"number\":\"U1\"}", "data bos_org {\"id\":1,\"number\":\"O1\"}",
            "open phm_datatable sortedColLabels=json:[\"code\",\"qty\"] colTypes=json:{\"code\":\"STRING\",\"qty\":\"BIGINT\"} "
                + "datas=json:{\"rows\":[[\"K1\",5],[\"K2\",7]]} createorg=1",
            "set number DT1", "op submit", "close",
            "data phm_versionrule {\"id\":71,\"number\":\"VR1\",\"status\":\"C\",\"enable\":\"1\",\"plan\":\"0 0 0 1 1 ?\","
                + "\"validated_time\":\"2020-01-01 00:00\",\"entryentity\":[{\"codetype\":\"fixtext\",\"constantvalue\":\"V\"},"
                + "{\"codetype\":\"systime\",\"dateformat\":\"yyyy\",\"separators\":\"-\"},"
                + "{\"codetype\":\"seq\",\"length\":2,\"initialvalue\":\"1\",\"separators\":\"-\"}]}",
            "data phm_billtemp_set {\"id\":301,\"fieldentryentity\":[" + COLUMNS + ",{\"fieldcellpo\":\"C1\",\"cellcol\":2,"
                + "\"dataresource\":\"5\",\"fieldtype\":\"DATETIME\",\"fieldlogic\":\"4\"}]}",
            "data phm_billtemp {\"id\":41,\"number\":\"T1\",\"name\":\"Daily\",\"status\":\"C\",\"enable\":\"1\",\"publish\":\"2\",\"tempclassify\":\"1\","
                + "\"tempconf\":301,\"isenableversion\":true,\"versionrule\":71,\"realrow\":2,\"realcol\":3,\"createorg\":1," + String.format(SHEET, 2) + "}",
            "data phm_billtemp_set {\"id\":302,\"baseset\":\"select code from DT1 order by code\",\"selectline\":\"0\",\"fieldentryentity\":["
                + COLUMNS + ",{\"fieldcellpo\":\"C1\",\"cellcol\":2,\"dataresource\":\"4\",\"fieldtype\":\"DECIMAL\",\"calculateconf\":\"B2*2\"}]}",
            "data phm_billtemp {\"id\":42,\"number\":\"T2\",\"name\":\"Stock\",\"status\":\"C\",\"enable\":\"1\",\"publish\":\"2\",\"tempclassify\":\"2\","
                + "\"tempconf\":302,\"realrow\":1,\"realcol\":3,\"createorg\":1," + String.format(SHEET, 1) + "}",
            "data phm_billtemp {\"id\":43,\"number\":\"T3\",\"name\":\"Draft\",\"status\":\"C\",\"enable\":\"1\",\"publish\":\"1\"}",
            "data phm_role {\"id\":51,\"number\":\"R1\",\"status\":\"C\",\"enable\":\"1\",\"entryentity2\":[{\"resources\":41},{\"resources\":42},{\"resources\":43}]}",
            "data phm_role_user {\"id\":61,\"user\":1,\"roleid\":51}");
    }

    /**
     * Reads one fill-in record with no filter; only the tests that create a single record call it.
     */
    private static DynamicObject history() {
        return QueryServiceHelper.queryOne("phm_filldata_history", "id,number,status,spreadjson_tag,creator", null);
    }

    @Test
    void workstationListsPublishedTemplatesAndOpensOneInATab() {
        // A history record for template 41 gives T1 a version number in the list; T2 has none.
        run("data phm_filldata_history {\"template\":41,\"creator\":1,\"number\":\"V-2025-06\",\"createtime\":\"2025-03-01 09:00\"}",
            "open phm_personalworkstation");
        // Two rows although role 51 grants three templates: T3, the one with publish "1", is not
        // listed.
        assertEquals(2, Host.top().getModel().getEntryRowCount("entryentity"));
        assertEquals("T1 Daily V-2025-06", value("resnumber", 1) + " " + value("resname", 1) + " " + value("versionnumber", 1));
        // The trailing space is T2's empty version number.
        assertEquals("T2 Stock ", value("resnumber", 2) + " " + value("resname", 2) + " " + value("versionnumber", 2));
        // Following row 1's name link opens the bill in a new tab, passing the role, resource 41,
        // rule 71 and the listed version number. The same output rebuilds the spread from T1's
        // sheet, which is why the qty header appears.
        String opened = run("link resname 1");
        assertTrue(opened.contains("form opened: phm_workstation_bill \"Daily\" (NewTabPage) {seat=null, role=[51], resource=41, versionRule=71, "
            + "versionNumber=V-2025-06}") && opened.contains("\"method\":\"rebuildSpread\"") && opened.contains("\\\"value\\\":\\\"qty\\\""), opened);
        // Closing the tab restores the workstation's panels.
        assertEquals("form closed: phm_workstation_bill\nhidden: multrptpanel, floatmenuap\nshown: flexpanelap1", run("close"));
    }

    @Test
    void ruleNotAuditedNotInForceOrDisabledIsRefused() {
        // Status "A" on the rule gives the not-audited tip.
        run("data phm_versionrule {\"id\":71,\"status\":\"A\"}", "open phm_personalworkstation");
        assertEquals("tip: T1： 引用的版本规则未审核， 请先审核再操作。", run("link resname 1"));
        // A validated_time in the future gives the not-in-force tip, and so does a null one below.
        run("data phm_versionrule {\"id\":71,\"status\":\"C\",\"validated_time\":\"2099-01-01 00:00\"}");
        assertEquals("tip: T1： 引用的版本规则未生效， 请先确认生效状态再操作。", run("link resname 1"));
        run("data phm_versionrule {\"id\":71,\"validated_time\":null}");
        assertEquals("tip: T1： 引用的版本规则未生效， 请先确认生效状态再操作。", run("link resname 1"));
        // enable "0" gives the not-enabled tip.
        run("data phm_versionrule {\"id\":71,\"enable\":\"0\"}");
        assertEquals("tip: T1： 引用的版本规则未启用， 请先启用再操作。", run("link resname 1"));
    }

    @Test
    void fillInLooksUpChecksTypesAndSavesSubmitsUnsubmitsAndAudits() {
        run("open phm_personalworkstation", "link resname 1");
        // Typing K2 into A2 (row 1, col 0) makes the bill look up K2 in DT1: B2 (row 1, col 1)
        // gets 7, and one row is appended.
        String typed = run("event spreadap updateCellValue [{\"r\":1,\"c\":0,\"v\":\"K2\"}]");
        assertTrue(typed.contains("\"method\":\"updateCellValue\",\"args\":[[{\"row\":1,\"col\":1,\"seq\":0,\"value\":7,")
            && typed.contains("\"method\":\"appendRows\",\"args\":[1]"), typed);
        // "abc" in the BIGINT column is refused with a tip naming cell B2.
        assertEquals("tip: B2单元格填写内容不符合要求，表列设置类型为整数；值为abc", run("event spreadap updateCellValue [{\"r\":1,\"c\":1,\"v\":\"abc\"}]"));
        // A date in the spread's OADate form, typed into the DATETIME column C, produces no tip.
        assertEquals("", run("event spreadap getSpreadJson", "event spreadap updateCellValue [{\"r\":1,\"c\":2,\"v\":\"/OADate(46000.5)/\"}]"));

        // Save first asks the spread for its JSON; the success line comes after that reply.
        assertTrue(run("click save", "event spreadap getSpreadJson").endsWith("\nsuccess: 保存成功"));
        int year = Calendar.getInstance().get(Calendar.YEAR);
        DynamicObject saved = history();
        // The expected sequence is year − 2019, so in 2025 the number would be V-2025-06; the
        // record is in status A and owned by creator 1.
        assertEquals("V-" + year + "-" + String.format("%02d", year - 2019) + " A 1", saved.getString("number") + " "
            + saved.getString("status") + " " + saved.getString("creator"));
        assertTrue(saved.getString("spreadjson_tag").contains("\"value\":\"K2\""));
        // Unsubmit is refused while the record is still in A.
        assertEquals("tip: 只能撤销数据状态为已提交的。", run("click unsubmit"));
        assertTrue(run("click submit", "event spreadap getSpreadJson").endsWith("\nsuccess: 提交成功。"));
        assertEquals("B", history().getString("status"));
        // Unsubmit takes status B back to A and keeps the stored sheet.
        assertEquals("success: 撤销成功。", run("click unsubmit"));
        assertEquals("A", history().getString("status"));
        assertNotNull(history().getString("spreadjson_tag"));
        run("click submit", "event spreadap getSpreadJson");
        // Audit, after a fresh submit, moves the record to C.
        assertTrue(run("click audit", "event spreadap getSpreadJson").contains("\nsuccess: 审核成功。\n"));
        assertEquals("C", history().getString("status"));
        // reopened after it was modified: the form shows the record's modify time
        assertFalse(run("close", "link resname 1").contains("\nerror: "));
        assertNotNull(value("modifytime"));
    }

    @Test
    void multiRowTemplateFillsLocksAndKeepsItsTemplateRows() {
        // the main data's rows, with the qty their code looks up in DT1; formulas and locks end at the last of them
        String opened = run("open phm_personalworkstation", "link resname 2");
        assertTrue(opened.contains("{\"method\":\"appendRows\",\"args\":[2]}\ndata to spreadap: {\"method\":\"updateCellValue\",\"args\":[[{\"row\":1,\"col\":0,"
            + "\"seq\":0,\"value\":\"K1\",\"position\":null,\"merge\":null},{\"row\":1,\"col\":1,\"seq\":0,\"value\":5,\"position\":null,\"merge\":null},"
            + "{\"row\":2,\"col\":0,\"seq\":0,\"value\":\"K2\",\"position\":null,\"merge\":null},{\"row\":2,\"col\":1,\"seq\":0,\"value\":7,"), opened);
        // Styles with "l":true start at row 1 and no cell refers to row 3, the row past the last
        // data row.
        assertTrue(opened.contains("\"method\":\"setCellStyle\",\"args\":[[{\"row\":1,\"col\":0,") && opened.contains("\"l\":true")
            && !opened.contains("\"row\":3"), opened);
        // Both data rows get the same =B2*2 formula, taken as written from the config.
        assertTrue(opened.contains("{\"method\":\"setFormula\",\"args\":[[{\"row\":1,\"col\":2,\"formula\":\"=B2*2\"},"
            + "{\"row\":2,\"col\":2,\"formula\":\"=B2*2\"}]]}"), opened);
        // Row 0 is the template header, so deleting it is refused.
        assertEquals("tip: 选中的行包括模板行，请重新选择。", run("event spreadap askExecute {\"method\":\"deleteRow\",\"data\":[0]}"));
        // Data row 2 can be deleted, and the delete is passed on to the spread.
        assertEquals("data to spreadap: {\"method\":\"deleteRow\",\"args\":[[2]]}", run("event spreadap askExecute {\"method\":\"deleteRow\",\"data\":[2]}"));
    }

    @Test
    void historyOfOneRowOpensAuditedVersionReadOnly() {
        // Record 81 is audited and carries a number and sheet; record 82 is still in status A.
        run("data phm_filldata_history {\"id\":81,\"template\":41,\"creator\":1,\"number\":\"V-2025-06\",\"status\":\"C\","
            + String.format(SHEET, 2) + "}", "data phm_filldata_history {\"id\":82,\"template\":41,\"creator\":1,\"status\":\"A\"}",
            "open phm_personalworkstation");
        // With no row selected the history button asks for exactly one row, and it does the same
        // for two.
        assertEquals("tip: 请选择一条数据进行操作。", run("click barviewhistory"));
        assertTrue(run("select entryentity 1 2", "click barviewhistory").endsWith("\ntip: 请选择一条数据进行操作。"));
        String list = run("row entryentity 1", "click barviewhistory");
        // The lookup list shows record 81 but not 82, the unaudited one.
        assertTrue(list.startsWith("form opened: bos_listf7 phm_filldata_history (Modal)\nrow: id=81,") && !list.contains("id=82"), list);
        String tab = run("select 81", "click btnok");
        // Picking 81 opens the history form on resource 81 with the template's sheet, then locks
        // the sheet.
        assertTrue(tab.contains("form opened: phm_workstation_bill_his \"Daily\" (NewTabPage) {resource=81}")
            && tab.contains("\\\"value\\\":\\\"qty\\\"") && tab.contains("{\"method\":\"lockSheet\",\"args\":[]}"), tab);
        assertEquals("V-2025-06", value("versionnumber"));
        assertTrue(run("close").endsWith("hidden: multrptpanel, floatmenuap\nshown: flexpanelap1"));
    }

    @Test
    void storedFillInKeepsItsHeaderFormulaValueUnderTheTemplatesCells() {
        // Cell (0,1) is filled per step, and row 1 holds the "code" header above the data cell A2.
        String sheet = "{\"sheets\":{\"Sheet1\":{\"rowCount\":2,\"columnCount\":2,\"data\":{\"dataTable\":{\"0\":{\"1\":%s},"
            + "\"1\":{\"0\":{\"value\":\"code\"}}}}}}}";
        // Config 303 puts header formula CONCAT("Q",2*3+1) at row 0, col 1, and a text field at
        // A2. Role 51 is given template 44 so the workstation lists it.
        run("data phm_billtemp_set {\"id\":303,\"headentryentity\":[{\"headrow\":0,\"headcol\":1,\"headformula\":\"CONCAT(\\\"Q\\\",2*3+1)\"}],"
                + "\"fieldentryentity\":[{\"fieldcellpo\":\"A2\",\"cellcol\":0,\"dataresource\":\"5\",\"fieldtype\":\"NVARCHAR\",\"startrow\":2}]}",
            "data phm_billtemp {\"id\":44,\"number\":\"T4\",\"name\":\"Quarter\",\"status\":\"C\",\"enable\":\"1\",\"publish\":\"2\","
                + "\"tempconf\":303,\"realrow\":2,\"realcol\":2,\"createorg\":1,\"spreadjson_tag\":"
                + JSON.toJSONString(String.format(sheet, "{\"value\":\"季度\"}")) + "}",
            "data phm_role {\"id\":51,\"entryentity2\":[{\"resources\":44}]}", "open phm_personalworkstation", "link resname 1",
            "event spreadap updateCellValue [{\"r\":2,\"c\":0,\"v\":\"K1\"}]", "click submit", "event spreadap getSpreadJson", "close");
        // The stored sheet holds the formula's result Q7 in that cell instead of the template's
        // text.
        assertTrue(history().getString("spreadjson_tag").contains("\"0\":{\"1\":{\"value\":\"Q7\"}}"));
        // the template's header cell takes a style later: the reopened fill-in has it over its stored value, and submits both
        run("data phm_billtemp {\"id\":44,\"spreadjson_tag\":" + JSON.toJSONString(String.format(sheet,
            "{\"value\":\"季度\",\"style\":{\"foreColor\":\"red\"}}")) + "}", "link resname 1", "click unsubmit", "click submit");
        assertTrue(run("event spreadap getSpreadJson").endsWith("success: 提交成功。"));
        String stored = history().getString("spreadjson_tag");
        // The stored cell keeps Q7 and takes the new style, and the typed K1 is still there.
        assertTrue(stored.contains("\"0\":{\"1\":{\"value\":\"Q7\",\"style\":{\"foreColor\":\"red\"}}}") && stored.contains("\"value\":\"K1\""), stored);
    }
}
