/*
 * Drives the business-model designer through the Host stub and checks the query and formula
 * designers that the eigenvalue and detail panels open. designerWithTables runs before each test:
 * it resets the Host, stores model M1, creates tables T1 and T2 through the data-table form, and
 * opens the designer canvas with eigen component e1 and detail component d1. Helpers turn steps
 * into command strings for run: panel selects a cell, designQuery builds a left join of T1 and T2
 * in the query form on top, and addNode and xml shape the formula graph. Each command acts on
 * whichever form is on top, so the order of commands matters, and assertions read run's printed
 * output or the model of Host.top().
 */
package kd.mmc.phm.formplugin.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.HostTest;

class EigenDesignersTest extends HostTest {

    /**
     * Prefix for events sent to the designer canvas control; a JSON argument follows it.
     */
    private static final String CANVAS = "event customcontrolap ";
    /**
     * Prefix for events sent to the graph control inside the formula designer.
     */
    private static final String GRAPH = "event cc_mgdesigner ";

    @BeforeEach
    void designerWithTables() {
        // Clears whatever earlier tests left in the Host before anything new is stored.
        Host.reset();
        run("data phm_bizmodel {\"number\":\"M1\",\"name\":\"Model 1\"}");
        table("T1", "code NVARCHAR code", "qty BIGINT qty");
        table("T2", "code NVARCHAR code2", "price DECIMAL price");
        // The canvas must be open with its components initialised before panel can select e1 or
        // d1.
        run("open phm_bizdesigner bizModelId=100001 billStatus=A",
            CANVAS + "initComponentInfo [{\"componentId\":\"e1\",\"componentType\":\"phm_eigen_component\"},"
                + "{\"componentId\":\"d1\",\"componentType\":\"phm_detail\"}]");
    }

    /** A data table and its physical table, made with the data-table form: columns "name type description". */
    private void table(String number, String... columns) {
        run("open phm_datatable", "set number " + number);
        for (String column : columns) {
            // Each column string is split on single spaces into name, type and description, so
            // none of the three may contain a space; for example "qty BIGINT qty" adds a row with
            // field name qty, type BIGINT and description qty.
            String[] parts = column.split(" ");
            run("addrow entryentity", "set fieldname " + parts[0], "set fieldtype " + parts[1], "set fielddescription " + parts[2]);
        }
        // Submitting saves the data table, and closing removes its form before the next command
        // runs.
        run("op submit", "close");
    }

    private String panel(String id, String formId) {
        // Sends a selectCell event for the cell id and component type and answers the Host output,
        // which most callers ignore.
        return run(CANVAS + "selectCell {\"cellId\":\"" + id + "\",\"componentType\":\"" + formId + "\"}");
    }

    /** In the query designer on top: T1 as main table "a", T2 "b" joined on code, output b.price. */
    private String designQuery() {
        // Selects the link tree's root, adds T1 as main table a, adds T2 as b left-joined from T1,
        // then adds a condition row that links main field b.code to a.code; the SQL checked later
        // reads "left join T2 b on b.code = a.code".
        return run("node linktree 0", "click btnnew", "close {\"table\":\"100002\",\"tablename\":\"T1\",\"othername\":\"a\"}",
            "click btnnew", "close {\"table\":\"100005\",\"tablename\":\"T2\",\"othername\":\"b\",\"sourcetable\":\"T1\",\"sourcetableid\":\"100002\",\"linktype\":\"left\"}",
            "addrow tableentry", "row tableentry 1", "click mainfield", "close {\"mainfield\":\"b.code\"}",
            "click linkfield", "close {\"linkfield\":\"a.code\"}");
    }

    private static String testFeatureQueryDefine(Map<String, String> definition) {
        // Calls the runtime service outside any form; the callers treat a null answer as a passed
        // check and a string as its error text.
        return (String) DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService", "testFeatureQueryDefine", definition);
    }

    @Test
    void queryIsDesignedTestedOnTheStoreAndReturnedToThePanel() {
        panel("e1", "phm_eigen_component");
        // A new source of type query opens the query designer on vectorap, and its output ends
        // with a link tree holding only the root node and an empty SQL area.
        assertTrue(run("set source new", "set valuetype query", "click vectorap").endsWith("nodes of linktree: 0=全部\nfocused node of linktree: 0\ntext of sqlarea"));
        assertTrue(designQuery().startsWith("form opened: phm_tablerelation (Modal) {isroot=true, isaddnew=true"));
        // After the join, b.price from the second table appears in the fieldname entry.
        assertEquals("b.price", Host.top().getModel().getValue("fieldname", 1));
        // Testing is refused while no output column is chosen.
        assertEquals("error: 查询测试未通过：请选择至少一个输出列", run("click btn_test"));
        // Marks a parameter, ticks an output column and adds the filter a.qty > 1; the SQL below
        // shows the value quoted as '1'.
        run("set isparam true 2", "set outputcol true 1", "addrow termentry", "set field a.qty 1", "set term GT 1", "set value 1 1");
        assertEquals("message: 查询测试成功", run("click btn_test"));
        String sql = (String) Host.top().getModel().getValue("sql_tag");
        assertTrue(sql.startsWith("select \nb.price\nprice\nfrom\nT1 a\nleft join\nT2 b\non\nb.code\n=\na.code\nwhere 1=1 \n and a.qty\n>\n'1'"), sql);
        // Changing the filter value after a successful test makes OK refuse until the query is
        // tested again, which the next line does.
        assertEquals("tip: 请先测试查询配置是否正确", run("set value 2 1", "click btn_ok"));
        run("click btn_test", "click btn_ok");
        String shown = run("show");
        // The panel shows as configured, and its stored definition holds params_tag with b.price;
        // the backslashes multiply because the value is escaped once for each level of JSON
        // nesting.
        assertTrue(shown.contains("\"set\":\"已配置\"") && shown.contains("\\\"params_tag\\\":\\\"[\\\\\\\"b.price\\\\\\\"]\\\""), shown);

        // Reopening the designer with a filter on a column T1 lacks makes the test run the SQL and
        // report the store's error.
        run("click vectorap", "set field a.nope 1");
        assertTrue(run("click btn_test").startsWith("error: 查询测试未通过：执行SQL失败：查询数据失败：Column \"A.NOPE\" not found"));
        run("close");
        // The definition stored by the panel goes straight to the service: it passes while both
        // tables exist and fails once T2 is dropped.
        Map<String, String> definition = new HashMap<>();
        definition.put("valuetype", "query");
        // The eigen component's view is looked up among Host.views by entity id rather than taken
        // from Host.top.
        definition.put("storevalue_tag", (String) Host.views().stream().filter(v -> "phm_eigen_component".equals(v.getEntityId()))
                .findFirst().get().getModel().getValue("storevalue_tag"));
        assertNull(testFeatureQueryDefine(definition));
        DB.execute(DBRoute.of("phm"), "drop table T2");
        assertTrue(testFeatureQueryDefine(definition).matches("(?s).*：Table \"T2\" not found.*"));
    }

    @Test
    void queryOfADetailFieldFillsItsNameAliasAndSql() {
        // The detail panel gets one field, and field_set on its first row opens the query designer
        // as phm_deseigenquery.
        panel("d1", "phm_detail");
        run("set field_count 1", "click field_configuration", "row field_entryentity 1");
        assertTrue(run("click field_set").startsWith("form opened: phm_deseigenquery (Modal)"));
        designQuery();
        run("set isparam true 2", "set outputcol true 1", "click btn_test", "click btn_ok");
        String shown = run("show");
        // After OK, the detail row stores source query, the generated SQL in field_set, and the
        // output column as name PRICE with alias price.
        assertTrue(shown.contains("\"field_source\":\"query\",\"field_set\":\"select \\nb.price\\nprice\\nfrom\\nT1 a")
                && shown.contains("\"field_name\":\"PRICE\",\"field_alias\":\"price\""), shown);
    }

    @Test
    void renamingATableAliasKeepsTheJoinAndTheColumnsChosen() {
        panel("e1", "phm_eigen_component");
        // Joins T2 under alias e, builds the condition on e.code, then edits the table to alias b;
        // the SQL must then use b in the output, the join and the condition.
        run("set source new", "set valuetype query", "click vectorap", "node linktree 0", "click btnnew",
            "close {\"table\":\"100002\",\"tablename\":\"T1\",\"othername\":\"a\"}", "click btnnew",
            "close {\"table\":\"100005\",\"tablename\":\"T2\",\"othername\":\"e\",\"sourcetable\":\"T1\",\"sourcetableid\":\"100002\",\"linktype\":\"left\"}",
            "addrow tableentry", "row tableentry 1", "click mainfield", "close {\"mainfield\":\"e.code\"}",
            "click linkfield", "close {\"linkfield\":\"a.code\"}", "set isparam true 2", "set outputcol true 1",
            "click btnedit", "close {\"tablename\":\"T2\",\"othername\":\"b\",\"linktype\":\"left\"}");
        assertEquals("message: 查询测试成功", run("click btn_test"));
        String sql = (String) Host.top().getModel().getValue("sql_tag");
        assertTrue(sql.startsWith("select \nb.price\nprice\nfrom\nT1 a\nleft join\nT2 b\non\nb.code\n=\na.code"), sql);
    }

    /** Opens the formula designer from the eigenvalue panel with value type cal. */
    private void openFormula() {
        panel("e1", "phm_eigen_component");
        // The close command answers the dialog opened by vectorap with empty xml and cellsdata.
        run("set source new", "set valuetype cal", "click vectorap", "close {\"xml\":\"\",\"cellsdata\":\"\"}");
    }

    /** Adds a node to the canvas and selects it as the canvas does: answers its id. */
    private String addNode() {
        // Reads the new cell's id from btn_addnode's output, where quotes appear as
        // backslash-quote; the ids are made of digits, lowercase hex letters and hyphens.
        Matcher id = Pattern.compile("mxCell id=\\\\\"([-0-9a-f]+)").matcher(run("click btn_addnode"));
        assertTrue(id.find());
        // Selecting the node makes the following set commands apply to it.
        run(GRAPH + "selectCell " + id.group(1));
        return id.group(1);
    }

    /**
     * Builds a graph of two vertices, root labelled Sum and child labelled Speed, joined by edge e
     * from root to child; xml("cm-root", "cm-param") gives the graph stored for CM1 below.
     */
    private static String xml(String root, String child) {
        return "<mxGraphModel><root><mxCell id=\"0\"/><mxCell id=\"1\" parent=\"0\"/>"
            + "<mxCell id=\"" + root + "\" value=\"Sum\" vertex=\"1\" parent=\"1\"/><mxCell id=\"" + child + "\" value=\"Speed\" vertex=\"1\" parent=\"1\"/>"
            + "<mxCell id=\"e\" edge=\"1\" parent=\"1\" source=\"" + root + "\" target=\"" + child + "\"/></root></mxGraphModel>";
    }

    @Test
    void formulaOfAnOperatorOverAnEigenvalueIsReturnedToThePanel() {
        // EV2 has status A, so the eigenvalue list below shows only EV1, which has status C.
        run("data phm_eigenvalue_f7 {\"number\":\"EV1\",\"name\":\"Speed\",\"status\":\"C\"}",
            "data phm_eigenvalue_f7 {\"number\":\"EV2\",\"name\":\"Draft\",\"status\":\"A\"}");
        openFormula();
        // Adding a link table is refused while no node is selected.
        assertEquals("error: 请选中连接表配置节点", run("click btnnew"));
        String root = addNode();
        run("set modelname Sum", "set type B");
        String child = addNode();
        // The child takes its value from an eigenvalue (setway eigen), so clicking eigen opens the
        // eigenvalue list.
        run("set modelname Speed", "set type B", "set setway eigen");
        assertEquals("form opened: bos_listf7 phm_eigenvalue_f7 (Modal) {ismergerows=false, calmodel=1}\n"
            + "row: id=100008, number=EV1, name=Speed, status=C, enable=1", run("click eigen"));
        run("close {\"eigen\":\"EV1 Speed\",\"eigenid\":\"100010\",\"eigenentry\":\"100011\"}");
        // The regex removes everything up to the last newline, so only the last line of the save
        // output is compared.
        assertEquals("success: 保存节点信息成功", run("click btn_savecell").replaceAll("(?s).*\n", ""));
        run(GRAPH + "xmlData " + xml(root, child));
        // OK refuses while the root node has type B; after the import below gives it type A, OK
        // closes the designer.
        assertEquals("error: 首层元素类型必须为算子", run("click btn_ok"));
        // Stores calculation model CM1 with its own graph and cellsdata, escaping the quotes so
        // the xml fits inside a JSON string.
        run("data phm_calculationmodel {\"number\":\"CM1\",\"xml_tag\":\"" + xml("cm-root", "cm-param").replace("\"", "\\\"")
            + "\",\"cellsdata_tag\":\"{\\\"cm-root\\\":{\\\"type\\\":\\\"A\\\"},\\\"cm-param\\\":{\\\"type\\\":\\\"B\\\"}}\"}");
        String imported = run(GRAPH + "selectCell " + root, "f7 model CM1");
        // Importing CM1 onto the selected root merges it under the root's own id, so no cm- ids
        // reach the output.
        assertTrue(imported.contains("\"Action\":\"phmF7Import\"") && imported.contains("\"id\":\"" + root + "\"") && !imported.contains("cm-"), imported);
        assertEquals("A", Host.top().getModel().getValue("type"));
        // Splitting on "type" yields one more piece than there are matches, so this asserts that
        // three cells in cellsdata_tag carry a type.
        assertEquals(3, ((String) Host.top().getModel().getValue("cellsdata_tag")).split("\"type\"").length - 1);
        assertEquals("form closed: phm_deseigencal", run("click btn_ok"));
        String shown = run("show");
        // The panel shows as configured and keeps the eigenid chosen from the list.
        assertTrue(shown.contains("\"set\":\"已配置\",\"value\":\"已配置\"") && shown.contains("\\\"eigenid\\\":\\\"100010\\\""), shown);
    }
}
