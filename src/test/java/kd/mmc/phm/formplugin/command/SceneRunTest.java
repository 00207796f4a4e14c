/*
 * Runs a business model through its scene at run time and checks which seat messages the console
 * shows. model() resets the host, fills table T1, and stores a command, the model M1 and two
 * eigenvalue components. openScene adds a seat configuration and opens the scene. runModel or
 * ticksUntilDone then drive the run until its progress label reports an end. The assertions read
 * the text that run returns, which seatPanel narrows to the seat panel and message lines.
 */
package kd.mmc.phm.formplugin.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.HostTest;
import kd.bos.stub.Store;

class SceneRunTest extends HostTest {

    private static final String GRAPH = "event customcontrolap ";

    @BeforeEach
    void model() {
        Host.reset();
        // Total sums qty over T1: 1.5 + 2 + 3 = 6.5, the value the tests expect for e1.
        Store.update("CREATE TABLE T1 (code VARCHAR(10), qty DECIMAL(10,2))");
        Store.update("INSERT INTO T1 VALUES ('a', 1.5), ('b', 2), ('c', 3)");
        // Later rows point at the command by 100001 and at M1 by 100002, the ids these two records
        // receive here; the seat configuration added in openScene is likewise referred to as
        // 100005, so reordering the data lines moves these ids.
        run("data phm_command {\"number\":\"CMD1\",\"name\":\"Console 1\"}",
            "data phm_bizmodel {\"number\":\"M1\",\"name\":\"Model 1\",\"status\":\"C\",\"enable\":\"1\",\"releasestatus\":\"B\",\"xml_tag\":\"<mxGraphModel/>\"}",
            component("e1", map("name", "Total", "valuetype", "query",
                "storevalue_tag", JSON.toJSONString(map("n1", map("sql_tag", "select sum(qty) total from T1"))))),
            component("e2", map("name", "Limit", "valuetype", "txt", "value_tag", "2")));
    }

    private static String component(String id, Map<String, Object> properties) {
        // data_tag holds the properties as a JSON string inside the row's JSON, so they are
        // encoded twice.
        return "data phm_component " + JSON.toJSONString(map("bizmodel", 100002, "component", id, "type", "phm_eigen_component",
            "data_tag", JSON.toJSONString(properties)));
    }

    /**
     * Takes alternating keys and values, and keys must be strings; an odd count throws at pairs[i
     * + 1]. LinkedHashMap keeps the keys in the given order in the JSON.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** A message whose text names the eigenvalue e1's value, shown when the condition rows hold. */
    private static Map<String, Object> message(String text, Map<?, ?>... conditions) {
        // The trailing space and the e1 placeholder make the shown text read like "High 6.5":
        // every message shows Total, whatever eigenvalue its conditions test.
        List<Object> body = Arrays.asList(map("type", "text", "value", text + " "), map("type", "eigenvalue", "value", "Total", "eigenvalue", "e1"));
        return map("enable", true, "message_show", text, "messagebody", text, "success", true,
            "messagebody_tag", JSON.toJSONString(Collections.singletonList(map("entryentity", body))),
            "condition_tag", JSON.toJSONString(Collections.singletonList(map("entryentity", Arrays.asList(conditions)))));
    }

    /**
     * One condition row compares eigenvalue with value by compare, its brackets group rows, and
     * logic joins it to the next row.
     */
    private static Map<String, Object> condition(String left, String eigenvalue, String compare, String value, String right, String logic) {
        return map("leftbracket", left, "eigenvalue", eigenvalue, "compare", compare, "value", value, "rightbracket", right, "logic", logic);
    }

    /** The scene of M1 with one seat configured with the messages, opened at run time from the list. */
    private void openScene(Map<?, ?>... messages) {
        // The operation text resolves the same way, to "Check 6.5".
        List<Object> optext = Arrays.asList(map("type", "text", "value", "Check "), map("type", "eigenvalue", "value", "Total", "eigenvalue", "e1"));
        run("data phm_seat_config " + JSON.toJSONString(map("seat", "B", "message_entry", Arrays.asList(messages), "optext_entry", optext)),
            "data phm_veidooscene {\"command\":100001,\"number\":\"M1\",\"name\":\"Model 1\",\"bizmodel\":100002,\"seat\":\"B\","
                + "\"veidoo\":\"A\",\"status\":\"A\",\"entryentity\":[{\"seatconfig\":100005}]}",
            "open phm_veidooscene list command.id=100001 seat=production");
        // Selects the scene row just stored, the only one after the reset, and clicks btn_show to
        // open it.
        run("select " + QueryServiceHelper.queryOne("phm_veidooscene", "id", null).get("id"), "click btn_show");
    }

    /** The graph and seat panel load, the run starts, and its ticks show the results once it has ended. */
    private String runModel() {
        run(GRAPH + "init", GRAPH + "afterImportGraphXml");
        return ticksUntilDone();
    }

    private String ticksUntilDone() {
        // Feeds compute ticks until the progress label reads run completed (完成) or run failed
        // (出错), so a failed run also ends the loop.
        return runUntil("label progress: 模型运行(完成|出错)", "tick progress_compute");
    }

    /**
     * Keeps only the seat panel's data lines and message lines, so the asserts ignore the graph's
     * other output.
     */
    private static String seatPanel(String output) {
        List<String> lines = new ArrayList<>();
        for (String line : output.split("\n")) {
            if (line.startsWith("data to seat_customcontrol") || line.startsWith("message")) {
                lines.add(line);
            }
        }
        return String.join("\n", lines);
    }

    @Test
    void sceneRunsItsModelAndShowsTheMessagesWhoseConditionsHold() {
        openScene(message("High", condition(null, "e1", "gt", "5", null, null)),
            message("Limit", condition(null, "e2", "equ", "2", null, null)));
        // Before any run has computed, asking for e1's detail gives the "computation not finished,
        // retry later" tip.
        assertEquals("tip: 当前计算尚未完成, 请稍后重试", run(GRAPH + "showDetail e1"));
        String shown = runModel();
        assertTrue(shown.contains("label progress: 模型运行完成"));
        // e2 is a plain text value, so it reads "2" as stored.
        assertTrue(shown.contains("data to customcontrolap: {\"action\":\"showEigenvalue\",\"returnData\":\"{\\\"e1\\\":\\\"6.5\\\",\\\"e2\\\":\\\"2\\\"}\"}"));
        // High holds (6.5 > 5) and Limit holds (2 equ 2); both show 6.5 because their bodies name
        // e1.
        assertEquals("data to seat_customcontrol: {\"isRun\":true,\"action\":\"render\",\"returnData\":[{\"id\":\"100005\",\"title\":\"生产\","
            + "\"msg\":[\"High 6.5\",\"Limit 6.5\"],\"operation\":\"Check 6.5\"}]}", seatPanel(shown));

        // Total drops to 1.5 + 2 = 3.5, so High (3.5 > 5) no longer holds while Limit still does.
        Store.update("UPDATE T1 SET qty = 0 WHERE code = 'c'");
        // The refresh ticks come before the compute ticks of ticksUntilDone, which then report the
        // new result.
        run("tick progress_refresh", "tick progress_refresh", "tick progress_refresh", "tick progress_refresh", "tick progress_refresh");
        assertEquals("data to seat_customcontrol: {\"isRun\":true,\"action\":\"render\",\"returnData\":[{\"id\":\"100005\",\"title\":\"生产\","
            + "\"msg\":[\"Limit 3.5\"],\"operation\":\"Check 3.5\"}]}", seatPanel(ticksUntilDone()));
    }

    @Test
    void conditionRowsJoinWithBracketsCompareNumbersAndReportFailures() {
        // Either is (6.5 lt 1 or 2 equ 2) and e1 not null, which is true. Neither is 6.5 lt 1 or 2
        // equ 3, which is false. Numbers compares 6.5 with 10 as numbers, which is false, whereas
        // a text comparison would put "6.5" after "10". Open leaves a bracket unclosed, and
        // Unknown names e9, which the model lacks.
        openScene(message("Either", condition("(", "e1", "lt", "1", null, "or"), condition(null, "e2", "equ", "2", ")", "and"),
                condition(null, "e1", "notnull", null, null, null)),
            message("Neither", condition(null, "e1", "lt", "1", null, "or"), condition(null, "e2", "equ", "3", null, null)),
            message("Numbers", condition(null, "e1", "ge", "10", null, null)),
            message("Open", condition("(", "e1", "gt", "1", null, null)),
            message("Unknown", condition(null, "e9", "equ", "1", null, null)));
        // Only the rows that cannot be evaluated, the fourth and fifth message entries, are listed
        // as failed; a false condition just hides its message.
        assertEquals("message: 条件执行失败: 生产 -> 消息分录第4行条件 -> 执行失败; 生产 -> 消息分录第5行条件 -> 执行失败\n"
            + "data to seat_customcontrol: {\"isRun\":true,\"action\":\"render\",\"returnData\":[{\"id\":\"100005\",\"title\":\"生产\","
            + "\"msg\":[\"Either 6.5\"],\"operation\":\"Check 6.5\"}]}", seatPanel(runModel()));
    }
}
