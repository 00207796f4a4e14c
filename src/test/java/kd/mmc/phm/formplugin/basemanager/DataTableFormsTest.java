/*
 * Drives the data table form, its tree list and its import dialog on a stubbed host, checking both
 * the form output and the database. tableT1 submits a table T1 with a text column code and a
 * decimal column qty. open shows the form with a calculation result passed in as custom
 * parameters: column labels, column types and rows. xlsx writes the two header rows and the data
 * rows that the import dialog reads. Table structure is checked through AlterTableUtil's schema
 * lookup, and table contents through rows.
 */
package kd.mmc.phm.formplugin.basemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.stub.Client;
import kd.bos.stub.Host;
import kd.bos.stub.HostTest;
import kd.bos.stub.Store;

class DataTableFormsTest extends HostTest {

    /**
     * JUnit gives each test a fresh temporary folder, and xlsx writes its workbooks there.
     */
    @TempDir
    Path folder;

    private String tableT1() {
        // Returns everything the form sent, including the submit result line the first test looks
        // for.
        return run("open phm_datatable", "set number T1", "set name 表一",
            "addrow entryentity", "set fieldname code 1", "set fieldtype NVARCHAR 1",
            "addrow entryentity", "set fieldname qty 2", "set fieldtype DECIMAL 2", "op submit", "close");
    }

    /**
     * The table name goes straight into the SQL; ordering by the first column makes the row order
     * stable.
     */
    private static String rows(String table) {
        return queryRows("SELECT * FROM " + table + " ORDER BY 1");
    }

    @Test
    void submitCreatesTheTableWithTheCalculatedRows() {
        assertTrue(tableT1().contains("\nsuccess: 提交成功\n"));
        // Submit creates the PHM table with exactly the two entry fields as columns, in row order.
        assertEquals(Arrays.asList("code", "qty"), AlterTableUtil.getTableSchema("PHM", "T1").getColumnNames());
        // opened with a calculation result: the columns come from it, locked, and its rows go into the table
        Map<String, Object> rows = new HashMap<>();
        // Two rows in the label order Code, QTY. The integer 2 comes back as 2.0000000000, so the
        // decimal column keeps ten places.
        rows.put("rows", new JSONArray(Arrays.asList(new JSONArray(Arrays.asList("a", 1.5)), new JSONArray(Arrays.asList("b", 2)))));
        JSONObject types = new JSONObject();
        // Types are keyed by the labels as given, in mixed case, while the resulting field names
        // come out lower case, such as qty.
        types.put("Code", "STRING");
        types.put("QTY", "DECIMAL");
        String opened = open(null, rows, types);
        // When the columns come from a result, row 2's name and type can't be edited, and two
        // toolbar items are disabled.
        assertTrue(opened.contains("disabled in row 2: fieldname, fieldtype\ndisabled: advconbaritemap, advconbaritemap1")
            && opened.contains("\"fieldname\":\"qty\",\"fielddescription\":\"\",\"fieldtype\":\"DECIMAL\""), opened);
        assertEquals("success: 提交成功", run("set number T9", "op submit"));
        assertEquals("[a, 1.5000000000][b, 2.0000000000]", rows("T9"));
        // no rows: asked first, then the table is made empty
        open(null, Collections.singletonMap("rows", new JSONArray()), types);
        // With an empty rows array, submit first asks whether to build the table anyway.
        assertEquals("confirm: 数据为空，是否继续建表 (YesNo)", run("set number T8", "op submit"));
        assertEquals("success: 提交成功", run("confirm yes"));
        assertEquals("", rows("T8"));
    }

    @Test
    void failingSubmitLeavesTheRecordAsItWas() {
        run("open phm_datatable", "set number BAD-1", "addrow entryentity", "set fieldname code 1", "set fieldtype NVARCHAR 1");
        // BAD-1 is not a valid SQL table name, so the create statement fails and the database
        // error is shown to the user.
        assertTrue(run("op submit").startsWith("error: Syntax error in SQL statement \"create table BAD[*]-1"));
        // The record stays in status A, and nothing is stored, since the list is empty.
        assertEquals("A", value("status"));
        assertEquals("", run("list phm_datatable"));
        // the table is made, then a row fails: the saved record stays saved, not submitted, and the table is gone
        Map<String, Object> rows = new HashMap<>();
        // "many" cannot be converted to a decimal, so the second insert fails after the table has
        // been created.
        rows.put("rows", new JSONArray(Arrays.asList(new JSONArray(Arrays.asList("a", 1)), new JSONArray(Arrays.asList("b", "many")))));
        JSONObject types = new JSONObject();
        types.put("Code", "STRING");
        types.put("QTY", "DECIMAL");
        open(null, rows, types);
        // Saving first makes the record exist in status A before the failing submit.
        run("set number T7", "op save");
        assertTrue(run("op submit").startsWith("error: Data conversion error"));
        assertTrue(run("list phm_datatable number=T7").contains("\"status\":\"A\""));
        // The table created during the failed submit no longer exists.
        assertNull(AlterTableUtil.getTableSchema("PHM", "T7"));
        // the record reopened with the row corrected: its submit makes the table with the rows
        rows.put("rows", new JSONArray(Arrays.asList(new JSONArray(Arrays.asList("a", 1)), new JSONArray(Arrays.asList("b", 2)))));
        // The id must be read before close, while the form is still on top.
        Object id = value("id");
        run("close");
        // Reopens the same saved record with the corrected rows, so this submit completes the
        // earlier attempt.
        open(id, rows, types);
        assertEquals("success: 提交成功", run("op submit"));
        assertEquals("[a, 1.0000000000][b, 2.0000000000]", rows("T7"));
    }

    /**
     * Opens phm_datatable for the given record, or a new one when pkId is null. The labels Code
     * and QTY, their types and the data are passed as custom parameters. It returns the lines the
     * client received while opening, followed by the output of show.
     */
    private String open(Object pkId, Map<String, Object> datas, JSONObject types) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("phm_datatable");
        parameter.setPkId(pkId);
        parameter.setCustomParam("sortedColLabels", new JSONArray(Arrays.asList("Code", "QTY")));
        parameter.setCustomParam("colTypes", types);
        parameter.setCustomParam("datas", datas);
        run();
        Host.open(parameter, null);
        return String.join("\n", Client.lines()) + "\n" + run("show");
    }

    @Test
    void treeListFiltersByGroupClearsDataAndDropsTheTable() {
        tableT1();
        // Seeds an enabled group standard 20 and a disabled one, 21. G1 has a child G11, and G2 is
        // a leaf. The metadata puts T1 under G11, T2 under G2 and T3 under G1, and an eigenvalue
        // relation points at T1.
        run("data bos_org {\"id\":1,\"number\":\"100\",\"enable\":\"1\"}",
            "data bos_org_viewschema {\"id\":10,\"number\":\"V\"}",
            "data bos_ctrlstrategy {\"entity\":\"phm_datatable\",\"ctrlview\":10}",
            "data bos_org_structure {\"view\":10,\"org\":1,\"longnumber\":\"100\"}",
            "data phm_groupstd {\"id\":20,\"name\":\"按车间\",\"createorg\":1,\"enable\":\"1\",\"status\":\"C\"}",
            "data phm_groupstd {\"id\":21,\"name\":\"停用\",\"createorg\":1,\"enable\":\"0\",\"status\":\"C\"}",
            "data phm_datatablegroup {\"id\":31,\"number\":\"G1\",\"name\":\"设备表\",\"parent\":0,\"longnumber\":\"G1\","
                + "\"isleaf\":false,\"standard\":20,\"createorg\":1,\"enable\":\"1\",\"status\":\"C\"}",
            "data phm_datatablegroup {\"id\":32,\"number\":\"G11\",\"name\":\"泵\",\"parent\":31,\"longnumber\":\"G1!G11\","
                + "\"isleaf\":true,\"standard\":20,\"createorg\":1,\"enable\":\"1\",\"status\":\"C\"}",
            "data phm_datatablegroup {\"id\":33,\"number\":\"G2\",\"name\":\"工艺表\",\"parent\":0,\"longnumber\":\"G2\","
                + "\"isleaf\":true,\"standard\":20,\"createorg\":1,\"enable\":\"1\",\"status\":\"C\"}",
            "data phm_datatable {\"id\":7,\"number\":\"T2\"}",
            "data phm_datatable {\"id\":8,\"number\":\"T3\"}",
            "data phm_metadatamanager {\"targetdatatable\":\"T1\",\"tablecontent\":[{\"groupstandard\":20,\"tablegroup\":32}]}",
            "data phm_metadatamanager {\"targetdatatable\":\"T2\",\"tablecontent\":[{\"groupstandard\":20,\"tablegroup\":33}]}",
            "data phm_metadatamanager {\"targetdatatable\":\"T3\",\"tablecontent\":[{\"groupstandard\":20,\"tablegroup\":31}]}",
            "data phm_eigenvalue_releation {\"datatable\":\"T1\"}");
        Store.update("INSERT INTO T1 VALUES ('a', 1)");
        String opened = run("open phm_datatable list");
        // Only standard 20 is listed; 21, with enable 0, is not.
        assertTrue(opened.contains("combo items of cmbstandardlst: 20=按车间\n"), opened);
        // The root shows only the top-level groups, G1 (31) and G2 (33).
        assertTrue(opened.contains("nodes of treeview: " + ROOT + "=表分类")
            && opened.endsWith("children of " + ROOT + " in treeview: 31 设备表, 33 工艺表"), opened);
        // The leaf G2 has no children and lists only T2.
        assertTrue(run("node treeview 33").matches("children of 33 in treeview: \nrow: id=7, number=T2[^\n]*"));
        String group = run("node treeview 31");
        // Selecting G1 lists its child G11 and the tables of G1 and its subgroup: T3 directly and
        // T1 through G11, but not T2.
        assertTrue(group.startsWith("children of 31 in treeview: 32 泵\nrow: id=8, number=T3") && group.contains("T1") && !group.contains("T2"), group);
        long t1 = 100001;
        // Clearing data takes exactly one selected row; two selected rows give an error.
        assertEquals("error: 只支持单行操作！", run("select " + t1 + " 8", "op cleardata"));
        // Clearing asks for confirmation first, then removes every row of T1.
        assertEquals("confirm: 数据清空后将不可找回，是否继续？ (YesNo)\nsuccess: 数据清理成功", run("select " + t1, "op cleardata", "confirm yes"));
        assertEquals("", rows("T1"));
        // Deleting also asks first, then drops T1's table and removes the eigenvalue relation that
        // named T1.
        assertTrue(run("op delete").startsWith("confirm: 删除实体表后"));
        assertEquals("success: 实体表删除成功", run("confirm yes"));
        assertNull(AlterTableUtil.getTableSchema("PHM", "T1"));
        assertEquals("", run("list phm_eigenvalue_releation"));
    }

    /**
     * Id of the tree's root node, whose text is 表分类.
     */
    private static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * Writes one sheet to the temp folder, with each array at its own row index and a null array
     * leaving that row absent. From index 2 on, the second cell is written as a number parsed from
     * its text, and all other cells as text. For example, {"a", "1"} at index 2 gives text a and
     * number 1.0, while the two header rows stay text.
     */
    private Path xlsx(String name, String[]... rows) throws IOException {
        Path file = folder.resolve(name);
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            XSSFSheet sheet = book.createSheet();
            for (int i = 0; i < rows.length; i++) {
                if (rows[i] == null) {
                    continue;
                }
                XSSFRow row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    // Rows 0 and 1 hold column names and types, so only data rows get a numeric
                    // second cell; a non-numeric value there would throw NumberFormatException.
                    if (i > 1 && j == 1) {
                        row.createCell(j).setCellValue(Double.parseDouble(rows[i][j]));
                    } else {
                        row.createCell(j).setCellValue(rows[i][j]);
                    }
                }
            }
            book.write(out);
        }
        return file;
    }

    @Test
    void importReplacesTheTableRowsFromAnXlsx() throws IOException {
        tableT1();
        Store.update("INSERT INTO T1 VALUES ('old', 9)");
        // Names, types and three data rows, with the null leaving row 3 empty; b's checks that a
        // quote in a value is stored as it is.
        Path good = xlsx("t1.xlsx", new String[] {"code", "qty"}, new String[] {"NVARCHAR", "DECIMAL"},
            new String[] {"a", "1"}, null, new String[] {"b's", "2.5"}, new String[] {"c", "3"});
        run("open phm_importdata table=T1");
        // Clicking ok before any file is uploaded is refused.
        assertEquals("error: 请先上传Excle文件", run("click btnok"));
        run("upload attachmentpanelap " + good, "set importway replace");
        assertTrue(run("click btnok").endsWith("progress of progressbarap: 0% 导入中，请勿关闭界面"));
        // The old row is replaced, and the empty row counts neither as success nor as failure: 3
        // succeed and 0 fail.
        assertTrue(ticked().endsWith("progress of progressbarap: 100% 成功3条，失败0条"));
        assertEquals("[a, 1.0000000000][b's, 2.5000000000][c, 3.0000000000]", rows("T1"));
        // a row that fails rolls the whole replace back: the rows stay, and every row counts as failed
        Path failing = xlsx("failing.xlsx", new String[] {"code", "qty"}, new String[] {"NVARCHAR", "DECIMAL"},
            new String[] {String.join("", Collections.nCopies(300, "x")), "4"}, new String[] {"d", "5"});
        run("close", "open phm_importdata table=T1", "upload attachmentpanelap " + failing, "set importway replace", "click btnok");
        assertTrue(ticked().endsWith("成功0条，失败2条"));
        assertEquals("[a, 1.0000000000][b's, 2.5000000000][c, 3.0000000000]", rows("T1"));
        // A column name starting with a digit gets the whole file rejected before any row is
        // imported.
        Path bad = xlsx("bad.xlsx", new String[] {"1bad", "qty"}, new String[] {"NVARCHAR", "DECIMAL"}, new String[] {"a", "1"});
        run("close", "open phm_importdata table=T1", "upload attachmentpanelap " + bad);
        assertEquals("error: 引入失败：文件内容错误，请使用引出的模板", run("click btnok"));
    }

    /** Ticks the import's progress bar until it tells the counts; answers that tick's lines. */
    private String ticked() {
        // Stops at the tick whose output contains 成功, which the final counts line carries.
        return lastUntil("成功", "tick progressbarap");
    }

    @Test
    void importWritesDateCellsThroughTheGivenConvert() throws IOException {
        run("open phm_datatable", "set number D1", "set name 日期表", "addrow entryentity", "set fieldname code 1",
            "set fieldtype NVARCHAR 1", "addrow entryentity", "set fieldname made 2", "set fieldtype DATETIME 2", "op submit", "close");
        // 45292.5 is a numeric date cell: a spreadsheet day serial plus half a day, expected below
        // as 2024-01-01 12:00:00.
        Path file = xlsx("d1.xlsx", new String[] {"code", "made"}, new String[] {"NVARCHAR", "DATETIME"}, new String[] {"a", "45292.5"});
        run("open phm_importdata table=D1", "upload attachmentpanelap " + file, "click btnok");
        assertTrue(ticked().endsWith("成功1条，失败0条"));
        // Formatting the date in SQL makes the comparison independent of how the column's value is
        // printed.
        assertEquals("[a, 2024-01-01 12:00:00]", queryRows("SELECT code, FORMATDATETIME(made, 'yyyy-MM-dd HH:mm:ss') FROM D1"));
    }
}
