/*
 * Runs a whole business model end to end through the Host stub. model builds tables T1 and T2 with
 * rows, then sets up eigen component e1 summing T1.qty by query, eigen component e2 whose formula
 * graph sums e1 and a stored eigenvalue entry, and detail component detail1 with a formula column
 * and a drill into T2. The tests start runs from the run form through runModel and read progress
 * labels, snapshot data and calculation logs; they also check paging, drilling, Excel export,
 * cancelling and the web APIs. State lives in the Host store, so a Store.update between runs
 * changes what the next run reads.
 */
package kd.mmc.phm.formplugin.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.HostTest;
import kd.bos.stub.Store;

class EngdesignRunTest extends HostTest {

    /**
     * Prefix for events sent to the designer canvas control.
     */
    private static final String CANVAS = "event customcontrolap ";

    /** A data table made with the data-table form, with its rows: columns "name type description". */
    private long table(String number, String rows, String... columns) {
        run("open phm_datatable", "set number " + number);
        for (String column : columns) {
            String[] parts = column.split(" ");
            run("addrow entryentity", "set fieldname " + parts[0], "set fieldtype " + parts[1], "set fielddescription " + parts[2]);
        }
        run("op submit", "close");
        // Rows go by SQL into the physical table named by the number, which submit has just
        // created; T1 gets ('a',1.5), ('b',2), ('c',3), so its qty sums to 6.5.
        Store.update("INSERT INTO " + number + " VALUES " + rows);
        // Answers the data table's id so that query can name it in the designer.
        return QueryServiceHelper.queryOne("phm_datatable", "id", new QFilter("number", "=", number).toArray()).getLong("id");
    }

    /** In the query designer on top: the table as main table "a", the given rows output (and the first a parameter). */
    private static String[] query(long table, String number, String... outputs) {
        // Only builds the commands, without running them: set the table as main table a and tick
        // output column 1, then add the caller's extra commands, then test and confirm. Callers
        // pass the array to run.
        List<String> commands = new ArrayList<>(Arrays.asList("node linktree 0", "click btnnew",
            "close {\"table\":\"" + table + "\",\"tablename\":\"" + number + "\",\"othername\":\"a\"}", "set outputcol true 1"));
        commands.addAll(Arrays.asList(outputs));
        commands.addAll(Arrays.asList("click btn_test", "click btn_ok"));
        return commands.toArray(new String[0]);
    }

    @BeforeEach
    void model() {
        // Clears earlier Host state before the model and its tables are stored.
        Host.reset();
        // M1 is stored with status C, enable 1 and releasestatus B, and EV1 (id 700) has entry 701
        // holding a query over T1, which e2's graph refers to.
        run("data phm_bizmodel {\"number\":\"M1\",\"name\":\"Model 1\",\"status\":\"C\",\"enable\":\"1\",\"releasestatus\":\"B\"}",
            "data phm_eigenvalue {\"id\":700,\"number\":\"EV1\",\"status\":\"C\",\"entryentity\":[{\"id\":701,\"valuename\":\"Lots\","
                + "\"valuetype\":\"query\",\"storevalue_tag\":\"{\\\"n1\\\":{\\\"sql_tag\\\":\\\"select qty from T1\\\"}}\"}]}");
        long t1 = table("T1", "('a', 1.5), ('b', 2), ('c', 3)", "code NVARCHAR 编码", "qty DECIMAL 数量");
        long t2 = table("T2", "('a', 'x1'), ('a', 'x2'), ('b', 'y1')", "code NVARCHAR 编码", "item NVARCHAR 项目");
        run("open phm_bizdesigner bizModelId=100001 billStatus=A",
            CANVAS + "initComponentInfo [{\"componentId\":\"e1\",\"componentType\":\"phm_eigen_component\"},"
                + "{\"componentId\":\"e2\",\"componentType\":\"phm_eigen_component\"},"
                + "{\"componentId\":\"detail1\",\"componentType\":\"phm_detail\",\"x\":10,\"y\":20}]",
            CANVAS + "selectCell {\"cellId\":\"e1\",\"componentType\":\"phm_eigen_component\"}",
            "set source new", "set number E01", "set name Total", "set valuetype query", "click vectorap");
        // E01 sums T1's qty column, so e1 is 1.5 + 2 + 3 = 6.5.
        run(query(t1, "T1", "set isparam true 2", "set function sum 2"));
        // E02 is written directly as a graph: root r of type A with edges to p1, which refers to
        // component e1, and p2, which refers to entry 701 of EV1; the runs show e2 as 13 when e1
        // is 6.5 and 27 when e1 is 13.5.
        run(CANVAS + "selectCell {\"cellId\":\"e2\",\"componentType\":\"phm_eigen_component\"}",
            "set source new", "set number E02", "set name Sum", "set valuetype cal", "set set 已配置",
            "set storevalue_tag \"<mxGraphModel><root><mxCell id='r' vertex='1'/><mxCell id='p1' vertex='1'/><mxCell id='p2' vertex='1'/>"
                + "<mxCell id='l1' edge='1' source='r' target='p1'/><mxCell id='l2' edge='1' source='r' target='p2'/></root></mxGraphModel>\"",
            "set value_tag \"{\\\"r\\\":{\\\"type\\\":\\\"A\\\",\\\"modelname\\\":\\\"Sum\\\"},"
                + "\\\"p1\\\":{\\\"type\\\":\\\"B\\\",\\\"setway\\\":\\\"eigen\\\",\\\"eigenid\\\":\\\"e1\\\"},"
                + "\\\"p2\\\":{\\\"type\\\":\\\"B\\\",\\\"setway\\\":\\\"eigen\\\",\\\"eigen\\\":\\\"EV1 Lots\\\",\\\"eigenid\\\":\\\"700\\\",\\\"eigenentry\\\":\\\"701\\\"}}\"",
            CANVAS + "selectCell {\"cellId\":\"detail1\",\"componentType\":\"phm_detail\"}",
            "set name D1", "set pagerow 2", "set field_count 3", "click field_configuration", "row field_entryentity 1", "click field_set");
        // The detail's first field queries T1 with both columns marked as parameters.
        run(query(t1, "T1", "set isparam true 1", "set isparam true 2"));
        // Field 3 is the formula ROUND(QTY / 3, 2) under alias 三分; for example 2 / 3 gives 0.67
        // and 10 / 3 gives 3.33.
        run("set field_source formula 3", "set field_configuration_tag \"ROUND( @QTY / 3, 2)\" 3", "set field_name THIRD 3",
            "set field_alias 三分 3", "addrow drilling_entryentity", "addrow drilling_entryentity", "row drilling_entryentity 1", "click drilling_set");
        // The drill target is a query over T2, related to the detail by CODE in the next command.
        run(query(t2, "T2", "set isparam true 1", "set isparam true 2"));
        // After OK and save, the canvas is updated with isSave true; op test followed by an update
        // with isSave false is the sequence the tests repeat to reach the run form.
        run("set drilling_relation CODE 1", "op ok", "op save",
            CANVAS + "updateXmlAndDetailXY {\"xml\":\"<mxGraphModel/>\",\"details\":[],\"isSave\":true}",
            "op test", CANVAS + "updateXmlAndDetailXY {\"xml\":\"<mxGraphModel/>\",\"details\":[],\"isSave\":false}");
    }

    /** Runs the model from the run form: ticks until the run ends, then the snapshot's tick. */
    private String runModel() {
        // Clicks run and confirms, ticks the progress bar until the label reports completion or an
        // error, then ticks the snapshot bar once; all outputs are joined so callers can search
        // them together.
        return run("click run", "confirm yes") + "\n" + runUntil("calculalabelap: 模型运行(完成|出错)", "tick calculalprogress")
            + run("tick shotprogress");
    }

    @Test
    void trialRunShowsTheModelResultsAndFollowsTheData() {
        // initData on the canvas answers an init action.
        assertTrue(run(CANVAS + "initData").contains("\"Action\":\"init\""));
        String shown = runModel();
        assertTrue(shown.contains("label calculalabelap: 模型运行完成\n") && shown.contains("label shotlabel: 快照创建完成"), shown);
        // Each detail row carries QTY, CODE and THIRD, where THIRD is QTY / 3 rounded to two
        // places, and the eigenvalues are e1 = 6.5 and e2 = 13.
        assertTrue(shown.contains("\"data\":[{\"QTY\":\"1.5\",\"CODE\":\"a\",\"THIRD\":\"0.5\"},{\"QTY\":\"2\",\"CODE\":\"b\",\"THIRD\":\"0.67\"},"
            + "{\"QTY\":\"3\",\"CODE\":\"c\",\"THIRD\":\"1\"}]") && shown.contains("\"eigenvalues\":\"{\\\"e1\\\":\\\"6.5\\\",\\\"e2\\\":\\\"13\\\"}\""), shown);
        assertTrue(run("click save").endsWith("success: 保存快照成功。"));
        // the saved snapshot is shown again when the run form opens, until it is unsaved
        String reopened = run("close", "op test", CANVAS + "updateXmlAndDetailXY {\"xml\":\"<mxGraphModel/>\",\"details\":[],\"isSave\":false}",
            "tick showprogress");
        // The reopened form replays the saved snapshot through a showAll action.
        assertTrue(reopened.contains("\"Action\":\"showAll\"") && reopened.contains("{\\\"e1\\\":\\\"6.5\\\""), reopened);
        // After unsave, save is enabled again and unsave is disabled.
        assertTrue(run("click unsave", "confirm yes").endsWith("enabled: btn_save\ndisabled: btn_unsave"));
        // With no saved snapshot the show progress bar is not started, so ticking it errors.
        assertTrue(run("close", "op test", CANVAS + "updateXmlAndDetailXY {\"xml\":\"<mxGraphModel/>\",\"details\":[],\"isSave\":false}",
            "tick showprogress").endsWith("error: progress bar showprogress is not running"));
        // the model is saved, its rows change and it runs again: the one log of the model is that of the latest run,
        // and the run form shows that run's saved snapshot when it opens again
        run("close", CANVAS + "updateXmlAndDetailXY {\"xml\":\"<mxGraphModel/>\",\"details\":[],\"isSave\":true}",
            "op test", CANVAS + "updateXmlAndDetailXY {\"xml\":\"<mxGraphModel/>\",\"details\":[],\"isSave\":false}");
        // Raising c to 10 makes the next run give e1 = 1.5 + 2 + 10 = 13.5 and e2 = 27.
        Store.update("UPDATE T1 SET qty = 10 WHERE code = 'c'");
        shown = runModel();
        assertTrue(shown.contains("{\"QTY\":\"10\",\"CODE\":\"c\",\"THIRD\":\"3.33\"}") && shown.contains("{\\\"e1\\\":\\\"13.5\\\",\\\"e2\\\":\\\"27\\\"}"), shown);
        // The log form opened from the label shows status C for this finished run and the new
        // total 13.5.
        String log = run("click calculalabelap", "show");
        assertTrue(log.startsWith("form opened: phm_bizmodel_calclog (Modal)") && log.contains("\"status\":\"C\"") && log.contains("13.5"), log);
        // Saving this run's snapshot makes the reopened run form show 13.5 rather than the earlier
        // 6.5.
        reopened = run("close", "click save", "close", "op test",
            CANVAS + "updateXmlAndDetailXY {\"xml\":\"<mxGraphModel/>\",\"details\":[],\"isSave\":false}", "tick showprogress");
        assertTrue(reopened.contains("{\\\"e1\\\":\\\"13.5\\\""), reopened);
    }

    @Test
    void detailPagesDrillsAndExports() throws Exception {
        runModel();
        // Page 2 with size 2 over three rows holds only row c, and the total stays 3.
        String page = run(CANVAS + "pageTurning {\"id\":\"detail1\",\"targetPage\":2,\"pageSize\":2}");
        assertTrue(page.contains("\"currentPage\":2,") && page.endsWith("\"pageData\":[{\"QTY\":\"3\",\"CODE\":\"c\",\"THIRD\":\"1\"}],\"total\":3}}"), page);
        // Drilling on code b answers the T2 rows whose CODE is b, which is the single row y1.
        String drilled = run(CANVAS + "drilling {\"id\":\"detail1\",\"field\":\"code\",\"value\":\"b\"}");
        assertTrue(drilled.endsWith("\"data\":[{\"CODE\":\"b\",\"ITEM\":\"y1\"}],\"pageData\":[{\"CODE\":\"b\",\"ITEM\":\"y1\"}],\"total\":1}}"), drilled);
        // The export answers a download URL whose configKey and id locate the file in the temp
        // file cache.
        String url = run(CANVAS + "exportExcel {\"cellId\":\"detail1\",\"drilling\":false}").replace("download: ", "");
        Matcher file = Pattern.compile("configKey=(\\w+)&id=(.+)").matcher(url);
        assertTrue(file.find(), url);
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache()
                .get(file.group(1), file.group(2)).getInputStream())) {
            assertEquals("明细", book.getSheetName(0));
            // The header row holds the column descriptions and the formula alias, and each
            // following row holds one detail row.
            assertEquals("[数量, 编码, 三分][1.5, a, 0.5][2, b, 0.67][3, c, 1]", sheet(book));
        }

        // the detail grid shows the aliases, drills into the rows of a value and goes back
        Map<?, ?> datas = (Map<?, ?>) DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService", "queryResRuntimeDatas",
            "100001", DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService", "start2CreateSnapshot", 100001L, null));
        // The grid form gets detail1's data from queryResRuntimeDatas for a freshly created
        // snapshot of model 100001, passed as JSON in its info parameter.
        String grid = run("open phm_detail_entrygrid in detail1 info=json:{\"bizModelId\":100001,\"componentId\":\"detail1\",\"run\":true,"
            + "\"detailGridInfo\":{\"pageRow\":2},\"data\":" + JSON.toJSONString(datas.get("detail1")) + "}");
        assertTrue(grid.contains("controls of entryentity: 数量, 编码, 三分\nhidden: return"), grid);
        // Linking from row 1's CODE (a) drills into T2, giving x1 and x2, and the grid's columns
        // switch to T2's.
        String rows = run("link CODE 1", "show");
        assertTrue(rows.contains("controls of entryentity: 编码, 项目") && rows.endsWith(
            "{\"entryentity\":[{\"id\":0,\"seq\":0,\"CODE\":\"a\",\"ITEM\":\"x1\"},{\"id\":0,\"seq\":0,\"CODE\":\"a\",\"ITEM\":\"x2\"}]}"), rows);
        // return goes back to the detail rows, which end with row c.
        assertTrue(run("click return", "show").endsWith("\"QTY\":\"3\",\"CODE\":\"c\",\"THIRD\":\"1\"}]}"));
    }

    /**
     * Renders the first sheet as one bracketed list per row, each cell formatted as DataFormatter
     * shows it, for example [数量, 编码, 三分][1.5, a, 0.5].
     */
    private static String sheet(XSSFWorkbook book) {
        StringBuilder text = new StringBuilder();
        for (Row row : book.getSheetAt(0)) {
            List<String> cells = new ArrayList<>();
            row.forEach(cell -> cells.add(new DataFormatter().formatCellValue(cell)));
            text.append(cells);
        }
        return text.toString();
    }

    @Test
    void mistakesAreToldAndABadQueryCrashesTheRun() {
        // Before any run there is no log for the label button to open.
        assertEquals("tip: 暂无日志", run("click calculalabelap"));
        // q1 is not one of the model's components, so closing its filter form answers a tip rather
        // than applying a filter.
        String filter = run(CANVAS + "showFilterForm {\"componentId\":\"q1\"}", "close {\"componentId\":\"q1\",\"value\":\"a\"}");
        assertTrue(filter.endsWith("tip: 没有配置对比字段信息"), filter);
        runModel();
        // Dropping T2 after a good run makes a query over T2 fail in the next run, which stops
        // with an error and logs status D with the store's message.
        Store.update("DROP TABLE T2");
        String crashed = runModel();
        assertTrue(crashed.contains("label calculalabelap: 模型运行出错\nerror: 模型出错，运算停止"), crashed);
        String log = run("click calculalabelap", "show");
        assertTrue(log.startsWith("form opened: phm_bizmodel_calclog (Modal)") && log.contains("\"status\":\"D\"")
            && log.contains("Table \\\"T2\\\" not found"), log);
    }

    @Test
    void aLongRunShowsItsProgressAndStopsBeforeItsNextComponent() {
        // Adds component e9 directly to the store with a query summing five million numbers from
        // system_range, long enough for progress labels to appear before completion; the JSON is
        // escaped three levels deep.
        run("data phm_component {\"bizmodel\":100001,\"component\":\"e9\",\"type\":\"phm_eigen_component\",\"data_tag\":\"{\\\"valuetype\\\":"
            + "\\\"query\\\",\\\"storevalue_tag\\\":\\\"{\\\\\\\"n1\\\\\\\":{\\\\\\\"sql_tag\\\\\\\":"
            + "\\\\\\\"select sum(x) from system_range(1, 5000000)\\\\\\\"}}\\\"}\"}");
        String shown = runModel();
        Matcher going = Pattern.compile("label calculalabelap: 模型(开始运行|计算中\\(\\d+%\\))\n").matcher(shown);
        // A start or percentage label must appear before the completion label.
        assertTrue(going.find() && going.start() < shown.indexOf("label calculalabelap: 模型运行完成"), shown);
        run("click run", "confirm yes");
        assertTrue(run("tick calculalprogress").matches("(?s).*label calculalabelap: 模型(开始运行|计算中).*"));
        // Cancel is clicked while the run is still going, and the label returns to its progress
        // caption.
        assertTrue(run("click cancelrun").endsWith("label calculalabelap: 计算进度"));
        // Polls the status web API until its output holds an skey or a D status; the assert then
        // requires D with neither an skey nor C.
        String status = runUntil("skey|status\\\\\":\\\\\"D", "api GetModelStatusWebApi {\"bizmodel\":\"M1\"}");
        assertTrue(!status.contains("skey") && !status.contains("\\\"status\\\":\\\"C"), status);
        // The model keeps a single log row, marked D with its stopped text.
        assertEquals("[D, 计算已停止]", queryRows("SELECT fstatus, flog FROM t_phm_bizmodel_calclog"));
        // With the last run stopped, the snapshot API answers success false.
        assertTrue(run("api Start2CreateSnapshotWebApi {\"bizmodeid\":100001}").contains("\"success\":false"));
    }

    @Test
    void webApiAnswersTheSnapshotOfAPublishedModelAfterLaterRuns() {
        runModel();
        // The regex keeps only the skey value from the escaped JSON answer.
        String key = run("api Start2CreateSnapshotWebApi {\"bizmodeid\":100001}").replaceAll(".*skey\\\\\":\\\\\"([^\\\\]+).*", "$1");
        Store.update("UPDATE T1 SET qty = 10 WHERE code = 'c'");
        runModel();
        // Fetching by that key after the later run still answers the first run's data: qty 3 for c
        // and e1 = 6.5.
        String data = run("api GetDataWebApi {\"bizmodel\":\"M1\",\"skey\":\"" + key + "\"}");
        assertTrue(data.contains("\"success\":true") && data.contains("showAll") && data.contains("{\\\"QTY\\\":\\\"3\\\",\\\"CODE\\\":\\\"c\\\"")
            && data.contains("\\\"eigenvalues\\\":\\\"{\\\\\\\"e1\\\\\\\":\\\\\\\"6.5\\\\\\\",\\\\\\\"e2\\\\\\\":\\\\\\\"13\\\\\\\"}"), data);
        // Without an skey the API answers a parameter error.
        assertTrue(run("api GetDataWebApi {\"bizmodel\":\"M1\"}").contains("参数错误，bizmodelid 和 skey 不能为空"));
        // Setting releasestatus to A makes the same keyed request answer that the model is not
        // published.
        run("data phm_bizmodel {\"id\":100001,\"releasestatus\":\"A\"}");
        assertTrue(run("api GetDataWebApi {\"bizmodel\":\"M1\",\"skey\":\"" + key + "\"}").contains("业务模型未发布"));
    }
}
