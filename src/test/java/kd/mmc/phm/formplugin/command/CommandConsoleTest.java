/*
 * Drives the command console's scene list for console CMD1 and the seat configuration of one
 * scene. Host.reset restarts ids, so the console and models get the ids named in the setup's
 * comment. The custom control lists dimensions with scene counts; clicking one filters the list,
 * and op bizmodel imports a published model as a scene of that dimension. A scene opened by its
 * number link checks seat rows field by field before saving and sends each saved seat to the seat
 * control.
 */
package kd.mmc.phm.formplugin.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.HostTest;

class CommandConsoleTest extends HostTest {

    private static final String SCENES = "phm_veidooscene";

    /** Console 100001, published models M1 100002 and M2 100003, the scene list of seat "production". */
    @BeforeEach
    void console() {
        Host.reset();
        run("data phm_command {\"number\":\"CMD1\",\"name\":\"Console 1\"}",
            "data phm_bizmodel {\"number\":\"M1\",\"name\":\"Model 1\",\"version\":\"V1.0\",\"status\":\"C\",\"enable\":\"1\",\"releasestatus\":\"B\"}",
            "data phm_bizmodel {\"number\":\"M2\",\"name\":\"Model 2\",\"version\":\"V2.0\",\"status\":\"C\",\"enable\":\"1\",\"releasestatus\":\"B\"}",
            "open phm_veidooscene list command.id=100001 seat=production");
    }

    /**
     * Reads one scene with no filter and joins the fields' values with "/", in the order given.
     */
    private static String scene(String fields) {
        StringBuilder text = new StringBuilder();
        DynamicObject scene = QueryServiceHelper.queryOne(SCENES, fields, null);
        for (String field : fields.split(",")) {
            text.append(text.length() == 0 ? "" : "/").append(scene.get(field));
        }
        return text.toString();
    }

    @Test
    void sceneListImportsModelsSignsAndPreviews() {
        // Dimension A starts with 0 scenes.
        assertTrue(run("event customcontrolap initfinish").contains("{\"name\":\"质量\",\"value\":\"0\",\"id\":\"A\"}"));
        // Importing needs a clicked dimension first.
        assertEquals("error: 请选择维度。", run("op bizmodel"));
        run("event customcontrolap click A");
        assertTrue(run("op bizmodel").contains("number=M1"));
        String imported = run("select 100002", "click btnok");
        assertTrue(imported.contains("success: 引入业务模型成功。"));
        // After the import, A's count is 1.
        assertTrue(imported.contains("{\"name\":\"质量\",\"value\":\"1\",\"id\":\"A\"}"));
        // The scene copies the model's number, name and version. It links console 100001 and model
        // 100002, and takes seat B from the list's seat parameter and dimension A.
        assertEquals("100001/M1/Model 1/V1.0/A/A/false/B/100002/B/A",
            scene("command,number,name,version,source,status,issys,signstatus,bizmodel,seat,veidoo"));

        String second = run("op bizmodel");
        // A model already imported is no longer offered.
        assertFalse(second.contains("number=M1"));
        assertTrue(second.contains("number=M2"));
        run("select 100003", "click btnok");
        assertEquals("tip: 请选中一行数据预览", run("click btn_show"));
        // Preview takes exactly one selected row.
        assertEquals("tip: 不支持多行数据预览", run("select 100004 100005", "click btn_show"));

        // The sign link toggles: first signed as A with a date, then back to B with no date.
        run("link signstatus 1");
        assertTrue(scene("signstatus,signdate").matches("A/.*2\\d{3}"));
        run("link signstatus 1");
        assertEquals("B/null", scene("signstatus,signdate"));
    }

    /** The numbers of the scenes in the list rows the lines show, in order. */
    private static String rowNumbers(String lines) {
        // Replaces each row line with its scene number and every other line with nothing, then
        // joins by single spaces; "row: id=1, number=S1, x\ninfo" gives "S1".
        return lines.replaceAll("(?m)^(row: .*, number=(\\w+),.*|.*)$", "$2").replaceAll("\\s+", " ").trim();
    }

    @Test
    void sceneListShowsTheScenesOfTheClickedDimension() {
        run("data phm_veidooscene {\"command\":100001,\"number\":\"S1\",\"veidoo\":\"A\"}",
            "data phm_veidooscene {\"command\":100001,\"number\":\"S2\",\"veidoo\":\"C\"}");
        // Clicking C lists only S2.
        assertEquals("S2", rowNumbers(run("event customcontrolap click C")));
        // the refresh shows every row, then the list plug-in refreshes it with the dimension again
        assertEquals("S1 S2 S2", rowNumbers(run("op refresh")));
        assertEquals("S1", rowNumbers(run("event customcontrolap click A")));
    }

    @Test
    void seatConfigurationIsCheckedSavedAndShownOnTheScene() {
        // Imports M1 as a scene of dimension A and opens it through its number link.
        run("data bos_entityobject {\"number\":\"phm_veidooscene\",\"name\":\"场景\"}", "event customcontrolap click A",
            "op bizmodel", "select 100002", "click btnok", "link number 1");
        assertEquals("tip: 请选中席位进行编辑", run("click edit"));
        assertEquals("tip: 请选中席位进行删除", run("click delete"));
        // All four seats are offered while none is used.
        assertTrue(run("click add").contains("combo items of seat: A=指挥长, B=生产, C=质量, D=设备"));
        assertEquals("message: 数据校验: 请填写 \"席位\"", run("op save"));

        // The message dialog returns an example text plus an eigenvalue part; the condition dialog
        // returns one rule on e1.
        run("set seat B", "addrow message_entry", "click message_show",
            "close {\"example\":\"Total high\",\"data\":\"[{\\\"entryentity\\\":[{\\\"type\\\":\\\"text\\\",\\\"value\\\":\\\"Total \\\"},"
                + "{\\\"type\\\":\\\"eigenvalue\\\",\\\"value\\\":\\\"Total\\\",\\\"eigenvalue\\\":\\\"e1\\\"}]}]\"}",
            "click condition_show",
            "close {\"data\":\"[{\\\"entryentity\\\":[{\\\"eigenvalue\\\":\\\"e1\\\",\\\"compare\\\":\\\"gt\\\",\\\"value\\\":\\\"5\\\"}]}]\",\"success\":true}",
            "addrow optext_entry", "set value \"Check \" 1", "addrow optext_entry", "set type eigenvalue 2");
        // Row 2 of the operation text is an eigenvalue row with no value yet, and the API fields
        // are still empty.
        assertEquals("message: 数据校验: 请填写 操作文本第2行: 值; 请填写 \"API地址\"; 请填写 \"参数分录\"", run("op save"));
        // Choosing Total for row 2 makes the example label "Check " + "Total".
        assertTrue(run("cell optext_entry value 2", "close {\"action_eigenvalue\":\"Total\",\"eigencomponent\":\"e1\"}")
            .contains("label example: Check Total"));
        run("set radiogroup b", "set bizobject 100004", "set operation save", "addrow relation_entry", "set detailfield CODE 1");
        assertEquals("message: 数据校验: 请填写 字段关系第1行: 单据字段", run("op save"));
        String saved = run("set billfield number 1", "op save");
        // The saved seat is sent as addSeat with the seat name, message example and operation
        // text.
        assertTrue(saved.endsWith("data to seat_customcontrol: {\"action\":\"addSeat\",\"returnData\":{\"id\":\"100006\",\"title\":\"生产\","
            + "\"msg\":[\"Total high\"],\"operation\":\"Check Total\"}}"));
        // Seat B, now used, drops out of the combo.
        assertTrue(run("click add").contains("combo items of seat: A=指挥长, C=质量, D=设备"));
    }
}
