/*
 * Drives the calculation model form through the test shell to check that its graph designer, node
 * fields and stored cell data stay in step. A helper writes designer graphs as mxGraph XML, and
 * each test feeds designer events and field edits, then compares the messages sent back to the
 * designer control and what saving leaves in cellsdata_tag. Covered are importing another model's
 * nodes under new ids, version upgrade, refusing edits with no selected node, removing nodes on a
 * type change or deletion, the parameter-type save check and the prompt about unsaved changes on
 * close.
 */
package kd.mmc.phm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.HostTest;

class CalculationmodelEditTest extends HostTest {

    /** A designer graph: nodes "id:name", then edges "source>target". */
    private static String xml(String... cells) {
        StringBuilder xml = new StringBuilder("<mxGraphModel><root><mxCell id='0'/><mxCell id='1' parent='0'/>");
        for (String cell : cells) {
            // A limit of -1 keeps a trailing empty part, so "n1:" yields "n1" and "" and gives a
            // node with an empty name.
            String[] parts = cell.split("[:>]", -1);
            // A cell with > becomes an edge whose id joins both ends, so r1>p1 gives r1-p1; any
            // other cell becomes a vertex at x 10, y 20.
            xml.append(cell.contains(">")
                    ? "<mxCell id='" + parts[0] + "-" + parts[1] + "' edge='1' parent='1' source='" + parts[0] + "' target='" + parts[1] + "'/>"
                    : "<mxCell id='" + parts[0] + "' value='" + parts[1] + "' vertex='1' parent='1'><mxGeometry x='10' y='20' as='geometry'/></mxCell>");
        }
        return xml.append("</root></mxGraphModel>").toString();
    }

    private static String cellsOf(String number) {
        return QueryServiceHelper.queryOne("phm_calculationmodel", "cellsdata_tag", new kd.bos.orm.query.QFilter("number", "=", number).toArray())
                .getString("cellsdata_tag");
    }

    @Test
    void designerKeepsNodesImportsAModelWithNewIdsAndUpgrades() {
        Map<String, Object> m1 = new LinkedHashMap<>();
        m1.put("id", 401);
        m1.put("number", "M1");
        m1.put("xml_tag", xml("r1:Sum", "p1:Speed", "r1>p1"));
        // M1's stored cells: r1 has type A and points at model 401, M1's own id; p1 has type B and
        // isflot set.
        m1.put("cellsdata_tag", "{\"r1\":{\"modelname\":\"Sum\",\"type\":\"A\",\"model\":\"401\"},\"p1\":{\"modelname\":\"Speed\",\"type\":\"B\",\"isflot\":true}}");
        run("data phm_calculationmodel " + SerializationUtils.toJsonString(m1), "open phm_calculationmodel", "set number M2");
        // Adding a node sends an addPHMNode action with an empty name and a 36-character node id
        // made of hex digits and dashes.
        assertTrue(run("click btn_addnode").matches("data to cc_mgdesigner: \\{\"Action\":\"addPHMNode\",\"name\":\"\",\"nodeId\":\"[-0-9a-f]{36}\"}"));
        // The designer reports n1 as added, then sends XML in which n1 links to a second node n2.
        run("event cc_mgdesigner afterAddPHMNode n1", "event cc_mgdesigner xmlData " + xml("n1:", "n2:Old", "n1>n2"));
        assertEquals("data to cc_mgdesigner: {\"name\":\"Total\",\"Action\":\"updateModelname\",\"id\":\"n1\"}", run("set modelname Total"));
        // Type A plus picking M1 imports M1's nodes into n1: the answer must carry M1's Speed node
        // at its stored coordinates under a new id, contain neither r1 nor p1, and ask the
        // designer to delete n2.
        String imported = run("set type A", "f7 model M1");
        assertTrue(imported.contains("{\"Action\":\"phmF7Import\",\"id\":\"n1\",\"nodelist\":[{\"id\":\"") && imported.contains("\"name\":\"Speed\",\"x\":\"10\",\"y\":\"20\"}]")
                && imported.endsWith("\"deleteCells\":[\"n2\"]}") && !imported.contains("r1") && !imported.contains("p1"), imported);
        run("click btn_savecell", "op save");
        Map<String, Map<String, Object>> cells = SerializationUtils.fromJsonString(cellsOf("M2"), Map.class);
        // After saving, only n1 and the imported node remain, and n1 references M1's id 401.
        assertEquals(2, cells.size());
        assertEquals("401", cells.get("n1").get("model"));
        assertTrue(cells.values().stream().anyMatch(cell -> "Speed".equals(cell.get("modelname"))), cells.toString());
        assertTrue(run("op upgrade").endsWith("success: 升级成功！"));
        DynamicObjectCollection versions = QueryServiceHelper.query("phm_calculationmodel", "version,intversion,xml_tag",
                new kd.bos.orm.query.QFilter("number", "=", "M2").toArray(), "intversion");
        // Ordered by intversion, the second row is the upgraded V2.0 and keeps the first row's XML
        // unchanged.
        assertEquals("V2.0", versions.get(1).getString("version"));
        assertEquals(versions.get(0).getString("xml_tag"), versions.get(1).getString("xml_tag"));
    }

    @Test
    void designerRefusesEditsWithoutANodeAndParameterNodesWithoutATypeDropsDeletedNodesAndAsksBeforeLosingChanges() {
        run("open phm_calculationmodel", "set number M3");
        // No node is selected yet, so editing a node field is refused with a message.
        assertEquals("message: 请先选中需要编辑的节点", run("set modelname X"));
        // Builds a->b->c, names all three, gives a type A and selects a again.
        run("event cc_mgdesigner afterAddPHMNode a", "event cc_mgdesigner xmlData " + xml("a:A", "b:B", "c:C", "a>b", "b>c"),
            "set modelname A", "set type A", "event cc_mgdesigner selectCell b", "set modelname B", "event cc_mgdesigner selectCell c",
            "set modelname C", "event cc_mgdesigner selectCell a");
        // Turning a into type B makes the designer delete the nodes after it, b and c.
        assertTrue(run("set type B").contains("data to cc_mgdesigner: {\"Action\":\"deletePHMCell\",\"deleteCells\":[\"b\",\"c\"]}"));
        // A type B node needs at least one parameter type checked, so this save fails and the next
        // one, with isint set, succeeds.
        assertEquals("message: 保存校验未通过。: 'A'节点的\"元素类型\"为'参数'时\"参数类型\"至少勾选一项;", run("op save"));
        assertEquals("success: 保存成功", run("set isint true", "op save"));
        assertEquals("confirm: 删除选中的1条记录后将无法恢复 确定要删除该记录吗？ (OKCancel)", run("event cc_mgdesigner deleteConfirm [\"a\"]"));
        // Confirming the deletion and saving drops a from the stored cells.
        run("confirm yes", "op save");
        assertFalse(cellsOf("M3").contains("\"a\""));
        // A changed field makes close ask first; answering no keeps the form open, so the
        // following save and close both go through.
        assertTrue(run("set name N", "close").startsWith("confirm: 检测到您有更改内容"));
        assertEquals("success: 保存成功\nform closed: phm_calculationmodel", run("confirm no", "op save", "close"));
    }

    @Test
    void aNodeMadeAParameterBeforeTheBoardSendsItsXmlKeepsThatType() {
        run("open phm_calculationmodel", "set number M4", "event cc_mgdesigner afterAddPHMNode a", "set modelname A");
        // The type is set before any xmlData event, yet the save check still sees a type B node;
        // replaceAll keeps only the last line sent.
        assertEquals("message: 保存校验未通过。: 'A'节点的\"元素类型\"为'参数'时\"参数类型\"至少勾选一项;",
                run("set type B", "op save").replaceAll("(?s).*\n", ""));
    }
}
