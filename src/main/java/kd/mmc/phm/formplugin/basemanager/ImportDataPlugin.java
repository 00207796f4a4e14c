/*
 * Loads the rows of the first sheet of an uploaded .xlsx workbook into a database table on the
 * "phm" route by turning each data row into an INSERT statement. Upload and remove events keep a
 * JSON list of attachment entries in the page cache under "url". Clicking "btnok" downloads the
 * single cached file, and dealWorkbookDatas parses it and stores the statements and counters in
 * the page cache before the progress bar starts. The first onProgress tick starts a background
 * thread running startImportDatas, and later ticks read the "count", "excutecount" and "failcount"
 * values that excuteInsertSql updates. The target table comes from the form's "table" custom
 * parameter.
 */
package kd.mmc.phm.formplugin.basemanager;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.impl.RequestContextRunnable;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 *@description 导入数据插件
 */
public class ImportDataPlugin extends AbstractFormPlugin implements UploadListener, ProgresssListener {

    /**
     * Written to only by excuteInsertSql, once for each statement that fails to execute.
     */
    protected static final Log logger = LogFactory.getLog(ImportDataPlugin.class);

    /**
     * Header names are concatenated into the column list, so each must be an identifier: a letter
     * or underscore, then letters, digits or underscores; "item_no1" passes, while "1col" or "a b"
     * fail.
     */
    private static final Pattern COLUMN_NAME_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * Restores visibility when the view is rebuilt: after onProgress has stored "percent" as
     * "100", the result panel and detail button stay visible, otherwise both are hidden.
     */
    @Override
    public void initialize(){

        super.initialize();
        String percent = this.getView().getPageCache().get("percent");
        if("100".equals(percent)){
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap2", "btndetail"});
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap2", "btndetail"});
        }
    }

    /**
     * The plugin itself receives upload and remove events from the attachment panel and the
     * progress bar's periodic callbacks, which drive onProgress.
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        this.addClickListeners(new String[] {"btnok", "btndetail"});

        AttachmentPanel attachmentPanel = (AttachmentPanel)this.getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
        ProgressBar importBar = (ProgressBar)this.getControl("progressbarap");
        importBar.addProgressListener(this);

    }

    @Override
    public void click(EventObject evt){

        super.click(evt);
        Control con = (Control)evt.getSource();
        String key = con.getKey();
        if(StringUtils.equals("btnok", key)){
            // The import way is cached before any check so that startImportDatas, running later on
            // another thread, can read it from the page cache.
            String importWay = (String)this.getModel().getValue("importway");
            this.getView().getPageCache().put("importway", importWay);
            String url = this.getView().getPageCache().get("url");
            if(StringUtils.isEmpty(url)){
                throw new KDBizException(ResManager.loadKDString("请先上传Excle文件", "ImportDataPlugin_0", "mmc-phm-formplugin"));
            }
            // The cache holds a JSON array of upload entry maps, and only one entry may remain
            // when importing.
            List urlList =SerializationUtils.fromJsonString(url, List.class);
            if(urlList.size()>1){
                throw new KDBizException(ResManager.loadKDString("不支持同时处理多个Excle文件", "ImportDataPlugin_1", "mmc-phm-formplugin"));
            }
            Map urlMap = (Map)urlList.get(0);
            String fileUrl = (String)urlMap.get("url");
            TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory()
                    .getTempFileCache();
            try{
                // The temp file is located by the "configKey" and "id" query parameters, e.g.
                // "configKey=k&id=42" becomes {configKey=k, id=42}; a parameter without "=" makes
                // pair[1] throw, which the catch below rewraps.
                String[] queryParams = new URL(fileUrl).getQuery().split("&");
                Map<String, String> downloadFileParams = new HashMap(1);
                int keyIndex = 0;
                int valueIndex = 1;
                for(String queryParam : queryParams){
                    String[] pair = queryParam.split("=");
                    downloadFileParams.put(pair[keyIndex], pair[valueIndex]);
                }
                TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"),
                        downloadFileParams.get("id"));
                InputStream inputStream = content.getInputStream();
                // Parsing runs synchronously, so a bad template or an empty sheet throws here,
                // leaving the panels unchanged and the progress bar stopped.
                dealWorkbookDatas(inputStream);
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1", "btnclose", "btnok","flexpanelap3"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap2"});
                ProgressBar importBar = (ProgressBar)this.getControl("progressbarap");
                importBar.setPercent(0, ResManager.loadKDString("导入中，请勿关闭界面", "ImportDataPlugin_2", "mmc-phm-formplugin"));
                // Starting the bar makes the platform call onProgress repeatedly until the import
                // finishes.
                importBar.start();
            }catch(Exception e){
                // Every failure, including a KDBizException from parsing, is rewrapped with its
                // message substituted into the "引入失败" format.
                throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("引入失败：%s", "ImportDataPlugin_3", "mmc-phm-formplugin")), new Object[] {e.getMessage()});
            }
        }

        if (StringUtils.equals("btndetail", key)) {

            // Joins the cached per-row error lines with newlines and shows them in a modal
            // large-text form; nothing opens if no row has failed.
            String errormessage = this.getView().getPageCache().get("errormessage");
            if(StringUtils.isEmpty(errormessage)){
                return;
            }
            List<String> errorList = (List<String>)SerializationUtils.fromJsonString(errormessage, List.class);
            StringBuffer errors = new StringBuffer();
            for(String error : errorList){
                errors.append(error).append('\n');
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ide_largertextedit");
            showParameter.setCustomParam("largeTextValue", errors);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }
    @Override
    public void afterUpload(UploadEvent evt){
        // New entries are appended to any cached list, so several uploads accumulate; the ok
        // button later rejects a list with more than one entry.
        Object[] urls = evt.getUrls();
        List urlList = Arrays.asList(urls);
        String cachUrl = this.getView().getPageCache().get("url");
        if(StringUtils.isNotEmpty(cachUrl)){
            List cachUrlList = (List) SerializationUtils.fromJsonString(cachUrl, List.class);
            cachUrlList.addAll(urlList);
            this.getView().getPageCache().put("url", SerializationUtils.toJsonString(cachUrlList));
        }else{
            this.getView().getPageCache().put("url", SerializationUtils.toJsonString(urlList));
        }
    }
    @Override
    public void afterRemove(UploadEvent evt){
        // Only the first removed entry's "uid" is used; every cached entry with that uid is
        // dropped, e.g. cached uids [a, b] minus b leave [a].
        Object[] delUrls = evt.getUrls();
        String cachUrl = this.getView().getPageCache().get("url");
        if(StringUtils.isNotEmpty(cachUrl)){
            List cachUrlList = (List) SerializationUtils.fromJsonString(cachUrl, List.class);
            String delUrlUid = (String)((Map)delUrls[0]).get("uid");
            List delList = new ArrayList();
            for(int i = 0; i < cachUrlList.size(); i++){
                Map cachUrlMap = (Map)cachUrlList.get(i);
                String cachUrlUid = (String)cachUrlMap.get("uid");
                if(StringUtils.equals(delUrlUid, cachUrlUid)){
                    delList.add(cachUrlMap);
                }
            }
            cachUrlList.removeAll(delList);
            this.getView().getPageCache().put("url", SerializationUtils.toJsonString(cachUrlList));
        }
    }
    @Override
    public void onProgress(ProgressEvent progressEvent){

        // A cached "progress" of "0" marks the first tick; missing counters are read as 0.
        int percent = Integer.parseInt(this.getPageCache().get("progress"));
        String countStr = this.getView().getPageCache().get("count") == null ? "0"
                : this.getView().getPageCache().get("count");
        String failCountStr = this.getView().getPageCache().get("failcount") == null ? "0"
                : this.getView().getPageCache().get("failcount");
        String excuteCountStr = this.getView().getPageCache().get("excutecount") == null ? "0"
                : this.getView().getPageCache().get("excutecount");
        int count = Integer.parseInt(countStr);
        int failcount = Integer.parseInt(failCountStr);
        int excutecount = Integer.parseInt(excuteCountStr);
        int successcount = excutecount - failcount;
        if(percent == 0) {
            // The worker thread gets its own request context, and the plugin's page cache is
            // shared between it, which writes the counters, and these ticks, which read them.
            RequestContext rc = RequestContextCreator.createForThreadPool();

            Runnable runnable = new RequestContextRunnable(new Runnable() {
                @Override
                public void run() {
                    ImportDataPlugin.this.startImportDatas();
                }
            }, rc);
            runnable = ThreadLifeCycleManager.wrapRunnable(runnable);
            Thread thread = new Thread(runnable);
            thread.start();
        }
        // Percentage is executed over total, truncated, e.g. 3 of 8 gives 37; it is raised to at
        // least 1 so "progress" stops reading 0 and a later tick does not start a second import
        // thread.
        if(excutecount != count){
            percent = (int) (((double)excutecount / (double)count) * 100);
            if(percent == 0){
                percent = 1;
            }
            progressEvent.setProgress(percent);
            this.getPageCache().put("progress", Integer.toString(percent));

        }else if(count != 0 && excutecount == count){

            this.getView().getPageCache().get("errormessage");
            // 设置进度条百分比与提示语
            progressEvent.setProgress(100);
            progressEvent.setText(ResManager.loadKDString("成功", "ImportDataPlugin_4", "mmc-phm-formplugin")+successcount+ResManager.loadKDString("条，失败", "ImportDataPlugin_5", "mmc-phm-formplugin")+failcount+ResManager.loadKDString("条", "ImportDataPlugin_6", "mmc-phm-formplugin"));
            this.getView().getPageCache().put("percent", "100");
            this.getView().setVisible(Boolean.TRUE, new String[] {"btndetail"});

        }

        this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap2"});
    }

    /**
     * Expects row 0 to hold column names, row 1 type names (BIGINT, DECIMAL, NVARCHAR, NCLOB,
     * DATETIME) and later rows the data.
     */
    private void dealWorkbookDatas(InputStream inputStream) throws Exception{

        XSSFWorkbook wb = (XSSFWorkbook) WorkbookFactory.create(inputStream);
        XSSFSheet sheet = wb.getSheetAt(0);

        if(sheet == null) {
            throw new KDBizException(ResManager.loadKDString("文件内容错误，请使用引出的模板", "ImportDataPlugin_7", "mmc-phm-formplugin"));
        }

        XSSFRow firstRow = sheet.getRow(0);
        if(firstRow == null) {
            throw new KDBizException(ResManager.loadKDString("文件内容错误，请使用引出的模板", "ImportDataPlugin_7", "mmc-phm-formplugin"));
        }

        XSSFRow secondRow = sheet.getRow(1);
        if(secondRow == null) {
            throw new KDBizException(ResManager.loadKDString("文件内容错误，请使用引出的模板", "ImportDataPlugin_7", "mmc-phm-formplugin"));
        }
        Map<Integer, String> dataTypeMap = new HashMap<>(1);
        StringBuffer columnStr = new StringBuffer();
        columnStr.append('(');
        // getLastCellNum is one past the last cell index, so the loop covers every header cell;
        // headers id and name produce "(id,name)".
        for(int i = 0; i < firstRow.getLastCellNum(); i++){
            String columnName = firstRow.getCell(i).getStringCellValue();
            if(columnName == null || !COLUMN_NAME_PATTERN.matcher(columnName).matches()){
                throw new KDBizException(ResManager.loadKDString("文件内容错误，请使用引出的模板", "ImportDataPlugin_7", "mmc-phm-formplugin"));
            }
            if(i == firstRow.getLastCellNum()-1){

                columnStr.append(columnName).append(')');
            }else {

                columnStr.append(columnName).append(',');
            }
            String columnType = secondRow.getCell(i).getStringCellValue();
            dataTypeMap.put(i, columnType);
        }

        // Without a "table" parameter the method returns before any statement or counter is
        // cached.
        String tableName = (String)this.getView().getFormShowParameter().getCustomParam("table");
        if(StringUtils.isEmpty(tableName)){
            return;
        }
        List<String> sqlList = new ArrayList<>(1);
        // Every non-null row from index 2 through getLastRowNum becomes one statement; missing
        // rows are skipped, e.g. a row holding 5 and abc gives "insert into T(id,name) values (
        // 5,'abc');".
        for(int i = 2; i <= sheet.getLastRowNum(); i++){
            XSSFRow dataRow = sheet.getRow(i);
            if(dataRow == null){
                continue;
            }
            String insertSql = "insert into " + tableName + columnStr + " values ( ";
            for(int j = 0; j < firstRow.getLastCellNum(); j++){
                String dataType = dataTypeMap.get(j);
                XSSFCell dataCell = dataRow.getCell(j);
                Object data = null;
                // Each converted value is appended with a trailing comma, or with ");" for the
                // last header column; a type other than the five listed appends nothing for that
                // column.
                if(StringUtils.equals("BIGINT", dataType) || StringUtils.equals("DECIMAL", dataType)){
                    data = constractNumberValue(dataCell);
                    if(j != firstRow.getLastCellNum()-1){
                        insertSql += data + ",";
                    }else{
                        insertSql += data + ");";
                    }
                }else if( StringUtils.equals("NVARCHAR", dataType) || StringUtils.equals("NCLOB", dataType)){
                    data = constractStringValue(dataCell);
                    if(j != firstRow.getLastCellNum()-1){
                        insertSql += data + ",";
                    }else{
                        insertSql += data + ");";
                    }
                }else if(StringUtils.equals("DATETIME", dataType)){

                    data = constractDateValue(dataCell);
                    if(j != firstRow.getLastCellNum()-1){
                        insertSql += data + ",";
                    }else{
                        insertSql += data + ");";
                    }

                }
            }
            sqlList.add(insertSql);
        }

        if(sqlList.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("所选中的文件无数据", "ImportDataPlugin_8", "mmc-phm-formplugin"));
        }
        // Total is the statement count; executed, failed and progress start at 0 so the first
        // progress tick launches the import. Statements go to the big-object slot as JSON.
        this.getView().getPageCache().put("count", Integer.toString(sqlList.size()));
        this.getView().getPageCache().put("excutecount", "0");
        this.getView().getPageCache().put("failcount", "0");
        this.getPageCache().put("progress", "0");
        this.getView().getPageCache().putBigObject("sql", SerializationUtils.toJsonString(sqlList));

    }

    /**
     * Runs on the background thread started by onProgress, reading the statements, import way and
     * table name from the page cache and form parameters.
     */
    private void startImportDatas(){

        String sql = this.getView().getPageCache().getBigObject("sql");
        String importway = this.getView().getPageCache().get("importway");
        String table = (String)this.getView().getFormShowParameter().getCustomParam("table");
        if(StringUtils.isEmpty(sql)){
            return;
        }
        List<String> sqlList = (List<String>)SerializationUtils.fromJsonString(sql, List.class);
        if(sqlList.isEmpty()){
            return;
        }
        if(StringUtils.equals("replace", importway)){
            String deleteSql = "delete from "+ table +" ;";
            // 删除与引入在同一事务中：有一行引入失败则整体回滚，原有数据保留，各行均计为失败
            try(TXHandle txHandle = TX.requiresNew()){
                DB.execute(DBRoute.of("phm"), deleteSql);
                excuteInsertSql(sqlList);
                // dealWorkbookDatas reset failcount to "0", so any other value here comes from
                // this run's inserts.
                if(!StringUtils.equals("0", this.getView().getPageCache().get("failcount"))){
                    txHandle.markRollback();
                    this.getView().getPageCache().put("failcount", Integer.toString(sqlList.size()));
                }
            }
            return;
        }
        // For any import way other than "replace", each statement runs on its own, so failed rows
        // are skipped and the others remain.
        excuteInsertSql(sqlList);

    }

    /**
     * Missing cells, blank-less types such as formula, error or boolean, and unparseable text give
     * 0. A blank cell matches no branch and returns null, which is appended as the text null.
     * Numeric cells use the raw stored value text, normalised through toPlainString, so "1.5E3"
     * becomes 1500.
     */
    private Object constractNumberValue(XSSFCell cell){

        Object data = null;
        if(cell == null) {
            return 0;
        }
        CellType cellType = cell.getCellType();
        if (cellType.equals(CellType._NONE) || cellType.equals(CellType.FORMULA)
                || cellType.equals(CellType.ERROR) || cellType.equals(CellType.BOOLEAN)) {
            data = 0;
        } else if (cellType.equals(CellType.NUMERIC)) {
            String value = cell.getCTCell().getV();
            String plainStr = new BigDecimal(value).toPlainString();
            data = new BigDecimal(plainStr);
        } else if (cellType.equals(CellType.STRING)) {
            try{
                data = new BigDecimal(cell.getStringCellValue());
            }catch(Exception e){
                data = 0;
            }
        }
        return data;

    }

    /**
     * Returns a quoted SQL literal, or null for missing, formula, error, boolean or blank cells.
     * Numeric cells use the raw stored value text, and text cells double single quotes, so O'Neil
     * becomes 'O''Neil'.
     */
    private Object constractStringValue(XSSFCell cell){

        Object data = null;
        if(cell == null) {
            return data;
        }
        CellType cellType = cell.getCellType();
        if (cellType.equals(CellType._NONE) || cellType.equals(CellType.FORMULA)
                || cellType.equals(CellType.ERROR)) {
            data = null;
        } else if (cellType.equals(CellType.NUMERIC)) {
            String decStr = cell.getCTCell().getV();
            data = "'" + decStr + "'";
        } else if (cellType.equals(CellType.STRING)) {
            // 单引号转义，避免破坏SQL语句
            data = "'" + cell.getStringCellValue().replace("'", "''") + "'";
        }
        return data;

    }

    /**
     * Only numeric cells convert: the date is formatted as yyyy-MM-dd HH:mm:ss in the JVM's
     * default time zone and wrapped in a convert(DATETIME, ...) expression; text dates and every
     * other case give null.
     */
    private Object constractDateValue(XSSFCell cell){

        Object data = null;
        if(cell == null) {
            return data;
        }
        CellType cellType = cell.getCellType();
        if (cellType.equals(CellType._NONE) || cellType.equals(CellType.FORMULA)
                || cellType.equals(CellType.ERROR) || cellType.equals(CellType.BOOLEAN)) {
            data = null;
        } else if (cellType.equals(CellType.NUMERIC)) {
            Date date = cell.getDateCellValue();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateStr = sdf.format(date);
            return "convert(DATETIME,'" +dateStr + "')";
        } else if (cellType.equals(CellType.STRING)) {
            data = null;
        }
        return data;

    }

    /**
     * Executes the statements in order, logging and recording each failure while continuing with
     * the rest.
     */
    private void excuteInsertSql(List<String> sqlList){

        for(int i = 0; i < sqlList.size(); i++){
            String sql = sqlList.get(i);
            try {
                // The executed counter is incremented before the statement runs, so failed rows
                // also count toward progress and the summary subtracts them afterwards.
                String excuteCountStr = this.getView().getPageCache().get("excutecount");
                int excuteCount = Integer.parseInt(excuteCountStr);
                excuteCount++;
                this.getView().getPageCache().put("excutecount", Integer.toString(excuteCount));
                DB.execute(DBRoute.of("phm"), sql);

            }catch (Exception e){
                logger.error("--引入未全部成功--", e);

                List<String> errorList = new ArrayList<>();
                String errormessage = this.getView().getPageCache().get("errormessage");
                if(StringUtils.isNotEmpty(errormessage)){
                    errorList = (List<String>)SerializationUtils.fromJsonString(errormessage, List.class);
                }
                // The reported number is the 1-based position in the statement list, so the first
                // data row (spreadsheet row 3) is reported as 1 and skipped empty rows shift later
                // numbers.
                errorList.add(ResManager.loadKDString("第", "ImportDataPlugin_9", "mmc-phm-formplugin")+(i + 1) + ResManager.loadKDString("行：", "ImportDataPlugin_10", "mmc-phm-formplugin") + e.getMessage());
                String fail = this.getView().getPageCache().get("failcount");
                int failCount = Integer.parseInt(fail);
                failCount++;
                this.getView().getPageCache().put("failcount", Integer.toString(failCount));
                this.getView().getPageCache().put("errormessage", SerializationUtils.toJsonString(errorList));
            }
        }
    }
}
