package kd.mmc.phm.formplugin.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;
import kd.bos.stub.HostTest;
import kd.bos.stub.Store;

class EngdesignRunTest extends HostTest {

    private static final String CANVAS = "event customcontrolap ";

    static final String QUERY = "\"{\\\"n1\\\":{\\\"sql_tag\\\":\\\"select sum(qty) total from T1\\\"}}\"";
    static final String ROWS = "\"{\\\"n1\\\":{\\\"sql_tag\\\":\\\"select code, qty from T1 order by code\\\"}}\"";

    @BeforeEach
    void model() {
        Host.reset();
        Store.update("CREATE TABLE T1 (code VARCHAR(10), qty DECIMAL(10,2))");
        Store.update("INSERT INTO T1 VALUES ('a', 1.5), ('b', 2), ('c', 3)");
        run("data phm_bizmodel {\"number\":\"M1\",\"name\":\"Model 1\",\"status\":\"C\",\"enable\":\"1\",\"releasestatus\":\"B\"}",
            "open phm_bizdesigner bizModelId=100001 billStatus=A",
            CANVAS + "initComponentInfo [{\"componentId\":\"e1\",\"componentType\":\"phm_eigen_component\"},"
                + "{\"componentId\":\"detail1\",\"componentType\":\"phm_detail\",\"x\":10,\"y\":20}]",
            CANVAS + "selectCell {\"cellId\":\"e1\",\"componentType\":\"phm_eigen_component\"}",
            "set source new", "set number E01", "set name Total", "set valuetype query", "set storevalue_tag " + QUERY, "set set 已配置",
            CANVAS + "selectCell {\"cellId\":\"detail1\",\"componentType\":\"phm_detail\"}",
            "set name D1", "set field_count 2", "click field_configuration",
            "set field_configuration_tag " + ROWS + " 1", "set field_name CODE 1", "set field_alias Code 1",
            "set field_configuration_tag " + ROWS + " 2", "set field_name QTY 2", "set field_alias Quantity 2",
            "op ok", "op save",
            CANVAS + "updateXmlAndDetailXY {\"xml\":\"<mxGraphModel/>\",\"details\":[],\"isSave\":true}");
    }

    @Test
    void trialRun() {
        System.out.println(run("op test", CANVAS + "updateXmlAndDetailXY {\"xml\":\"<mxGraphModel/>\",\"details\":[],\"isSave\":false}"));
        System.out.println(run(CANVAS + "initData", "click run", "confirm yes", "tick calculalprogress", "tick shotprogress"));
        System.out.println(run("click save", "click calculalabelap"));
    }
}
