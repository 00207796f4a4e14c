/*
 * Exercises the data connection edit form and list through run commands, checking results against
 * the stored isc_database_link and phm_dataconnection rows. The edit test goes from an unsaved
 * form, through MySQL defaults and required fields, a refused save and a failed connection test,
 * to a self-type link that saves and tests cleanly. The list tests share savedSelfConnection, so
 * there is always one linked row and one unlinked row to select. The deploy test checks that the
 * deploy dialog writes its three fields back to the connection.
 */
package kd.mmc.phm.formplugin.basemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.HostTest;

class DataconnectionFormsTest extends HostTest {

    @Test
    void editSetsTypeDefaultsKeepsOneLinkAndTestsIt() throws IOException {
        run("open phm_dataconnection");
        // Testing before the first save is refused with an error.
        assertEquals("error: 请先保存后再进行测试", run("op test"));
        // Choosing MySQL shows the database name, encoding and field-set panel, marks ip and host
        // as required, and fills host with 3306 and encoding with utf-8.
        String mysql = run("set number C1", "set linktype MySQL", "show");
        assertTrue(mysql.contains("shown: dbname, unicode, fieldsetpanelap\n") && mysql.contains("required ip\nrequired host")
                && mysql.contains("\"host\":3306") && mysql.contains("\"unicode\":\"utf-8\""), mysql);
        assertEquals("error: 请填写“ip”。", run("op save"));
        // A save refused for the missing ip must not leave a link row behind.
        assertTrue(QueryServiceHelper.query("isc_database_link", "id", null).isEmpty());
        int port;
        // Binding port 0 gets a free port, and the socket is closed before the test runs, so
        // nothing listens there. The connection test therefore fails, and its message carries the
        // port number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String failed = run("set ip 127.0.0.1", "set host " + port, "op save", "op test");
        assertTrue(failed.startsWith("success: 保存成功\nmessage: 测试失败") && failed.contains(":" + port), failed);
        // Switching the type to self lifts the ip and host requirements.
        assertTrue(run("set linktype self").endsWith("not required ip\nnot required host"));
        // Once ip is cleared, a save and a test both succeed.
        assertEquals("success: 保存成功\nsuccess: 测试成功！", run("set ip null", "op save", "op test"));
        DynamicObjectCollection links = QueryServiceHelper.query("isc_database_link", "id,linktype", null);
        // Repeated saves update the same link instead of adding one: exactly one row remains, its
        // type follows the last save (self), and its id is the connection's linkid.
        assertEquals(1, links.size());
        assertEquals("self", links.get(0).getString("linktype"));
        assertEquals(links.get(0).getLong("id"), QueryServiceHelper.queryOne("phm_dataconnection", "linkid", null).getLong("linkid"));
    }

    /**
     * Saves connection C2 as a self link, seeds connection 9 with no linkid, and opens the list.
     * Returns C2's id so tests can select the linked row and the unlinked row separately.
     */
    private long savedSelfConnection() {
        run("open phm_dataconnection", "set number C2", "set linktype self", "op save", "close",
            "data phm_dataconnection {\"id\":9,\"number\":\"C9\"}", "open phm_dataconnection list");
        return QueryServiceHelper.queryOne("phm_dataconnection", "id", new kd.bos.orm.query.QFilter("number", "=", "C2").toArray()).getLong("id");
    }

    @Test
    void listTestsAndDeploysExactlyOneLinkedRow() {
        long pk = savedSelfConnection();
        // Test and deploy need exactly one selected row; no selection and two selections are
        // rejected with different messages.
        assertEquals("message: 必须选择一行！", run("op test"));
        assertEquals("message: 只能选择一行！", run("select " + pk + " 9", "op deploy"));
        // Row 9 has no linkid, so no connector is found for it.
        assertEquals("message: 找不到对应连接器", run("select 9", "op test"));
        assertEquals("success: 测试成功！", run("select " + pk, "op test"));
        assertTrue(run("op deploy").startsWith("form opened: phm_datacon_deploy (Modal)"));
    }

    @Test
    void deployStoresAllThreeValuesOrNone() {
        long pk = savedSelfConnection();
        run("select " + pk, "op deploy");
        // With ierp_url and password set but permission_mode empty, OK is refused. The dialog
        // stays open, so nothing is written.
        assertEquals("error: 请将信息填写完整!", run("set ierp_url http://erp", "set password pw", "click btnok"));
        // Once all three fields are filled, OK closes the dialog and the values are stored on the
        // selected connection, as the load below checks.
        assertEquals("form closed: phm_datacon_deploy", run("set permission_mode 1", "click btnok"));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(pk, "phm_dataconnection");
        assertEquals("http://erp pw 1", saved.getString("ierp_url") + " " + saved.getString("password") + " " + saved.getString("permission_mode"));
    }
}
