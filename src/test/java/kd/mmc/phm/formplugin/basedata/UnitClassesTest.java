/*
 * Drives the phm_unitclasses form through the HostTest command runner: two business models
 * numbered "7" and "M1" are seeded, then each of the twenty listed items is clicked in turn.
 * Afterwards the model list must hold "M1" but not "7", and no scheduled task definitions may
 * exist.
 */
package kd.mmc.phm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.HostTest;

class UnitClassesTest extends HostTest {

    @Test
    void everyItemRunsItsUtilityAndDbutilsDeletesTheModelsNumberedByTheBatch() {
        run("data phm_bizmodel {\"number\":\"7\",\"name\":\"Seven\"}", "data phm_bizmodel {\"number\":\"M1\",\"name\":\"Model 1\"}",
                "open phm_unitclasses");
        String[] items = {"designerutils", "componentutil", "eigenvalueutils", "queryutils", "calculationtreeutils",
            "datacopytaskutil", "phmutils", "dbutils", "logutils", "jsonutil", "calculationutils", "showformutils",
            "info", "enums", "command", "consts", "common", "bizmodel", "seatutils", "basedata"};
        // Each click must print nothing, meaning no message, tip or error. The item name is the
        // assertion message, so a failure names the item that produced output.
        for (String item : items) {
            assertEquals("", run("click " + item), item);
        }
        String models = run("list phm_bizmodel");
        assertTrue(models.contains("\"number\":\"M1\"") && !models.contains("\"number\":\"7\""), models);
        assertEquals("", run("list sch_taskdefine"));
    }
}
