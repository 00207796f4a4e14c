/*
 * Exercises the business model designer, whose canvas control customcontrolap sends events and
 * receives "data to customcontrolap" actions. Selecting a canvas cell opens that component's
 * property form inside the designer. Edits there are pushed back to the canvas and kept per
 * component. Saving is two-step: op save asks the canvas for its XML and detail positions, and the
 * updateXmlAndDetailXY reply stores one phm_component row per component plus the model XML. Each
 * test starts from a reset host with the same four components.
 */
package kd.mmc.phm.formplugin.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.HostTest;

class BizDesignerTest extends HostTest {

    /**
     * Prefix addressing events to the canvas control.
     */
    private static final String CANVAS = "event customcontrolap ";

    @BeforeEach
    void designer() {
        // Resets the host so stored rows and open forms from earlier tests do not carry over.
        Host.reset();
        // Registers element el1, eigenvalue components e1 and e2 under el1, and detail1 at
        // (10,20).
        run("data phm_bizmodel {\"number\":\"M1\",\"name\":\"Model 1\",\"status\":\"C\",\"enable\":\"1\"}",
            "open phm_bizdesigner bizModelId=100001 billStatus=A",
            CANVAS + "initComponentInfo [{\"componentId\":\"el1\",\"componentType\":\"phm_bizmodel_element\"},"
                + "{\"componentId\":\"e1\",\"componentType\":\"phm_eigen_component\",\"parentId\":\"el1\"},"
                + "{\"componentId\":\"e2\",\"componentType\":\"phm_eigen_component\",\"parentId\":\"el1\"},"
                + "{\"componentId\":\"detail1\",\"componentType\":\"phm_detail\",\"x\":10,\"y\":20}]");
    }

    /**
     * Sends a canvas cell selection. The component type decides which property form opens.
     */
    private String select(String id, String formId) {
        return run(CANVAS + "selectCell {\"cellId\":\"" + id + "\",\"componentType\":\"" + formId + "\"}");
    }

    @Test
    void designedComponentsAreSavedAndShownAgain() {
        assertTrue(run(CANVAS + "initData").contains("\"name\":\"Model 1\",\"number\":\"M1\",\"Action\":\"init\""));
        assertTrue(select("e1", "phm_eigen_component").contains("form opened: phm_eigen_component (InContainer) {billStatus=A, componentId=e1}"));
        // A rename is pushed to the canvas as updateTxt. Closing the value dialog with "100" marks
        // the value as configured and keeps 100 as value and value_tag.
        String edits = run("set source new", "set number E01", "set name Speed", "set valuetype txt", "click vectorap", "close \"100\"", "show");
        assertTrue(edits.contains("data to customcontrolap: {\"Action\":\"updateTxt\",\"name\":\"Speed\",\"id\":\"e1\"}"));
        assertTrue(edits.contains("\"set\":\"已配置\",\"value\":\"100\",\"value_tag\":\"100\""));
        // op save only asks the canvas for its XML and positions; the reply below does the
        // storing.
        assertEquals("data to customcontrolap: {\"Action\":\"updateXmlAndDetailXY\",\"isSave\":true}", run("op save"));
        assertEquals("success: 保存成功", run(CANVAS + "updateXmlAndDetailXY {\"xml\":\"<mxGraphModel/>\",\"details\":[{\"id\":\"detail1\",\"x\":11,\"y\":22}],\"isSave\":true}"));

        DynamicObjectCollection rows = QueryServiceHelper.query("phm_component", "component,parent,type,data_tag",
                new QFilter("bizmodel", "=", 100001L).toArray(), "component");
        assertEquals(4, rows.size());
        DynamicObject detail = rows.get(0);
        DynamicObject eigen = rows.get(1);
        assertEquals("phm_detail", detail.getString("type"));
        // The stored x is 11 from the save reply, not 10 from the initial load.
        assertEquals(11, SerializationUtils.fromJsonString(detail.getString("data_tag"), Map.class).get("x"));
        assertEquals("el1", eigen.getString("parent"));
        Map<?, ?> eigenProperties = SerializationUtils.fromJsonString(eigen.getString("data_tag"), Map.class);
        assertEquals("E01", eigenProperties.get("number"));
        // The configured value is stored as storevalue_tag inside e1's JSON.
        assertEquals("100", eigenProperties.get("storevalue_tag"));
        assertEquals("<mxGraphModel/>", QueryServiceHelper.queryOne("phm_bizmodel", "xml_tag", null).getString("xml_tag"));

        run("close", "open phm_bizdesigner bizModelId=100001 billStatus=A");
        // Reopening reads back the saved positions and e1's properties.
        assertTrue(run(CANVAS + "initData").contains("\"details\":[{\"id\":\"detail1\",\"name\":null,\"x\":11,\"y\":22"));
        select("e1", "phm_eigen_component");
        assertTrue(run("show").contains("\"source\":\"new\",\"number\":\"E01\",\"name\":\"Speed\""));
    }

    @Test
    void duplicatesMissingFieldsAndReferencesAreRefused() {
        select("e1", "phm_eigen_component");
        run("set source new", "set number E01");
        select("e2", "phm_eigen_component");
        // E01 is already used by e1, so e2's number is refused and cleared.
        assertEquals("message: 特征值编码[E01]已存在", run("set number E01"));
        assertTrue(run("show").contains("\"number\":\"\""));
        // The check lists every component with missing fields. e1 is named by its number E01, and
        // e2, which has no number, is named by its id.
        assertEquals("message: 必录、重复校验: 特征值[E01]：名称、值类型、值配置必录；特征值[e2]：编码、名称、特征值必录；"
                + "明细[detail1]：名称、字段配置必录；", run("op test"));

        select("detail1", "phm_detail");
        // The detail's field now refers to e1.
        run("click action_eigenvalue", "close {\"action_eigenvalue\":\"Speed\",\"eigencomponent\":\"e1\"}");
        // A referenced component cannot be deleted; an unreferenced one asks for confirmation, and
        // yes removes the cells.
        assertEquals("message: 存在引用不能删除: 特征值[E01]被明细[detail1]引用；", run(CANVAS + "confirmDelete [\"e1\"]"));
        assertEquals("confirm: 删除选中的1条记录后将无法恢复 确定要删除该记录吗？ (OKCancel)", run(CANVAS + "confirmDelete [\"e2\"]"));
        assertEquals("data to customcontrolap: {\"Action\":\"removeCells\"}", run("confirm yes"));
    }

    @Test
    void detailFieldsTakeAFormulaAndPastedEigenvaluesLoseTheirNumber() {
        select("e1", "phm_eigen_component");
        run("set source new", "set number E01", "set name Speed", CANVAS + "copy [\"e1\"]", CANVAS + "paste [\"e3\"]");
        select("e3", "phm_eigen_component");
        // The paste keeps the source, but number and name are blanked so the copy does not
        // duplicate E01.
        assertTrue(run("show").contains("\"source\":\"new\",\"number\":\"\",\"name\":\"\""));

        select("detail1", "phm_detail");
        // The field count sets the number of configuration rows, which start with query as their
        // source.
        assertTrue(run("set field_count 3", "click field_configuration", "show").contains(
                "\"field_entryentity\":[{\"id\":0,\"seq\":1,\"field_source\":\"query\""));
        run("set field_name QTY 1", "set field_alias Quantity 1", "set field_name PRICE 2", "set field_alias Price 2",
            "set field_source formula 3", "row field_entryentity 3", "click field_set");
        // The formula is built by picking QTY, the multiply operator and PRICE. The field name
        // becomes the formula without its @ markers.
        run("node treeviewap QTY", "click multiply", "node treeviewap PRICE", "click btnok");
        assertTrue(run("show").contains("\"field_source\":\"formula\",\"field_set\":\"@QTY * @PRICE\","
                + "\"field_configuration_tag\":\"@QTY * @PRICE\",\"field_name\":\"QTY * PRICE\""));
        run("click field_set", "set fexpression \"@QTY * (\"");
        // An unbalanced parenthesis is refused with a syntax error.
        assertEquals("error: 公式语法错误：公式“QTY * (”不完整", run("click btnok"));
        assertTrue(run("close", "op ok", "show").contains("\"field_count\":3,\"field_configuration\":\"已配置\""));
        // On the style tab, a background colour change is sent to the canvas as updateDetailStyle.
        assertTrue(run("tab style", "set backcolor red").contains("\"Action\":\"updateDetailStyle\",\"style\":{\"backColor\":\"red\""));
    }
}
