/*
 * Exercises the role, role-user assignment and task notice forms through the test shell on shared
 * base data. Before each test it loads a small org tree (Shop under HQ, plus Other) with admin org
 * structures whose full names show org paths, three users placed in those departments, one enabled
 * and one disabled user type, two bill templates and three roles that differ in status or enable
 * flag. The tests check which choices the forms offer, which roles may open user assignment, how
 * assignment replaces the stored users, and how task notices are numbered and timed.
 */
package kd.mmc.phm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.HostTest;

class RoleFormsTest extends HostTest {

    @BeforeEach
    void baseData() {
        // R1, R2 and R3 differ only in status or enable flag; of the three only R1 passes the
        // assignment check below.
        run("data bos_org {\"id\":1,\"number\":\"O1\",\"name\":\"HQ\"}",
            "data bos_org {\"id\":2,\"number\":\"O2\",\"name\":\"Shop\",\"parent\":1}",
            "data bos_org {\"id\":3,\"number\":\"O3\",\"name\":\"Other\"}",
            "data bos_adminorg_structure {\"id\":11,\"org\":1,\"fullname\":\"G_HQ\"}",
            "data bos_adminorg_structure {\"id\":12,\"org\":2,\"fullname\":\"G_HQ_Shop\"}",
            "data bos_adminorg_structure {\"id\":13,\"org\":3,\"fullname\":\"G_Other\"}",
            "data bos_user {\"id\":21,\"number\":\"U1\",\"entryentity\":[{\"dpt\":2,\"orgstructure\":12}]}",
            "data bos_user {\"id\":22,\"number\":\"U2\",\"entryentity\":[{\"dpt\":1,\"orgstructure\":11}]}",
            "data bos_user {\"id\":23,\"number\":\"U3\",\"entryentity\":[{\"dpt\":3,\"orgstructure\":13}]}",
            "data bos_usertype {\"id\":31,\"name\":\"inner\",\"enable\":true}",
            "data bos_usertype {\"id\":32,\"name\":\"outer\",\"enable\":false}",
            "data phm_billtemp {\"id\":41,\"number\":\"BT1\"}",
            "data phm_billtemp {\"id\":42,\"number\":\"BT2\"}",
            "data phm_role {\"id\":51,\"number\":\"R1\",\"status\":\"C\",\"enable\":\"1\"}",
            "data phm_role {\"id\":52,\"number\":\"R2\",\"status\":\"A\",\"enable\":\"1\"}",
            "data phm_role {\"id\":53,\"number\":\"R3\",\"status\":\"C\",\"enable\":\"0\"}");
    }

    @Test
    void roleOffersEnabledUserTypesAndEachResourceOnce() {
        // Only the enabled user type 31 is offered; the disabled type 32 is left out.
        assertTrue(run("open phm_role").endsWith("combo items of usertype: 31=inner"));
        String secondRow = run("set number R9", "addrow entryentity2", "f7 resources BT1", "addrow entryentity2", "f7 resources");
        // With BT1 already in the first row, the second row's F7 offers only BT2, so a resource
        // can appear once per role.
        assertTrue(secondRow.endsWith("f7 candidates of resources: 42 BT2"));
        assertTrue(run("f7 resources BT2", "op save").endsWith("success: 保存成功"));
        DynamicObject role = BusinessDataServiceHelper.load("phm_role", "id", new kd.bos.orm.query.QFilter("number", "=", "R9").toArray())[0];
        assertEquals(2, role.getDynamicObjectCollection("entryentity2").size());
        // Both rows are saved, and the second points at BT2's id 42.
        assertEquals(42L, role.getDynamicObjectCollection("entryentity2").get(1).getLong("resources"));
    }

    @Test
    void disuserOpensAssignmentOnlyForOneAuditedEnabledRole() {
        run("open phm_role list");
        // Assignment needs exactly one selected row, and that role must pass the status and enable
        // check; only 51 opens the modal, which gets the role id and disorg 1.
        assertEquals("tip: 只能选择一行数据。", run("select 51 52", "op disuser"));
        assertEquals("tip: 所选数据不为审核且可用状态。", run("select 52", "op disuser"));
        assertEquals("tip: 所选数据不为审核且可用状态。", run("select 53", "op disuser"));
        assertEquals("form opened: phm_role_dsiusers (Modal) {disorg=1, roleid=51}", run("select 51", "op disuser"));
    }

    @Test
    void assignedUsersReplaceTheOldOnesAndShowTheirOrgs() {
        // User 23 is stored as assigned to role 51 before the dialog opens.
        run("data phm_role_user {\"user\":23,\"roleid\":51,\"disorg\":1}", "open phm_role list", "select 51", "op disuser");
        String old = run("show");
        // The existing row shows U3 with the full name of its department's org structure followed
        // by a semicolon.
        assertTrue(old.contains("\"user\":{\"id\":23,\"number\":\"U3\"},\"orginfos\":\"G_Other;\""), old);
        run("delrow entryentity 1", "addrow entryentity");
        // After U3's row is removed, the user F7 offers U1 and U2 but not U3, whose department is
        // the separate org Other.
        assertTrue(run("f7 user").endsWith("f7 candidates of user: 21 U1; 22 U2"));
        run("f7 user U1", "addrow entryentity", "f7 user U2");
        assertEquals("success: 保存成功", run("click btnok"));
        DynamicObjectCollection saved = QueryServiceHelper.query("phm_role_user", "user", null, "user");
        // Confirming replaces the stored assignments: only U1 (21) and U2 (22) remain, and U3's
        // earlier row is gone.
        assertEquals(2, saved.size());
        assertEquals(21L, saved.get(0).getLong("user"));
        run("close", "op disuser");
        String shown = run("show");
        // Reopening shows each user's org path, G_HQ_Shop for U1 and G_HQ for U2.
        assertTrue(shown.contains("\"orginfos\":\"G_HQ_Shop;\"") && shown.contains("\"orginfos\":\"G_HQ;\""), shown);
    }

    @Test
    void taskNoticeNumbersNewOnesAndShowsElapsedDays() {
        // A new notice is numbered with an eight-digit counter, starting at 1 on an empty store.
        assertTrue(run("open phm_tasknotice", "show").contains("\"number\":\"tasknotice-00000001\""));
        // The actual time is 36 hours back, so the elapsed days are 36 / 24 = 1.5, shown as 1.50.
        String actual = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 36 * 3600 * 1000L));
        run("data phm_tasknotice {\"id\":61,\"status\":\"B\",\"actualtime\":\"" + actual + "\"}");
        String opened = run("open phm_tasknotice 61", "show");
        // A notice with status B hides the judge and taskstate fields.
        assertTrue(opened.contains("hidden: judge, taskstate"));
        assertTrue(opened.contains("\"lenthtime\":\"1.50\""));
        run("data phm_tasknotice {\"id\":62,\"judge\":\"1\"}");
        // A notice with judge set and no status hides nothing.
        assertFalse(run("open phm_tasknotice 62").contains("hidden"));
    }
}
