/*
 * Checks the process-definition designer: open stores node types N1 (status C) and N2 (status A)
 * and opens phm_procdef with number P1. The tests send cc_designer events, save with and without
 * version upgrade, run the self test, and list what was stored.
 */
package kd.mmc.phm.formplugin.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;
import kd.bos.stub.HostTest;

class ProcDefTest extends HostTest {

    /**
     * The format arguments are number, name and status; open stores two types that differ in
     * status.
     */
    private static final String NODE_TYPE = "data phm_nodetype {\"number\":\"%s\",\"name\":\"%s\",\"icontype\":\"rect\",\"status\":\"%s\",\"enable\":\"1\",\"releasestate\":\"B\"}";

    private String open() {
        return run(String.format(NODE_TYPE, "N1", "Start", "C"), String.format(NODE_TYPE, "N2", "Draft", "A"),
            "open phm_procdef", "set number P1");
    }

    @Test
    void processIsDrawnFromReleasedNodeTypesAndSavedAsNewVersions() {
        String opened = open();
        assertTrue(opened.contains("\"action\":\"initial\"") && opened.contains("\"flatbutton-id\":\"N1\""), opened);
        // N2, with status A, gets no toolbar button.
        assertFalse(opened.contains("N2"), opened);
        run("event cc_designer update-xml <root/>");
        assertEquals("<root/>", Host.top().getModel().getValue("content_tag"));
        assertTrue(run("event cc_designer update-prop {\"graph-cell-id\":\"2\",\"graph-cell-node-type\":\"Start\"}")
            .contains("form opened: phm_procdef_prop (InContainer)"));
        // Selecting two cells hides the property panel and shows the error label with the count.
        assertEquals("hidden: fp_prop\nshown: fp_properror\nlabel label_properror: 已选中2个节点", run("event cc_designer update-props 2"));
        assertTrue(run("op save").startsWith("success: 保存成功"));
        run("set isversionupgrade true");
        // Each upgrade save stores a new version, first V1 and then V2.
        assertEquals("tip: 已另存为新版本，版本号：V1", run("op save"));
        assertEquals("tip: 已另存为新版本，版本号：V2", run("op save"));
        assertTrue(run("list phm_procdef number=P1 version=V2").contains("\"content_tag\":\"<root/>\""));
    }

    @Test
    void upgradeWithoutNumberAndNodeWithoutIdAreRefused() {
        open();
        assertEquals("label label_properror: 获取选中节点的ID，类型失败",
            run("event cc_designer update-prop {\"graph-cell-node-type\":\"Start\"}").replaceAll("(?s).*\n", ""));
        // With the number cleared the upgrade save fails and nothing is stored, as the empty list
        // shows.
        assertEquals("error: 生成新版本失败", run("set number null", "set isversionupgrade true", "op save"));
        assertEquals("", run("list phm_procdef"));
    }

    @Test
    void selfTestRunsToItsEnd() {
        open();
        // The output must contain no line that starts with "error: ".
        assertFalse(run("click bar_test").matches("(?s)(.*\n)?error: .*"));
        assertTrue(run("list phm_procdef number=P1 version=V1").contains("开始/结束"));
    }
}
