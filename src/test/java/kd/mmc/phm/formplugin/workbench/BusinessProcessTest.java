/*
 * Drives the process list, the run monitor, the upstream node picker and the data write-back of a
 * flow definition F1 through the host. baseData stores the org, user, role and sheet template that
 * define() refers to; each test then stores F1 with a graph, starts runs from the list, and checks
 * the replies and the stored process records. The tests refer to the ids the host gives as records
 * are made: the first run is 100008, its node n1 is 100009 and n1's resource is 100010, and a
 * second run is 100015. filledRun and fill add a data table and a filled sheet so the update
 * buttons have differences to write, and tableRows reads the table back.
 */
package kd.mmc.phm.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.stub.HostTest;
import kd.mmc.phm.common.consts.CommonConsts;

/** The process list, the monitor of a run and the node picker, over a flow n1 -> n2 -> n3. */
class BusinessProcessTest extends HostTest {

    /**
     * Two edges, n1 -> n2 and n2 -> n3, which graph() names e0 and e2.
     */
    private static final String GRAPH = graph("n1", "n2", "n2", "n3");

    /** A graph of the nodes n1, n2, n3 with edges between the given pairs of ids. */
    private static String graph(String... edges) {
        // Edge ids are "e" plus i, and i steps by 2, so they read e0, e2, e4.
        StringBuilder cells = new StringBuilder("{\"id\":\"n1\",\"shape\":\"x-rect\"},{\"id\":\"n2\",\"shape\":\"x-rect\"},"
            + "{\"id\":\"n3\",\"shape\":\"x-rect\"}");
        // Reads the ids in pairs as source and target; an odd count throws at edges[i + 1].
        for (int i = 0; i < edges.length; i += 2) {
            cells.append(",{\"id\":\"e").append(i).append("\",\"shape\":\"edge\",\"source\":{\"cell\":\"").append(edges[i])
                .append("\"},\"target\":{\"cell\":\"").append(edges[i + 1]).append("\"}}");
        }
        // Nodes are x-rect cells and edges point at their source and target cells, all under
        // graphData, which is the shape stored in flowconf_tag.
        return "{\"graphData\":{\"cells\":[" + cells + "]}}";
    }

    private void define(String graph) {
        // n1 Plan is the only node with a MANUAL resource, and the monitor shows its cycle 4 as
        // nodeperiod. n2's single resource is WAIT, which the node picker rejects, and n3 has no
        // resource.
        run("data phm_flow_define {\"id\":41,\"number\":\"F1\",\"name\":\"Flow\",\"status\":\"C\",\"enable\":\"1\",\"flowleader\":[1],"
            + "\"flowconf_tag\":" + quote(graph) + ",\"flownodeentryentity\":["
            + "{\"nodeid\":\"n1\",\"nodename\":\"Plan\",\"nodecycle\":4,\"liableorg\":1,\"resourcesubentryentity\":[{\"resourcetype\":"
            + "\"phm_billtemp\",\"resource\":31,\"deliverablesnumber\":\"D1\",\"dealtype\":\"MANUAL\",\"role\":[21]}]},"
            + "{\"nodeid\":\"n2\",\"nodename\":\"Build\",\"nodecycle\":5,\"resourcesubentryentity\":[{\"resourcetype\":\"phm_billtemp\","
            + "\"resource\":31,\"deliverablesnumber\":\"D2\",\"dealtype\":\"WAIT\"}]},{\"nodeid\":\"n3\",\"nodename\":\"Check\"}]}");
    }

    private static String quote(String json) {
        // Escapes the double quotes so the graph or sheet JSON can sit as a string value inside a
        // row's JSON.
        return "\"" + json.replace("\"", "\\\"") + "\"";
    }

    @BeforeEach
    void baseData() {
        // These ids are the ones define() refers to: liableorg 1, flowleader 1, role 21 and
        // resource 31.
        run("data bos_org {\"id\":1,\"number\":\"O1\"}", "data bos_user {\"id\":1,\"number\":\"U1\"}",
            "data phm_role {\"id\":21,\"number\":\"R1\",\"status\":\"C\",\"enable\":\"1\"}",
            "data phm_billtemp {\"id\":31,\"number\":\"B1\",\"status\":\"C\",\"publish\":\"2\"}");
    }

    @Test
    void processListStartsPagesCopiesAndEndsRuns() {
        define(GRAPH);
        assertTrue(run("open phm_businessprocess").contains("row billlistap: id=41, number=F1"));
        run("op start");
        // Two starts make two runs, numbered F1-001 and F1-002.
        assertTrue(run("op start").contains("label totalcount: 2"));
        String grid = run("show");
        // The newer run is listed first.
        assertTrue(grid.indexOf("\"number\":\"F1-002\",\"status\":\"running\"") < grid.indexOf("\"number\":\"F1-001\""), grid);
        // Each of these toolbar items asks for a selected row first.
        for (String item : new String[] {"manualupdate", "processcopy", "processdelete", "dataupdate"}) {
            assertEquals("tip: 请选择要执行的数据。", run("click " + item));
        }
        // One row per page spreads the two runs over two pages; the second page holds F1-001, run
        // 100008.
        assertTrue(run("set pagecount 1").contains("label totalpage: 2"));
        run("click pagedown");
        assertTrue(run("show").contains("\"currentpage\":2,\"pagecount\":\"1\",\"treeentryentity\":[{\"id\":100008,\"seq\":1,\"number\":\"F1-001\""));
        // Back on the first page, row 1 is F1-002, run 100015, which the copy and the termination
        // act on.
        run("click first", "row treeentryentity 1");
        assertTrue(run("click processcopy").startsWith("success: 流程版本拷贝成功。"));
        // The copy is stored as a child of run 100015, numbered with the suffix -1.
        assertTrue(run("list phm_process_history parentid=100015").contains("\"number\":\"F1-002-1\""));
        run("row treeentryentity 1", "click finish");
        assertTrue(run("confirm yes").startsWith("success: 手工终止成功。"));
        assertTrue(run("list phm_process_history id=100015").contains("\"status\":\"completed\""));
        run("close");
        // With type=milepost the same list opens under the milestone caption.
        assertTrue(run("open phm_businessprocess type=milepost billFormId=phm_showmilepost").contains("caption: 里程碑"));
    }

    @Test
    void monitorShowsNodeAndCompletesIt() {
        define(GRAPH);
        run("open phm_businessprocess", "op start");
        String opened = run("link number 1");
        // A fresh run has n1 running at 0 percent task completion.
        assertTrue(opened.contains("caption: 业务流程监控") && opened.contains("\"nodeState\":[{\"id\":\"n1\",\"name\":\"Plan\","
            + "\"status\":\"running\",\"progress\":\"0\",\"taskCompleteScale\":\"任务完成率:0%\"},{\"id\":\"n2\""), opened);
        // Complete, fire event and change need a node clicked in the graph; a selected resource
        // row alone is not enough.
        assertEquals("tip: 请选择要执行的节点。", run("op complete"));
        assertEquals("tip: 请选择要执行的节点。", run("op fireevent"));
        run("select billlistap_resource 100010");
        assertEquals("tip: 请选择要执行的节点。", run("op change"));
        String node = run("event process clickProcessNode {\"id\":\"n1\",\"name\":\"Plan\"}");
        // Clicking n1 loads its single resource, D1 at 100010.
        assertTrue(node.contains("rows of billlistap_resource: 1\nrow billlistap_resource: id=100010, number=D1"), node);
        assertTrue(run("show").contains("\"nodename\":\"Plan\",\"nodestate\":\"running\",\"nodecontrol\":false,\"nodeperiod\":\"4\""));
        // After the node click the earlier resource selection no longer counts, so change asks for
        // a row of the execution data again.
        assertEquals("tip: 请选择\"执行数据\"中要执行的数据。", run("op change"));
        run("select billlistap_resource 100010");
        // Change opens the n1 resource's sheet in a new tab for node entry 100009.
        assertTrue(run("op change").startsWith("form opened: phm_workbench_bill (MainNewTabPage) {nodeEntryId=100009"));
        run("close", "op complete");
        assertTrue(run("confirm yes").startsWith("success: 节点手工完成成功。"));
        // Completing n1 by hand starts its only successor n2.
        assertTrue(run("list phm_process_node nodeid=n2").contains("\"node_status\":\"running\""));
    }

    @Test
    void monitorOfARunWhoseDefinitionWasDeletedLoadsItsLists() {
        define(GRAPH);
        // Deletes F1 after starting a run, so the monitor of run 100008 must load without its
        // definition.
        run("open phm_businessprocess", "op start", "close", "open phm_flow_define 41", "op delete", "close");
        String opened = run("open phm_process_history 100008");
        assertTrue(opened.contains("rows of billlistap_resource: 1\n") && !opened.contains("error: "), opened);
    }

    @Test
    void sheetOfARunWithoutVersionRuleIsSavedFromTheMonitor() {
        define(GRAPH);
        // Gives template 31 a one-sheet spread JSON, opens n1's resource from the monitor as in
        // monitorShowsNodeAndCompletesIt, then edits the cell at row 1, column 0.
        run("data phm_billtemp {\"id\":31,\"realrow\":1,\"spreadjson_tag\":\"{\\\"sheets\\\":{\\\"Sheet1\\\":{}}}\"}",
            "open phm_businessprocess", "op start", "link number 1", "event process clickProcessNode {\"id\":\"n1\"}",
            "select billlistap_resource 100010", "op change", "event spreadap updateCellValue [{\"r\":1,\"c\":0,\"v\":\"K2\"}]");
        // The save result is the second output line; the save writes no calculation log row.
        assertEquals("success: 保存成功", run("click save", "event spreadap getSpreadJson").split("\n")[1]);
        assertEquals("", run("list phm_process_calclog"));
    }

    @Test
    void joinNodeWaitsForEveryPredecessorAndLastNodeEndsRun() {
        // Here n3 joins two branches, n1 -> n3 and n2 -> n3.
        define(graph("n1", "n3", "n2", "n3"));
        run("open phm_businessprocess", "op start", "link number 1");
        run("event process clickProcessNode {\"id\":\"n1\"}", "op complete", "confirm yes");
        // With only n1 done, n3 stays in prepare.
        assertTrue(run("list phm_process_node nodeid=n3").contains("\"node_status\":\"prepare\""));
        run("event process clickProcessNode {\"id\":\"n2\"}", "op complete", "confirm yes");
        assertTrue(run("list phm_process_node nodeid=n3").contains("\"node_status\":\"running\""));
        run("event process clickProcessNode {\"id\":\"n3\"}", "op complete", "confirm yes");
        // Completing n3, the last node, completes the run.
        assertTrue(run("list phm_process_history").contains("\"status\":\"completed\""));
        // A further complete after the run has ended answers on the error line, as the second
        // output line shows.
        assertEquals("error: 节点手工完成成功。", run("op complete", "confirm yes").split("\n")[1]);
    }

    @Test
    void startRefusesDefinitionWithoutGraph() {
        // F1 is stored without flowconf_tag, so it has no graph.
        run("data phm_flow_define {\"id\":41,\"number\":\"F1\",\"status\":\"C\",\"enable\":\"1\",\"flowleader\":[1]}");
        run("open phm_businessprocess");
        assertEquals("error: 流程模板F1没有流程图，不能启动。", run("op start"));
        // A refused start stores no run.
        assertEquals("", run("list phm_process_history"));
    }

    @Test
    void nodePickerReturnsUpstreamManualNode() {
        define(GRAPH);
        // The picker opens over the graph with n3 as the node that raises the event.
        run("open phm_processnodeselect data=" + GRAPH + " currentNodeId=n3 process=41");
        assertEquals("tip: 请选择要执行的节点。", run("click btn_ok"));
        // Picking the current node itself is refused because it is not upstream.
        assertEquals("tip: 请选择发起事件节点前的节点。", run("event process clickProcessNode {\"id\":\"n3\",\"name\":\"Check\"}", "click btn_ok"));
        // n2's only resource is WAIT, so it has no manual handling.
        assertEquals("tip: 请选择节点资源\"处理方式\"包含\"手工\"的节点。",
            run("event process clickProcessNode {\"id\":\"n2\",\"name\":\"Build\"}", "click btn_ok"));
        // n1 is upstream and manual, so the picker closes and returns its id and name.
        assertEquals("form closed: phm_processnodeselect returning {\"selectNodeId\":\"n1\",\"selectedNodeName\":\"Plan\"}",
            run("event process clickProcessNode {\"id\":\"n1\",\"name\":\"Plan\"}", "click btn_ok"));
    }

    /**
     * A run of F1 whose resource of n1 holds the filled sheet of template B1: below the headers in row 3, column A (code)
     * is the key of data table T1 (made in the database when submitted) and column B its qty.
     */
    private void filledRun(boolean tableMade, String qtyOfB) {
        define(GRAPH);
        run("open phm_businessprocess", "op start");
        // T1 keys on code and holds qty as a decimal. Template settings 32 map A3 (column 0) to
        // code and B3 (column 1) to qty of T1, and template 31 is then linked to those settings.
        run("data phm_datatable {\"id\":51,\"number\":\"T1\",\"entryentity\":[{\"fieldname\":\"code\",\"fieldtype\":\"NVARCHAR\","
            + "\"primarykey\":true},{\"fieldname\":\"qty\",\"fieldtype\":\"DECIMAL\"}]}",
            "data phm_billtemp_set {\"id\":32,\"fieldentryentity\":[{\"fieldcellpo\":\"A3\",\"cellcol\":0,\"dataresource\":\"1\","
            + "\"datatable\":51,\"fieldnumber\":\"code\",\"fieldtype\":\"NVARCHAR\",\"fieldlogic\":\"1\"},{\"fieldcellpo\":\"B3\","
            + "\"cellcol\":1,\"dataresource\":\"1\",\"datatable\":51,\"fieldnumber\":\"qty\",\"fieldtype\":\"DECIMAL\",\"fieldlogic\":\"2\"}]}",
            "data phm_billtemp {\"id\":31,\"tempconf\":32}");
        if (tableMade) {
            // Submitting the data table makes T1 in the database; without it, writes fail with
            // Table "T1" not found.
            run("open phm_datatable 51", "op submit", "close");
        }
        fill(qtyOfB);
        // Points n1's resource 100010 at the filled sheet 61 and selects the run's row in the
        // list.
        run("data phm_process_resources {\"id\":100010,\"resource_data\":61}", "row treeentryentity 1");
    }

    private void fill(String qtyOfB) {
        // The dataTable keys are zero-based row and column indexes. Row 2 holds the headers and
        // rows 3 and 4 hold A = 5 and B = qtyOfB. Row 5 has a qty but no code and never reaches
        // T1, as the expected "A=5 B=7.5" shows.
        run("data phm_filldata_history {\"id\":61,\"spreadjson_tag\":" + quote("{\"sheets\":{\"Sheet1\":{\"data\":{\"dataTable\":{"
            + "\"2\":{\"0\":{\"value\":\"code\"},\"1\":{\"value\":\"qty\"}},\"3\":{\"0\":{\"value\":\"A\"},\"1\":{\"value\":5}},"
            + "\"4\":{\"0\":{\"value\":\"B\"},\"1\":{\"value\":" + qtyOfB + "}},\"5\":{\"1\":{\"value\":1}}}}}}}") + "}");
    }

    /** The rows of data table T1. */
    private static String tableRows() {
        StringBuilder rows = new StringBuilder();
        // Reads T1 over the PHM route ordered by code, so the string does not depend on insertion
        // order.
        try (DataSet set = DB.queryDataSet("test", CommonConsts.ROUTE_PHM, "select code, qty from T1 order by code")) {
            for (Row row : set) {
                // stripTrailingZeros makes a DECIMAL 5.00 read as 5 and 7.50 as 7.5.
                rows.append(row.getString(0)).append('=').append(new BigDecimal(row.get(1).toString()).stripTrailingZeros().toPlainString()).append(' ');
            }
        }
        // An empty table gives "".
        return rows.toString().trim();
    }

    @Test
    void dataUpdateListsDifferencesAndWritesChosenOnesToDataTable() {
        filledRun(true, "7.5");
        String diffs = run("click dataupdate");
        // Before any write, qty differs and the difference reads latest=0.
        assertTrue(diffs.contains("datatable={id=51, number=T1}, resourcetype=phm_billtemp, resource={id=31, number=B1}, tablefield=qty, "
            + "fieldtype=DECIMAL, latest=0"), diffs);
        // Closing the F7 picker without a choice writes nothing.
        assertEquals("form closed: bos_listf7", run("close"));
        assertEquals("", tableRows());
        // Takes the id of the first listed difference.
        Matcher diff = Pattern.compile("row: id=(\\d+)").matcher(run("click dataupdate"));
        assertTrue(diff.find());
        assertTrue(run("select " + diff.group(1), "click btnok").endsWith("success: 数据更新中，请等待更新结果。"));
        // The chosen difference writes both keyed rows of the sheet.
        assertEquals("A=5 B=7.5", tableRows());
        // Once written, the difference reads latest=1.
        assertTrue(run("click dataupdate").endsWith("latest=1"));
    }

    @Test
    void manualUpdateWritesDifferingFieldsAndNotesFailureOnRun() {
        filledRun(false, "7.5");
        // The update is reported as started even though T1 does not exist yet; the failure shows
        // in the run's exceptiondesc.
        assertTrue(run("click manualupdate").startsWith("success: 手工更新中，请等待更新结果。"));
        assertTrue(run("show").contains("\"exceptiondesc\":\"Table \\\"T1\\\" not found"));
        run("open phm_datatable 51", "op submit", "close", "click manualupdate");
        assertEquals("A=5 B=7.5", tableRows());
        // Sets B's qty to 9 in the same sheet 61, so the next manual update rewrites that row.
        fill("9");
        run("click manualupdate");
        assertEquals("A=5 B=9", tableRows());
    }
}
