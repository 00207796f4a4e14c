/*
 * Exercises the bill-template designer and its setting dialogs through the Host stub, driving the
 * spreadsheet control spreadap with events. baseData stores org O1, data table T1 (id 100),
 * template setting 301, published templates T001 (id 201, using setting 301) and T002 (id 202),
 * and unpublished T003. Each test opens a new template through newTemplate, selects cells with
 * select, opens a setting dialog and saves; buttons act on the spreadsheet only after a
 * getSpreadJson event answers, so that event follows them. Results are read from the stored
 * template through load, or from the top form's model through values.
 */
package kd.mmc.phm.formplugin.bizmodel.billtemp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.HostTest;

class BillTempFormsTest extends HostTest {

    /**
     * Selects rowCount by colCount cells starting at zero-based row and col; for example select(2,
     * 1, 1, 3) covers B3:D3.
     */
    private static final String SELECT = "event spreadap getSpreadJson {\"selections\":{\"0\":{\"row\":%d,\"col\":%d,\"rowCount\":%d,\"colCount\":%d}}}";

    @BeforeEach
    void baseData() {
        run("data bos_org {\"id\":1,\"number\":\"O1\",\"name\":\"HQ\"}",
            "data phm_datatable {\"id\":100,\"number\":\"T1\",\"name\":\"Table 1\",\"entryentity\":[{\"fieldname\":\"code\",\"fieldtype\":\"NVARCHAR\"},"
                + "{\"fieldname\":\"qty\",\"fieldtype\":\"DECIMAL\"}]}",
            "data phm_billtemp_set {\"id\":301,\"number\":\"T001\",\"fieldentryentity\":[{\"fieldcellpo\":\"A3\",\"fieldcellname\":\"code\","
                + "\"fieldtype\":\"NVARCHAR\",\"cellcol\":0},{\"fieldcellpo\":\"B3\",\"fieldcellname\":\"qty\",\"fieldtype\":\"DECIMAL\",\"cellcol\":1}]}",
            "data phm_billtemp {\"id\":201,\"number\":\"T001\",\"name\":\"源一\",\"publish\":\"2\",\"tempconf\":301,"
                + "\"spreadjson_tag\":\"{\\\"sheets\\\":{\\\"Sheet1\\\":{}}}\"}",
            "data phm_billtemp {\"id\":202,\"number\":\"T002\",\"name\":\"源二\",\"publish\":\"2\"}",
            "data phm_billtemp {\"id\":203,\"number\":\"T003\",\"name\":\"未发布\"}");
    }

    private static String select(int row, int col, int rowCount, int colCount) {
        return String.format(SELECT, row, col, rowCount, colCount);
    }

    /** A new template with a data table, header and column texts typed in row 3. */
    private void newTemplate(String number, String... params) {
        // Types 日报 into B1 and three column headers into B3, C3 and D3 (rows and columns count
        // from zero); params are extra open parameters such as tempclassify.
        run("open phm_billtemp useorgId=\"1\" " + String.join(" ", params), "set number " + number, "set createorg 1",
            "event spreadap updateCellValue [{\"r\":0,\"c\":1,\"v\":\"日报\"},{\"r\":2,\"c\":1,\"v\":\"编码\"},{\"r\":2,\"c\":2,\"v\":\"数量\"},"
                + "{\"r\":2,\"c\":3,\"v\":\"名称\"}]");
    }

    private static DynamicObject load(String entity, String number) {
        // Takes the first match, so the number must exist, or indexing the empty array throws
        // ArrayIndexOutOfBoundsException.
        return BusinessDataServiceHelper.load(entity, "id", new QFilter("number", "=", number).toArray())[0];
    }

    @Test
    void templateStoresItsSheetWithHeadAndColumnSettingsAndReopens() {
        newTemplate("BT01");
        // Links T1 and selects B1, the cell holding 日报, for the header setting.
        run("f7 datatables T1", select(0, 1, 1, 1));
        assertTrue(run("click btl_headset", "event spreadap getSpreadJson").contains("confType=head"));
        String headSet = run("op dosave");
        // The header setting saves B1 (row 0, col 1) with its text.
        assertTrue(headSet.endsWith("\"r\":0,\"c\":1,\"pos\":[1],\"v\":\"日报\"}]]}"), headSet);
        // Selects B3:D3 for column settings, with row 1 taking T1.code with logic 1 and row 2
        // taking T1.qty, then sets area B3:D5.
        run(select(2, 1, 1, 3), "click btn_fieldset", "event spreadap getSpreadJson",
            "row fieldentryentity 1", "set dataresource 1 1", "f7 datatable T1", "set fieldnumber code 1", "set fieldlogic 1 1",
            "row fieldentryentity 2", "set dataresource 1 2", "f7 datatable T1", "set fieldnumber qty 2", "op dosave",
            select(2, 1, 3, 3), "click btn_areaset", "event spreadap getSpreadJson", "close {\"areastart\":\"B3\",\"areaend\":\"D5\"}");
        // op save first asks the spreadsheet for its JSON, and the save completes on the
        // getSpreadJson reply.
        assertEquals("data to spreadap: {\"method\":\"getSpreadJson\",\"args\":[\"actionSave\"]}", run("op save"));
        assertTrue(run("event spreadap getSpreadJson").startsWith("success: 保存成功"));

        DynamicObject template = load("phm_billtemp", "BT01");
        // The used size stored is 3 rows by 4 columns, matching content that reaches D3.
        assertEquals(3, template.getInt("realrow"));
        assertEquals(4, template.getInt("realcol"));
        assertEquals("B3:D5", template.getString("area"));
        DynamicObject conf = template.getDynamicObject("tempconf");
        assertEquals("BT01", conf.getString("number"));
        assertEquals("B3", conf.getString("areastart"));
        assertEquals("日报", conf.getDynamicObjectCollection("headentryentity").get(0).getString("headname"));
        DynamicObjectCollection columns = conf.getDynamicObjectCollection("fieldentryentity");
        assertEquals(3, columns.size());
        assertEquals("编码 1 code T1", columns.get(0).getString("fieldcellname") + " " + columns.get(0).getString("fieldlogic") + " "
            + columns.get(0).getString("fieldnumber") + " " + columns.get(0).getDynamicObject("datatable").getString("number"));
        // The qty row stores logic 2 without a set command, as picking a column in the column test
        // also gives.
        assertEquals("2", columns.get(1).getString("fieldlogic"));

        // Reopening by primary key rebuilds the spreadsheet with the saved cells.
        String reopened = run("close", "open phm_billtemp " + template.getPkValue());
        assertTrue(reopened.contains("\"method\":\"rebuildSpread\"") && reopened.contains("\\\"value\\\":\\\"名称\\\""), reopened);
        assertTrue(run(select(2, 1, 1, 3), "click btn_fieldset", "event spreadap getSpreadJson").contains("phm_billtemp_set={"));
        // Column settings reopened on B3:D3 restore all three rows.
        assertEquals(3, Host.top().getModel().getEntryRowCount("fieldentryentity"));
    }

    @Test
    void designerRefusesSettingsItLacksTheGroundsFor() {
        newTemplate("BT02");
        // Only templates with publish 2 are offered, so T003 is missing.
        assertEquals("f7 candidates of billtemps: 201 T001 源一; 202 T002 源二", run("f7 billtemps"));
        // Cell settings are refused before a data area is set.
        assertTrue(run("click btn_cellset", "event spreadap getSpreadJson").endsWith("\ntip: 请先设置数据区域。"));
        assertEquals("tip: 请先设置关联数据表。", run("click btn_basedateset"));
        // Typing x in B4 and selecting B3:B4 puts two cells in one column, which column settings
        // refuse.
        run("event spreadap updateCellValue [{\"r\":3,\"c\":1,\"v\":\"x\"}]", select(2, 1, 2, 1));
        assertEquals("tip: 选择的单元格有列重复。", run("click btn_fieldset", "event spreadap getSpreadJson").split("\n")[1]);
        run(select(2, 1, 1, 2), "click btn_fieldset", "event spreadap getSpreadJson", "row fieldentryentity 1");
        // Row 1 has no data table as its source, so its field number is refused.
        assertEquals("tip: 数据来源必须为数据表，不能设置字段。", run("click fieldnumber"));
    }

    /** The values of the fields in that row (from 0) of the top form's model, joined by spaces. */
    private static String values(int row, String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            text.append(text.length() == 0 ? "" : " ").append(Host.top().getModel().getValue(field, row));
        }
        return text.toString();
    }

    @Test
    void headerCellTakesTheLogicAndFormulaItsDialogReturns() {
        newTemplate("BT05");
        run(select(0, 1, 1, 1), "click btl_headset", "event spreadap getSpreadJson", "row headentryentity 1");
        assertEquals("form opened: phm_tableheader_setting (Modal) {targetVariable=B1, expression=, name=日报}", run("click headcelllogic"));
        // The dialog answers a String[] of logic text and formula, which fill headcelllogic and
        // headformula.
        run("close String[] [\"等于 日报\",\"=\\\"日报\\\"\"]");
        assertEquals("等于 日报 =\"日报\"", values(0, "headcelllogic", "headformula"));
    }

    @Test
    void columnTakesTheNameNumberAndTypeOfThePickedTableColumn() {
        newTemplate("BT06");
        run("f7 datatables T1", select(2, 1, 1, 2), "click btn_fieldset", "event spreadap getSpreadJson", "row fieldentryentity 2",
            "set dataresource 1 2", "f7 datatable T1");
        // The column list opens for T1's id, 100, from baseData.
        assertEquals("form opened: phm_datatable_cloumnlist (Modal) {dataTableId=100}", run("click fieldnumber"));
        run("close phm_datatable.entryentity {\"fieldname\":\"qty\",\"fielddescription\":\"数量\",\"fieldtype\":\"DECIMAL\"}");
        // Picking qty fills the name from its description, the number and type from the column,
        // and sets logic 2.
        assertEquals("数量 qty DECIMAL 2", values(1, "fieldname", "fieldnumber", "fieldtype", "fieldlogic"));
    }

    @Test
    void fixedTemplateCellTakesAFormulaOverLinkedTemplateCells() {
        newTemplate("FX01", "tempclassify=\"3\"");
        run("f7 billtemps T001 T002", select(1, 1, 2, 2), "click btn_areaset", "event spreadap getSpreadJson",
            "close {\"areastart\":\"B2\",\"areaend\":\"C3\"}");
        String outside = run(select(1, 1, 3, 1), "click btn_cellset", "event spreadap getSpreadJson");
        // B2:B4 reaches B4, outside area B2:C3, so the cell setting is refused and names B4.
        assertTrue(outside.endsWith("\ntip: B4不在数据区域内,请重新选取。"), outside);
        assertTrue(run(select(1, 1, 2, 2), "click btn_cellset", "event spreadap getSpreadJson").contains("form opened: phm_fixtpl_cellset"));
        // Area B2:C3 gives four cell rows, in the order B2, C2, B3, C3.
        assertEquals(4, Host.top().getModel().getEntryRowCount("cellentryentity"));
        // Row 3 is B3, and its formula needs a data template chosen first.
        assertEquals("tip: 请先选择数据模板。", run("row cellentryentity 3", "click calculateconf"));
        assertTrue(run("f7 datatemps T001 T002", "click calculateconf").contains("label cell: B3"));
        // Double-clicking T001.B3 in template 201's tab puts that cell into the formula.
        String picked = run("tab 201", "event spreadap cellIsLocked {\"values\":{\"r\":2,\"c\":1}}", "node selectcell T001.B3 double");
        assertTrue(picked.contains("nodes of selectcell: T001.B3=B3"), picked);
        assertEquals("T001.B3", Host.top().getModel().getValue("formula"));
        run("set formula sum(T001.B3,T002.C4)", "click btnok", "op dosave", "op save", "event spreadap getSpreadJson");

        DynamicObject cell = load("phm_billtemp", "FX01").getDynamicObject("cellconf").getDynamicObjectCollection("cellentryentity").get(2);
        // The stored formula replaces each template number with $ and its id (T001 becomes $201,
        // T002 becomes $202), while calculateconf keeps the typed text.
        assertEquals("B3 sum(T001.B3,T002.C4) sum($201.B3,$202.C4)",
            cell.getString("cellposition") + " " + cell.getString("calculateconf") + " " + cell.getString("formula"));
        assertEquals(2, cell.getDynamicObjectCollection("datatemps").size());

        run("click btn_cellset", "event spreadap getSpreadJson", "row cellentryentity 1", "f7 datatemps T001", "click calculateconf",
            "set formula sum(T009.B3)");
        // T009 is not a linked template, so a formula citing its cell is refused.
        assertEquals("error: 公式中的单元格“T009.B3”无法识别，请引用关联数据模板的单元格。", run("click btnok"));
    }

    @Test
    void columnTakesItsValueFromAnotherTemplateAndMainDataQueryIsTested() {
        run("open phm_datatable 100", "op submit", "close");
        newTemplate("BT03");
        run("f7 datatables T1", "f7 billtemps T001", select(2, 1, 1, 2), "click btn_fieldset", "event spreadap getSpreadJson",
            "row fieldentryentity 1", "set dataresource 1 1", "f7 datatable T1", "set fieldnumber code 1", "set fieldtype NVARCHAR 1",
            "set fieldlogic 1 1", "row fieldentryentity 2", "set dataresource 2 2", "f7 datatpl T001", "set fieldtype DECIMAL 2");
        // The source tree lists the columns of T001's setting as position_field names, A3_code and
        // B3_qty.
        assertTrue(run("click calculateconf").contains("nodes of sourcelinetree: root=全部 [A3_code=A3_code, B3_qty=B3_qty]"));
        // OK requires both the condition and the formula.
        assertEquals("tip: 条件表达式和数学表达式需全部录入。", run("click btnok"));
        assertEquals("error: 条件表达式中目标模板列：\"X9\"无法识别，请更改。",
            run("set formula sum(B3_qty)", "set condition equal(A3_code,X9)", "click btnok"));
        run("set condition equal(A3_code,B3_编码)", "click btnok");
        // fieldformula joins four parts with &: the formula as typed, the formula with only cell
        // names, the condition as typed, and the condition with only cells, so B3_qty and B3_编码
        // both become B3.
        assertEquals("sum(B3_qty)&sum(B3)&equal(A3_code,B3_编码)&equal(A3,B3)", Host.top().getModel().getValue("fieldformula", 1));
        assertEquals("已配置", Host.top().getModel().getValue("calculateconf", 1));

        run("op dosave", "click btn_basedateset", "set selectline 1");
        assertTrue(run("click baseset").startsWith("form opened: phm_basedata_set (Modal) {basetableId=100, fieldType=NVARCHAR}"));
        assertEquals("tip: 查询测试未通过：请选择至少一个输出字段", run("click btn_test"));
        run("row fieldentry 1", "addrow termentry", "set field code 1", "set term EQU 1", "set value A 1");
        assertEquals("message: 查询测试成功", run("click btn_test"));
        run("op affrim");
        // The base query selects code from T1, filters on code = 'A' and orders by code.
        assertEquals("select \ncode\nfrom\nT1\nwhere 1=1 \n and code\n=\n'A'\n\n order by code\n", Host.top().getModel().getValue("baseset"));
    }

    @Test
    void previewShowsTheSheetWithLockedHeaderAndSubmitAsksFirst() {
        newTemplate("BT04");
        run(select(0, 1, 1, 1), "click btl_headset", "event spreadap getSpreadJson", "op dosave", "op save", "event spreadap getSpreadJson");
        String preview = run("click btn_preview", "event spreadap getSpreadJson");
        assertTrue(preview.contains("form opened: phm_datatpl_preview \"BT04-预览\" (MainNewTabPage)"), preview);
        // The preview locks header cell B1.
        assertTrue(preview.endsWith("data to spreadap: {\"method\":\"lockCell\",\"args\":[[{\"row\":0,\"col\":1,\"seq\":0,\"value\":null,"
            + "\"position\":null,\"merge\":null}]]}"), preview);
        assertTrue(preview.contains("\\\"value\\\":\\\"日报\\\"}}}},"), preview);
        // a preview shows the template's data and stores nothing
        assertTrue(run("show").contains("\"createorg\":{\"id\":1,\"number\":\"O1\"},\"datatables\":[],\"billtemps\":[]"));
        // The preview's save and submit buttons have no listeners.
        assertEquals("click save: nothing listens\nclick submit: nothing listens", run("click save", "click submit"));
        assertEquals("", run("list phm_filldata_history"));

        run("close");
        // Submitting asks for confirmation and notes that the table columns are not configured;
        // confirming and answering getSpreadJson stores status B.
        assertEquals("confirm: 是否提交? BT04:表列未配置。 (OKCancel)", run("op submit"));
        run("confirm yes", "event spreadap getSpreadJson");
        assertEquals("B", load("phm_billtemp", "BT04").getString("status"));
    }
}
