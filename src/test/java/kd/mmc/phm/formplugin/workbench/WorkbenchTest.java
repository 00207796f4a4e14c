/*
 * Drives the workbench over a started run: the task and event lists, the event handling dialogs,
 * and the sheet whose toolbar saves, submits and audits a task's data. startedRun stores the org,
 * users, role, template and a flow F1 of n1 -> n2, starts one run, and registers the workbench
 * tree and list entries. The tests then open the workbench or the sheet directly and check both
 * the replies and the stored task, node and run rows. n2's D2 and D3 tasks appear only after n1's
 * task is audited and n2 starts.
 */
package kd.mmc.phm.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.HostTest;

/**
 * The workbench over a started run of a flow n1 -> n2 (run 100015; node n1 is 100016 with resource row 100017 and
 * task 100018; node n2 is 100020, whose manual and waiting tasks are made when it starts).
 */
class WorkbenchTest extends HostTest {

    @BeforeEach
    void startedRun() {
        // User 1 holds role 21 and user 2 holds no role. Of the workbench entries, taskprocess and
        // report are task nodes of the tree, processing is an event list item, and unprocessed is
        // hidden by isshow false.
        run("data bos_org {\"id\":1,\"number\":\"O1\",\"name\":\"Org 1\"}", "data bos_user {\"id\":1,\"number\":\"U1\"}",
            "data bos_user {\"id\":2,\"number\":\"U2\"}",
            "data phm_role {\"id\":21,\"number\":\"R1\",\"status\":\"C\",\"enable\":\"1\"}", "data phm_role_user {\"user\":1,\"roleid\":21}",
            "data phm_billtemp_set {\"id\":301,\"fieldentryentity\":[{\"fieldcellpo\":\"A3\",\"fieldcellname\":\"code\",\"cellcol\":0}]}",
            "data phm_billtemp {\"id\":31,\"number\":\"B1\",\"status\":\"C\",\"publish\":\"2\",\"tempconf\":301,\"realrow\":3,"
                + "\"realcol\":2,\"spreadjson_tag\":\"{\\\"sheets\\\":{\\\"Sheet1\\\":{}}}\"}",
            "data phm_flow_define {\"id\":41,\"number\":\"F1\",\"status\":\"C\",\"enable\":\"1\",\"flowleader\":[1],\"flowconf_tag\":"
                + "\"{\\\"graphData\\\":{\\\"cells\\\":[{\\\"id\\\":\\\"n1\\\",\\\"shape\\\":\\\"x-rect\\\"},{\\\"id\\\":\\\"n2\\\",\\\"shape\\\":"
                + "\\\"x-rect\\\"},{\\\"id\\\":\\\"e1\\\",\\\"shape\\\":\\\"edge\\\",\\\"source\\\":{\\\"cell\\\":\\\"n1\\\"},\\\"target\\\":"
                + "{\\\"cell\\\":\\\"n2\\\"}}]}}\",\"flownodeentryentity\":[{\"nodeid\":\"n1\",\"nodename\":\"Plan\",\"liableorg\":1,"
                + "\"resourcesubentryentity\":[" + resource("D1", "MANUAL") + "]},{\"nodeid\":\"n2\",\"nodename\":\"Build\",\"liableorg\":1,"
                + "\"resourcesubentryentity\":[" + resource("D2", "MANUAL") + "," + resource("D3", "WAIT") + "]}]}",
            "open phm_businessprocess", "op start", "close",
            "data bos_entityobject {\"id\":61,\"number\":\"phm_process_task\",\"modeltype\":\"BillFormModel\"}",
            "data bos_entityobject {\"id\":62,\"number\":\"phm_report\",\"modeltype\":\"ReportFormModel\"}",
            "data phm_workbench_prop {\"number\":\"taskprocess\",\"name\":\"我的任务\",\"type\":\"task\",\"bizobject\":61,\"priority\":1}",
            "data phm_workbench_prop {\"number\":\"report\",\"name\":\"报表\",\"type\":\"task\",\"bizobject\":62,\"priority\":2}",
            "data phm_workbench_prop {\"number\":\"processing\",\"name\":\"处理中\",\"type\":\"event\",\"priority\":3}",
            "data phm_workbench_prop {\"number\":\"unprocessed\",\"name\":\"未处理\",\"type\":\"event\",\"priority\":4,\"isshow\":false}");
    }

    private static String resource(String number, String dealType) {
        // Every resource is template 31 with role 21 and user 1 liable, so resources differ only
        // in dealType and deliverables number.
        return "{\"resourcetype\":\"phm_billtemp\",\"resource\":31,\"deliverablesnumber\":\"" + number + "\",\"dealtype\":\""
            + dealType + "\",\"role\":[21],\"depersonliable\":[1]}";
    }

    @Test
    void workbenchShowsTreeAndTheUsersManualTasks() {
        // A manual task on the same run for user 2 only, which user 1's task list must not show.
        run("data phm_process_task {\"task_processhistory\":100015,\"datasource\":\"phm_billtemp\",\"deliverablesnumber\":\"X\","
            + "\"task_dealtype\":\"MANUAL\",\"depersonliable\":[2]}");
        String opened = run("open phm_workbench");
        // The hidden unprocessed entry is absent from the list box, and the tree groups both task
        // entries under the all node with taskprocess focused.
        assertTrue(opened.contains("items of listboxap: processing=处理中\nnodes of treeviewap: 0=全部 [taskprocess=我的任务, report=报表]\n"
            + "focused node of treeviewap: taskprocess\nform opened: bos_list phm_process_task (InContainer) {type=taskprocess}"), opened);
        assertTrue(opened.contains("row: id=100018,"), opened);
        // n2 has not started, so D2 has no task yet.
        assertFalse(opened.contains("deliverablesnumber=D2") || opened.contains("deliverablesnumber=X"), opened);
        // The report entry, whose business object 62 is a report model, opens no page.
        assertEquals("error: 当前点击节点找不到对应界面, 请联系管理员处理", run("node treeviewap report"));
    }

    @Test
    void eventsTheUserMayHandleAndEventHandling() {
        run("data bos_user {\"id\":3,\"number\":\"U3\"}", "data phm_flow_define {\"id\":42,\"number\":\"F2\",\"flowleader\":[3]}",
            "data phm_process_history {\"id\":500,\"process\":42}",
            "data phm_process_event {\"id\":71,\"event_processid\":100015,\"status\":\"processing\",\"event_repositoryrole\":[21],\"tasknotic\":\"EV1\"}",
            "data phm_process_event {\"id\":72,\"event_processid\":100015,\"status\":\"processing\",\"tasknotic\":\"EV2\"}",
            "data phm_process_event {\"id\":73,\"event_processid\":100015,\"status\":\"unprocessed\",\"event_repositoryrole\":[21]}",
            "data phm_process_event {\"id\":74,\"event_processid\":500,\"status\":\"processing\"}",
            "data wf_task {\"id\":81,\"businesskey\":\"EV1\",\"participant\":[1]}",
            "data wf_task {\"id\":82,\"businesskey\":\"EV2\",\"participant\":[2]}", "open phm_workbench", "tab tab_event");
        // Event 71 is limited to role 21, which user 1 holds, and 72 has no role. 73 is
        // unprocessed, and 74 belongs to run 500 of F2, which user 3 leads. Only 71 and 72 are
        // listed.
        String listed = run("click processing");
        assertTrue(listed.startsWith("active item of listboxap: processing\nrow: id=71,") && listed.contains("\nrow: id=72,")
            && !listed.contains("id=73") && !listed.contains("id=74"), listed);
        run("select 71 72");
        // Handling takes exactly one selected event.
        assertEquals("message: 请选择一行！", run("op eventdeal"));
        run("select 72");
        // Event 72's workflow task 82 has user 2 as its participant, not user 1.
        assertTrue(run("op eventdeal").startsWith("error: 当前选中单据没有你的审批任务，请重新选择单据或稍后再试。"));
        run("select 71");
        // 71's business key EV1 matches task 81, whose participant is user 1, so the approval
        // opens on that task.
        assertEquals("form opened: wf_approvalbill (NewWindow) {type=toHandle, taskId=81}", run("op eventdeal"));

        // Opens event handling on node n1 (100016) as the process leader, with the template type
        // registered as a handling property.
        run("data phm_eventdeal_prop {\"number\":\"001\",\"name\":\"单据模板\",\"bizobjecttype\":\"phm_billtemp\",\"priority\":1}",
            "open phm_eventdeal entry_node=100016 processLeader=true");
        assertEquals("tip: 请先选择资源。", run("click affirm"));
        run("select billlistap 100017");
        String affirmed = run("click affirm");
        // The affirm reply carries the node, flow, role and template of resource row 100017
        // together with the run.
        assertTrue(affirmed.contains("\"nodeEntryId\":100016,\"process\":41,\"role\":[21],\"resource\":31")
            && affirmed.contains("\"processHistoryId\":100015,\"processResourceId\":100017"), affirmed);
    }

    /** Fills the sheet of the task's resource and runs the toolbar item on the sheet's JSON. */
    private String fill(String item) {
        // Writes "x" into row 3, column 0, clicks the item and then returns the sheet JSON; the
        // tests read the item's result at the end of the returned text.
        return run("event spreadap updateCellValue [{\"r\":3,\"c\":0,\"v\":\"x\"}]", "click " + item, "event spreadap getSpreadJson");
    }

    @Test
    void taskDealOpensTheSheetWhoseAuditCompletesTheTaskAndTheNode() {
        run("open phm_workbench", "select 100018");
        String opened = run("op taskdeal");
        // Handling task 100018 opens the n1 resource's sheet with its role, template and run ids.
        assertTrue(opened.contains("form opened: phm_workbench_bill (MainNewTabPage) {nodeEntryId=100016") && opened.contains("role=[21]")
            && opened.contains("resource=31,") && opened.contains("processHistoryId=100015, processResourceId=100017}"), opened);
        // Audit needs a submitted sheet.
        assertTrue(fill("audit").endsWith("tip: 只能审核数据状态为已提交的。"));
        assertTrue(fill("save").endsWith("success: 保存成功"));
        // Save links a fill record to the resource and marks the task as in progress with 0 of 1
        // done.
        assertTrue(run("list phm_process_resources id=100017").contains("\"resource_data\":{\"id\":"));
        assertTrue(run("list phm_process_task id=100018").contains("\"task_status\":\"1\",\"taskprogress\":\"0/1\""));
        assertEquals("tip: 只能反审核数据状态为已审核的。", run("click unaudit"));
        assertTrue(fill("submit").endsWith("success: 提交成功。"));
        // Auditing n1's only manual task completes it, completes node 100016, and starts n2 with
        // its D2 and D3 tasks.
        assertTrue(fill("audit").contains("success: 审核成功。"));
        assertTrue(run("list phm_process_task id=100018").contains("\"task_status\":\"2\",\"taskprogress\":\"1/1\""));
        assertTrue(run("list phm_process_node id=100016").contains("\"node_status\":\"completed\""));
        assertTrue(run("list phm_process_node id=100020").contains("\"node_status\":\"running\""));
        String started = run("list phm_process_task entry_node=100020");
        assertTrue(started.contains("\"deliverablesnumber\":\"D2\"") && started.contains("\"deliverablesnumber\":\"D3\""), started);
        // Once n1 is completed, the sheet can no longer be unaudited.
        assertEquals("error: \"节点状态\"为进行中或通过事件处理才可进行反审核。", run("click unaudit"));
    }

    @Test
    void saveRolledBackForAMissingTaskLeavesTheNextSaveToMakeItsRecords() {
        // Opens the sheet for n2 directly, before any n2 task exists.
        run("open phm_workbench_bill isLock=false resource=31 nodeEntryId=100020 processHistoryId=100015 role=json:[21] sourceType=task");
        // With no task the save fails and is rolled back.
        assertTrue(fill("save").contains("error: 保存失败："));
        // A task for n2 on template 31 now exists, so the next save goes through.
        run("data phm_process_task {\"task_processhistory\":100015,\"entry_node\":100020,\"datasourceid\":31}");
        fill("save");
        // The fill record and the resource row for node 100020 are written only by this second
        // save.
        assertTrue(run("list phm_filldata_history").contains("\"template\":{\"id\":31,"));
        assertTrue(run("list phm_process_resources resource_status=A").contains("\"entry_node\":{\"id\":100020}"));
    }

    @Test
    void lastManualTaskEndsTheWaitingOnesAndTheRunAnErrorLogStopsTheAuditAndANoticeNeedsOneRow() {
        // Task 90 is a second manual task of user 1 on n1, a task notice; user 1 holds the same
        // workbench permission in orgs 1 and 2.
        run("data phm_process_task {\"id\":90,\"task_processhistory\":100015,\"entry_node\":100016,\"datasource\":\"phm_tasknotice\","
            + "\"task_dealtype\":\"MANUAL\",\"depersonliable\":[1]}", "data bos_org {\"id\":2,\"number\":\"O2\"}",
            "data perm_userperm {\"user\":1,\"org\":1,\"entity\":\"phm_workbench\",\"permitem\":\"47150e89000000ac\"}",
            "data perm_userperm {\"user\":1,\"org\":2,\"entity\":\"phm_workbench\",\"permitem\":\"47150e89000000ac\"}",
            "open phm_workbench", "select 90 100018");
        // With two tasks selected, a confirm names the tasks' org, Org 1.
        assertEquals("confirm: 您当前所选的任务是属于Org 1的任务，请知晓。 (OKCancel)", run("op taskdeal"));
        // After confirming, exactly one task must be selected.
        assertTrue(run("confirm yes").endsWith("message: 至少选择一条数据且至多选择一条数据"));
        // Marks task 90 done so that 100018 is the remaining manual task of n1.
        run("data phm_process_task {\"id\":90,\"task_status\":\"2\"}", "select 100018", "op taskdeal");
        fill("submit");
        // An enabled calculation log on this run and resource 100017 blocks the audit.
        run("data phm_process_calclog {\"id\":95,\"history\":100015,\"noderesource\":100017,\"enable\":\"1\"}");
        assertTrue(fill("audit").endsWith("error: 流程出现异常,暂不能审核。"));
        // Disabling the log lets the audit pass, which starts n2.
        run("data phm_process_calclog {\"id\":95,\"enable\":\"0\"}");
        fill("audit");
        // Finds the id of n2's manual task D2.
        Matcher task = Pattern.compile("\"id\":(\\d+)").matcher(run("list phm_process_task deliverablesnumber=D2"));
        assertTrue(task.find());
        run("close", "select " + task.group(1), "op taskdeal");
        fill("submit");
        assertTrue(fill("audit").contains("success: 审核成功。"));
        // Auditing D2, n2's last manual task, also ends its WAIT task D3, and because n2 is the
        // last node it ends the run.
        assertTrue(run("list phm_process_task entry_node=100020").contains("\"deliverablesnumber\":\"D3\",\"task_dealtype\":\"WAIT\","
            + "\"task_status\":\"2\",\"taskprogress\":\"1/1\""));
        assertTrue(run("list phm_process_history").contains("\"status\":\"completed\""));
    }
}
