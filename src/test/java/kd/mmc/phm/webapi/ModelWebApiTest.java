/*
 * Calls the model web APIs through the host and checks both their replies and the run log rows in
 * phm_bizmodel_calclog. models stores M1 with release status B, which the start API accepts. It
 * also stores M2 with status A, which the start API refuses as unpublished. A started run is only
 * seen to end by polling, so each test that starts one calls awaitRun before it reads the log.
 */
package kd.mmc.phm.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.HostTest;

class ModelWebApiTest extends HostTest {

    @BeforeEach
    void models() {
        run("data phm_bizmodel {\"id\":1,\"number\":\"M1\",\"releasestatus\":\"B\"}",
            "data phm_bizmodel {\"id\":2,\"number\":\"M2\",\"releasestatus\":\"A\"}");
    }

    /** Asks the model's status until its run has ended: the last answer. */
    private String awaitRun() {
        // Polls until the answer carries a snapshot key or the escaped "status":"D" of a failed
        // run, and returns that last answer; the backslashes match the escaped quotes of the JSON
        // text held in data.
        return lastUntil("skey|status\\\\\":\\\\\"D", "api GetModelStatusWebApi {\"bizmodel\":\"M1\"}");
    }

    private DynamicObjectCollection runs() {
        // Each started run leaves one row here.
        return QueryServiceHelper.query("phm_bizmodel_calclog", "bizmodel,status,change_map", null);
    }

    @Test
    void startRecordsRunOfPublishedModel() {
        assertTrue(run("api ModelStartWebApi {\"bizmodel\":\"M1\"}").contains("\"success\":true,\"errorCode\":\"0\",\"message\":null,\"data\":\"触发计算成功\""));
        assertTrue(awaitRun().contains("skey"));
        assertEquals(1, runs().size());
        assertEquals(1L, runs().get(0).getLong("bizmodel"));
        // A run that ends without error is logged with status C.
        assertEquals("C", runs().get(0).getString("status"));
    }

    /** M1's eigenvalue component e1 with the properties (name, value, ...). */
    private static String eigenvalue(String... properties) {
        // Pairs of property name and value; an odd count throws at properties[i + 1].
        JSONObject data = new JSONObject();
        for (int i = 0; i < properties.length; i += 2) {
            data.put(properties[i], properties[i + 1]);
        }
        JSONObject component = new JSONObject();
        // The id is fixed at 5, so a second call stores over the same component e1 of model 1.
        component.put("id", 5);
        component.put("bizmodel", 1);
        component.put("component", "e1");
        component.put("type", "phm_eigen_component");
        // data_tag holds the properties as JSON text inside the component's JSON.
        component.put("data_tag", data.toJSONString());
        return "data phm_component " + component.toJSONString();
    }

    @Test
    void crashedRunReadsDWithTheDatabaseMessageAndTheNextRunTakesItsLog() {
        // The query names a table that does not exist, so the run fails.
        run(eigenvalue("valuetype", "query", "storevalue_tag", "{\"n1\":{\"sql_tag\":\"select x from NOPE\"}}"),
            "api ModelStartWebApi {\"bizmodel\":\"M1\"}");
        assertTrue(awaitRun().contains("\\\"status\\\":\\\"D\\\""));
        // The database's message is kept in the log.
        assertTrue(QueryServiceHelper.queryOne("phm_bizmodel_calclog", "log", null).getString("log").contains("Table \"NOPE\" not found"));
        run(eigenvalue("valuetype", "txt", "value_tag", "5"), "api ModelStartWebApi {\"bizmodel\":\"M1\"}");
        assertTrue(awaitRun().contains("skey"));
        // The second run reuses the failed run's single log row, which now holds status C and no
        // log.
        assertEquals("[C, null]", queryRows("SELECT fstatus, flog FROM t_phm_bizmodel_calclog"));
    }

    @Test
    void startRefusesUnpublishedUnknownAndMissingModel() {
        assertTrue(run("api ModelStartWebApi {\"bizmodel\":\"M2\"}").contains("业务模型未发布"));
        // An unknown number and a missing parameter each give their own message.
        assertTrue(run("api ModelStartWebApi {\"bizmodel\":\"X\"}").contains("不存在编码为[X]的业务模型"));
        assertTrue(run("api ModelStartWebApi {}").contains("bizmodel 参数为空"));
        // No refused start writes a log row.
        assertTrue(runs().isEmpty());
    }

    @Test
    void statusIsNotStartedUntilRunThenAnswersSnapshotKey() {
        // Before any run the status is E.
        assertTrue(run("api GetModelStatusWebApi {\"bizmodel\":\"M1\"}").contains("\\\"status\\\":\\\"E\\\""));
        run("api ModelStartWebApi {\"bizmodel\":\"M1\"}");
        String answer = awaitRun();
        // Cuts the key out of the escaped JSON: the characters after skey\":\" up to the next
        // backslash.
        String key = answer.replaceAll(".*skey\\\\\":\\\\\"([^\\\\]+).*", "$1");
        assertEquals(key, QueryServiceHelper.queryOne("phm_bizmodel_calclog", "skey", null).getString("skey"));
    }

    @Test
    void snapshotNeedsIdAndFinishedRun() {
        assertTrue(run("api Start2CreateSnapshotWebApi {}").contains("bizmodeid 参数为空"));
        // Without a finished run, no snapshot is made.
        assertTrue(run("api Start2CreateSnapshotWebApi {\"bizmodeid\":1}").contains("\"success\":false"));
        run("api ModelStartWebApi {\"bizmodel\":\"M1\"}");
        awaitRun();
        assertTrue(run("api Start2CreateSnapshotWebApi {\"bizmodeid\":1}").contains("skey"));
    }

    @Test
    void restartByParamsRecordsChanges() {
        assertTrue(run("api ModelReStartByParamsWebApi {\"bizmodel\":\"M1\",\"change_map\":{\"x\":2}}").contains("触发计算成功"));
        awaitRun();
        assertEquals("{\"x\":2}", runs().get(0).getString("change_map"));
        // This API needs both bizmodel and change_map.
        assertTrue(run("api ModelReStartByParamsWebApi {\"bizmodel\":\"M1\"}").contains("bizmodel 或 change_map 参数为空"));
    }
}
