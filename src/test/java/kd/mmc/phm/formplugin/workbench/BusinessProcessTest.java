package kd.mmc.phm.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.HostTest;

/** The process list, the monitor of a run and the node picker, over a flow n1 -> n2 -> n3. */
class BusinessProcessTest extends HostTest {

    private static final String GRAPH = graph("n1", "n2", "n2", "n3");

    /** A graph of the nodes n1, n2, n3 with edges between the given pairs of ids. */
    private static String graph(String... edges) {
        StringBuilder cells = new StringBuilder("{\"id\":\"n1\",\"shape\":\"x-rect\"},{\"id\":\"n2\",\"shape\":\"x-rect\"},"
            + "{\"id\":\"n3\",\"shape\":\"x-rect\"}");
        for (int i = 0; i < edges.length; i += 2) {
            cells.append(",{\"id\":\"e").append(i).append("\",\"shape\":\"edge\",\"source\":{\"cell\":\"").append(edges[i])
                .append("\"},\"target\":{\"cell\":\"").append(edges[i + 1]).append("\"}}");
        }
        return "{\"graphData\":{\"cells\":[" + cells + "]}}";
    }

    private void define(String graph) {
        run("data phm_flow_define {\"id\":41,\"number\":\"F1\",\"name\":\"Flow\",\"status\":\"C\",\"enable\":\"1\",\"flowleader\":[1],"
            + "\"flowconf_tag\":" + quote(graph) + ",\"flownodeentryentity\":["
            + "{\"nodeid\":\"n1\",\"nodename\":\"Plan\",\"nodecycle\":4,\"liableorg\":1,\"resourcesubentryentity\":[{\"resourcetype\":"
            + "\"phm_billtemp\",\"resource\":31,\"deliverablesnumber\":\"D1\",\"dealtype\":\"MANUAL\",\"role\":[21]}]},"
            + "{\"nodeid\":\"n2\",\"nodename\":\"Build\",\"nodecycle\":5,\"resourcesubentryentity\":[{\"resourcetype\":\"phm_billtemp\","
            + "\"resource\":31,\"deliverablesnumber\":\"D2\",\"dealtype\":\"WAIT\"}]},{\"nodeid\":\"n3\",\"nodename\":\"Check\"}]}");
    }

    private static String quote(String json) {
        return "\"" + json.replace("\"", "\\\"") + "\"";
    }

    @BeforeEach
    void baseData() {
        run("data bos_org {\"id\":1,\"number\":\"O1\"}", "data bos_user {\"id\":1,\"number\":\"U1\"}",
            "data phm_role {\"id\":21,\"number\":\"R1\",\"status\":\"C\",\"enable\":\"1\"}",
            "data phm_billtemp {\"id\":31,\"number\":\"B1\",\"status\":\"C\",\"publish\":\"2\"}");
    }

    @Test
    void processListStartsPagesCopiesAndEndsRuns() {
        define(GRAPH);
        assertTrue(run("open phm_businessprocess").contains("row billlistap: id=41, number=F1"));
        run("op start");
        assertTrue(run("op start").contains("label totalcount: 2"));
        String grid = run("show");
        assertTrue(grid.indexOf("\"number\":\"F1-002\",\"status\":\"running\"") < grid.indexOf("\"number\":\"F1-001\""), grid);
        for (String item : new String[] {"manualupdate", "processcopy", "processdelete", "dataupdate"}) {
            assertEquals("tip: 请选择要执行的数据。", run("click " + item));
        }
        assertTrue(run("set pagecount 1").contains("label totalpage: 2"));
        run("click pagedown");
        assertTrue(run("show").contains("\"currentpage\":2,\"pagecount\":\"1\",\"treeentryentity\":[{\"id\":100008,\"seq\":1,\"number\":\"F1-001\""));
        run("click first", "row treeentryentity 1");
        assertTrue(run("click processcopy").startsWith("success: 流程版本拷贝成功。"));
        assertTrue(run("list phm_process_history parentid=100016").contains("\"number\":\"F1-002-1\""));
        run("row treeentryentity 1", "click finish");
        assertTrue(run("confirm yes").startsWith("success: 手工终止成功。"));
        assertTrue(run("list phm_process_history id=100016").contains("\"status\":\"completed\""));
        run("close");
        assertTrue(run("open phm_businessprocess type=milepost billFormId=phm_showmilepost").contains("caption: 里程碑"));
    }

    @Test
    void monitorShowsNodeAndCompletesIt() {
        define(GRAPH);
        run("open phm_businessprocess", "op start");
        String opened = run("link number 1");
        assertTrue(opened.contains("caption: 业务流程监控") && opened.contains("\"nodeState\":[{\"id\":\"n1\",\"name\":\"Plan\","
            + "\"status\":\"running\",\"progress\":\"0\",\"taskCompleteScale\":\"任务完成率:0%\"},{\"id\":\"n2\""), opened);
        assertEquals("tip: 请选择要执行的节点。", run("op complete"));
        assertEquals("tip: 请选择要执行的节点。", run("op fireevent"));
        run("select billlistap_resource 100010");
        assertEquals("tip: 请选择要执行的节点。", run("op change"));
        String node = run("event process clickProcessNode {\"id\":\"n1\",\"name\":\"Plan\"}");
        assertTrue(node.contains("rows of billlistap_resource: 1\nrow billlistap_resource: id=100010, number=D1"), node);
        assertTrue(run("show").contains("\"nodename\":\"Plan\",\"nodestate\":\"running\",\"nodecontrol\":false,\"nodeperiod\":\"4\""));
        assertEquals("tip: 请选择\"执行数据\"中要执行的数据。", run("op change"));
        run("select billlistap_resource 100010");
        assertTrue(run("op change").startsWith("form opened: phm_workbench_bill (MainNewTabPage) {nodeEntryId=100009"));
        run("close", "op complete");
        assertTrue(run("confirm yes").startsWith("success: 节点手工完成成功。"));
        assertTrue(run("list phm_process_node nodeid=n2").contains("\"node_status\":\"running\""));
    }

    @Test
    void joinNodeWaitsForEveryPredecessorAndLastNodeEndsRun() {
        define(graph("n1", "n3", "n2", "n3"));
        run("open phm_businessprocess", "op start", "link number 1");
        run("event process clickProcessNode {\"id\":\"n1\"}", "op complete", "confirm yes");
        assertTrue(run("list phm_process_node nodeid=n3").contains("\"node_status\":\"prepare\""));
        run("event process clickProcessNode {\"id\":\"n2\"}", "op complete", "confirm yes");
        assertTrue(run("list phm_process_node nodeid=n3").contains("\"node_status\":\"running\""));
        run("event process clickProcessNode {\"id\":\"n3\"}", "op complete", "confirm yes");
        assertTrue(run("list phm_process_history").contains("\"status\":\"completed\""));
        assertEquals("error: 节点手工完成成功。", run("op complete", "confirm yes").split("\n")[1]);
    }

    @Test
    void startRefusesDefinitionWithoutGraph() {
        run("data phm_flow_define {\"id\":41,\"number\":\"F1\",\"status\":\"C\",\"enable\":\"1\",\"flowleader\":[1]}");
        run("open phm_businessprocess");
        assertEquals("error: 流程模板F1没有流程图，不能启动。", run("op start"));
        assertEquals("", run("list phm_process_history"));
    }

    @Test
    void nodePickerReturnsUpstreamManualNode() {
        define(GRAPH);
        run("open phm_processnodeselect data=" + GRAPH + " currentNodeId=n3 process=41");
        assertEquals("tip: 请选择要执行的节点。", run("click btn_ok"));
        assertEquals("tip: 请选择发起事件节点前的节点。", run("event process clickProcessNode {\"id\":\"n3\",\"name\":\"Check\"}", "click btn_ok"));
        assertEquals("tip: 请选择节点资源\"处理方式\"包含\"手工\"的节点。",
            run("event process clickProcessNode {\"id\":\"n2\",\"name\":\"Build\"}", "click btn_ok"));
        assertEquals("form closed: phm_processnodeselect returning {\"selectNodeId\":\"n1\",\"selectedNodeName\":\"Plan\"}",
            run("event process clickProcessNode {\"id\":\"n1\",\"name\":\"Plan\"}", "click btn_ok"));
    }
}
