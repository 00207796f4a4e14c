/*
 * Exercises the flow template designer, where a process canvas sends events (addProcessNode,
 * clickProcessNode, deleteProcessNode, saveProcess) and the plugin answers with "data to process"
 * actions. Nodes are mirrored as rows of flownodeentryentity. The clicked node decides which row
 * later field edits change, and choosing a milepost must come before nodes can be added. The save
 * test shows that saving is two-step: op save or a field change asks the canvas to save, and only
 * the saveProcess event it sends back stores the template.
 */
package kd.mmc.phm.formplugin.basemanager.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;
import kd.bos.stub.HostTest;

class FlowDefineEditPluginTest extends HostTest {

    /**
     * One canvas cell in the shape the process control sends: id n1, name A, at (100,100), sized
     * 80 by 40.
     */
    private static final String NODE = "{\"id\":\"n1\",\"name\":\"A\",\"shape\":\"x-rect\",\"position\":{\"x\":100,\"y\":100},"
            + "\"size\":{\"width\":80,\"height\":40}}";
    private static final String GRAPH = "{\"graphData\":{\"cells\":[" + NODE + "]}}";
    /**
     * A1 is NODE with id a1. B2 also gets name B and moves to (300,300), so the two nodes differ
     * in id, name and position.
     */
    private static final String A1 = NODE.replace("n1", "a1");
    private static final String B2 = NODE.replace("n1", "b2").replace("\"A\"", "\"B\"").replace("100,\"y\":100", "300,\"y\":300");

    /** A template over a milepost of two stages with nodes a1 and b2 (person U1); answers what adding b2 sent. */
    private String twoNodes() {
        run("data bos_org {\"id\":1,\"number\":\"O1\"}", "data bos_user {\"id\":1,\"number\":\"U1\"}",
            "data bos_user {\"id\":2,\"number\":\"U2\"}", "data phm_milepost {\"id\":11,\"number\":\"M1\",\"name\":\"Plan\","
                + "\"status\":\"C\",\"enable\":\"1\",\"userliable\":1,\"liableorg\":1,\"entryentity\":[{\"stagename\":\"Design\","
                + "\"baselenth\":30,\"begintime\":\"2024-01-01\",\"endtime\":\"2024-01-31\"},{\"stagename\":\"Build\","
                + "\"baselenth\":30,\"begintime\":\"2024-02-01\",\"endtime\":\"2024-02-29\"}]}",
            "open phm_flow_define", "set milepost M1", "event process addProcessNode [" + A1 + "]");
        return run("event process addProcessNode [" + B2 + "]");
    }

    @Test
    void clickedNodeIsTheOneEdited() {
        String added = twoNodes();
        // Adding b2 prints three lines. The first clears the grid's row selection.
        assertEquals(3, added.split("\n").length, added);
        assertTrue(added.startsWith("selected rows of flownodeentryentity: []\n"), added);
        // No node has been clicked yet, so changing the cycle sends nothing to the canvas.
        assertEquals("", run("set flownodecycle 5"));
        run("event process clickProcessNode " + A1);
        // After clicking a1, a rename is pushed to the canvas as updateOneNode carrying only a1's
        // id and new name.
        assertEquals("data to process: {\"data\":{\"name\":\"A2\",\"id\":\"a1\"},\"action\":\"updateOneNode\"}",
            run("set flownodename A2"));
        run("set personliables U2", "event process clickProcessNode " + B2);
        String shown = run("show");
        // [^{]* keeps the match inside the node's own row, so each personliable is checked against
        // its own node: a1 got U2 (id 2), and b2 keeps the milepost's liable user U1 (id 1).
        assertTrue(shown.matches("(?s).*\"nodeid\":\"a1\"[^{]*\"personliable\":\\{\"id\":2,.*"), shown);
        assertTrue(shown.matches("(?s).*\"nodeid\":\"b2\"[^{]*\"personliable\":\\{\"id\":1,.*"), shown);
    }

    @Test
    void deletingANodeWithAnEdgeKeepsTheOtherNodesRow() {
        twoNodes();
        // The delete event lists node b2 and edge e1; only b2's row goes, and a1's row with name A
        // stays.
        run("event process deleteProcessNode [{\"id\":\"b2\"},{\"id\":\"e1\"}]");
        assertEquals(1, Host.top().getModel().getEntryRowCount("flownodeentryentity"));
        assertEquals("A", value("nodename", 1));
    }

    @Test
    void rowPastTheGridsLastIsRefusedAndTheCurrentRowStays() {
        twoNodes();
        run("row flownodeentryentity 2");
        // Row 3 of a two-row grid is refused both as a row selection and as a cell click.
        assertEquals("error: no row 3 in flownodeentryentity, which has 2", run("row flownodeentryentity 3"));
        assertEquals("error: no row 3 in flownodeentryentity, which has 2", run("cell flownodeentryentity nodename 3"));
        // The refused selection leaves row 2 current, so the edit lands on index 1 and row 1 keeps
        // A.
        run("set nodename B2");
        assertEquals("A B2", Host.top().getModel().getValue("nodename", 0) + " " + Host.top().getModel().getValue("nodename", 1));
    }

    @Test
    void deliverableRowRefusesEachWaitWithoutManualAndTakesUserNumbers() {
        twoNodes();
        String tip = "tip: 有为手工的处理方式时才可选择等待。";
        run("event process clickProcessNode " + A1, "addrow resourcesubentryentity");
        // WAIT needs a manual deal type elsewhere in the grid. Sent twice, it is refused both
        // times, not just the first time.
        assertEquals(tip, run("set dealtype WAIT 1"));
        assertEquals(tip, run("set dealtype WAIT 1"));
        // A user number is accepted for the deliverable's liable person, stored as a one-element
        // user list.
        assertEquals("", run("set depersonliable U1 1"));
        assertTrue(run("show").contains("\"depersonliable\":[{\"id\":1,\"number\":\"U1\"}]"));
    }

    @Test
    void designsAndSavesTemplateOverMilepostStages() {
        // A single-stage milepost with liable user U1. It is seeded but not yet chosen, so the
        // first node is added too early.
        run("data bos_org {\"id\":1,\"number\":\"O1\"}", "data bos_user {\"id\":1,\"number\":\"U1\"}",
            "data phm_milepost {\"id\":11,\"number\":\"M1\",\"name\":\"Plan\",\"status\":\"C\",\"enable\":\"1\",\"userliable\":1,"
                + "\"liableorg\":1,\"entryentity\":[{\"stagename\":\"Design\",\"baselenth\":30,\"begintime\":\"2024-01-01\","
                + "\"endtime\":\"2024-01-31\"}]}");
        String opened = run("open phm_flow_define", "show");
        // A new template defaults its flow leader and shows a fixed responsibility-ratio text.
        assertTrue(opened.contains("\"flowleader\":[{\"id\":1,\"number\":\"U1\"}]"));
        assertTrue(opened.contains("\"accountabilityscalshow\":\"职能责任比:100%,流程责任比:0%,组员责任比20%\""));
        String early = run("event process addProcessNode [" + NODE + "]");
        // Adding a node before choosing a milepost gives a tip and tells the canvas to delete that
        // node again.
        assertTrue(early.startsWith("tip: 请先选择里程碑。\ndata to process: {\"data\":{\"oneCellObject\":{\"nodeId\":\"n1\"}},\"action\":\"deleteOneCell\""));
        String stage = run("set milepost M1");
        // Choosing the milepost draws the stage lane on the canvas, with the stage label placed at
        // x 30.
        assertTrue(stage.contains("\"width\":1960.0000,") && stage.contains("\"label\":\"Design\",\"position\":{\"x\":30,\"y\":0}"), stage);
        run("event process addProcessNode [" + NODE + "]", "event process clickProcessNode " + NODE);
        // Changing a field of the clicked node asks the canvas to save instead of storing anything
        // itself.
        assertTrue(run("set flownodecycle 5").contains("data to process: {\"data\":{\"isCqSave\":true},\"action\":\"save\""));
        // The first saveProcess does not store; the plugin answers by resizing and repositioning
        // n1 to fit its stage.
        assertEquals("data to process: {\"data\":{\"width\":326.66650000,\"id\":\"n1\",\"position\":{\"x\":30,\"y\":100},\"height\":40},"
                + "\"action\":\"updateOneNode\"}", run("event process saveProcess " + GRAPH));
        assertTrue(run("op save").contains("\"action\":\"save\""));
        // op save also only asks the canvas to save, so nothing is stored yet.
        assertEquals("", run("list phm_flow_define"));
        // A saveProcess with an unchanged graph stores the template.
        assertEquals("success: 保存成功", run("event process saveProcess " + GRAPH));
        String saved = run("list phm_flow_define");
        // The stored row takes its begin date from the stage begin, and its end date is that plus
        // the cycle of 5 days. Liable person and org come from the milepost.
        assertTrue(saved.contains("\"nodeid\":\"n1\",\"nodename\":\"A\",\"nodecycle\":\"5\",\"nodecomplete\":false,\"nodedataisolation\":false,"
                + "\"begindate\":\"2024-01-01 00:00:00\",\"enddate\":\"2024-01-06 00:00:00\",\"personliable\":{\"id\":1,\"number\":\"U1\"},"
                + "\"liableorg\":{\"id\":1,\"number\":\"O1\"}"), saved);
        // The whole graph JSON is kept, escaped, in flowconf_tag.
        assertTrue(saved.contains("\"flowconf_tag\":\"{\\\"graphData\\\":{\\\"cells\\\":[{\\\"id\\\":\\\"n1\\\""), saved);
    }
}
