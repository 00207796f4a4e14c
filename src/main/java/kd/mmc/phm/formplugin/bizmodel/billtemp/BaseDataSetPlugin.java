/*
 * Backs a dialog where the user picks one output column of a data table and a list of filter rows;
 * from these a SELECT statement is built, test-run against the phm database route and handed back
 * to the opening form. On open, the table's columns fill fieldentry, saved filter rows refill
 * termentry, and the page cache keeps the table number, the required column type and the chosen
 * column's row index. The test button, the view-SQL button and the affrim operation all go through
 * queryTest, which builds the SQL, runs it and writes it into sql_tag. On affrim, the SQL and a
 * JSON snapshot of the chosen row and filter rows go back to the parent and the dialog closes.
 */
package kd.mmc.phm.formplugin.bizmodel.billtemp;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.tools.Column;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.phm.common.bizmodel.TermEnums;
import kd.mmc.phm.common.info.EigenCalModelInfo;
import kd.mmc.phm.common.info.TermEntryInfo;

/**
 * Acts both as the form plugin and as the row-click listener of fieldentry, so each click on an
 * output column can be checked against the expected column type.
 */
public class BaseDataSetPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final Log logger = LogFactory.getLog(BaseDataSetPlugin.class);

    private static final String BTN_TEST = "btn_test";

    private static final String BTN_VIEWSQL = "btn_viewsql";

    private static final String FIELD = "field";

    private static final String FIELD_ENTRY = "fieldentry";

    /**
     * Operation key compared with the operate key in both operation hooks: the before hook
     * test-runs the query and the after hook returns the result.
     */
    private static final String AFFRIM = "affrim";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long basetableId = (Long) formShowParameter.getCustomParam("basetableId");
        fillFieldsEntry(basetableId);

        // 加载基础SQL
        String sql = (String) formShowParameter.getCustomParam("sql");
        // On the model, sql_tag holds the SQL text, while the same key inside the stored JSON
        // holds the selected fieldentry row index.
        this.getModel().setValue("sql_tag", sql);

        // 加载存储数据
        String storevalueTag = (String) formShowParameter.getCustomParam("storevalue_tag");
        constractFormData(storevalueTag);

        // 获取返回字段的类型
        String fieldType = (String) formShowParameter.getCustomParam("fieldType");
        // Cached for entryRowClick, which only accepts an output column whose fieldtype equals
        // this value.
        this.getPageCache().put("fieldType", fieldType);
    }

    /**
     * 解析存储的数据
     */
    private void constractFormData(String formData) {
        // Empty or missing stored data leaves termentry as created, and no output row is
        // preselected.
        if (StringUtils.isEmpty(formData)) {
            return;
        }
        EigenCalModelInfo eigenCalModelInfo = JSONObject.parseObject(formData, EigenCalModelInfo.class);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        // 输出字段下标
        String sqlTag = eigenCalModelInfo.getSql_tag();
        // The stored sql_tag is the fieldentry row index written by saveFormData, e.g. 2 when the
        // third column was chosen; afterBindData parses it and selects that row.
        this.getPageCache().put("selectRow", sqlTag);

        List<TermEntryInfo> termEntryList = eigenCalModelInfo.getTermentry();
        // A snapshot without termentry still clears the entry below, leaving zero filter rows.
        if (termEntryList == null) {
            termEntryList = new ArrayList<>();
        }
        TableValueSetter termEntryVs = new TableValueSetter(
                new String[]{"seq", FIELD, "term", "valuetype", "value", "linkterm", "leftterm", "rightterm"});

        for (int i = 0; i < termEntryList.size(); i++) {
            TermEntryInfo termEntryInfo = termEntryList.get(i);
            String field = termEntryInfo.getField();
            String term = termEntryInfo.getTerm();
            String valueType = termEntryInfo.getValuetype();
            String value = termEntryInfo.getValue();
            String linkterm = termEntryInfo.getLinkterm();
            String leftterm = termEntryInfo.getLeftterm();
            String rightterm = termEntryInfo.getRightterm();
            // seq is the list position, so rows come back in their stored order.
            termEntryVs.addRow(new Object[]{i, field, term, valueType, value, linkterm, leftterm, rightterm});
        }
        // Existing rows are deleted before the batch insert, so reopening with stored data
        // replaces rows rather than appending to them.
        model.deleteEntryData("termentry");
        model.batchCreateNewEntryRow("termentry", termEntryVs);
        model.endInit();
        this.getView().updateView("termentry");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after data binding so the earlier output column choice is shown as selected; a
        // blank cache means no stored choice, and nothing is selected.
        super.afterBindData(e);
        EntryGrid entryGrid = this.getView().getControl(FIELD_ENTRY);
        String selectRow = this.getPageCache().get("selectRow");
        if (StringUtils.isNotBlank(selectRow)) {
            entryGrid.selectRows(Integer.parseInt(selectRow));
        }
    }

    /**
     * 填充 fields 下录入数据到分录控制中
     */
    private void fillFieldsEntry(Long tableId) {
        // Loads the phm_datatable record by id; its number is cached as the table name used in the
        // FROM clause, and each entryentity row becomes one fieldentry row with its position as
        // seq.
        DynamicObject dataTable = BusinessDataServiceHelper.loadSingle(tableId, "phm_datatable");
        this.getPageCache().put("tablename", dataTable.getString("number"));
        DynamicObjectCollection entryCol = dataTable.getDynamicObjectCollection("entryentity");
        TableValueSetter fieldEntryVs = new TableValueSetter(new String[]{"seq", "fieldname", "fieldtype"});

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entry = entryCol.get(i);
            String fieldName = entry.getString("fieldname");
            String fieldType = entry.getString("fieldtype");
            fieldEntryVs.addRow(new Object[]{i, fieldName, fieldType});
        }
        // Old rows are removed first, so fieldentry mirrors the table's columns exactly.
        model.deleteEntryData("fieldentry");
        model.batchCreateNewEntryRow("fieldentry", fieldEntryVs);
        model.endInit();
        this.getView().updateView("fieldentry");
    }

    @Override
    public void registerListener(EventObject e) {
        // Click listeners cover the field control and both buttons; the row listener lets
        // entryRowClick vet each output column choice.
        super.registerListener(e);
        this.addClickListeners(new String[]{FIELD, BTN_TEST, BTN_VIEWSQL});
        EntryGrid entryGrid = this.getView().getControl(FIELD_ENTRY);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // A failed test on affrim cancels the operation, so afterDoOperation only returns data
        // once a query built from the current rows has run. On failure, sql_tag is cleared and the
        // exception text is appended to the localized tip.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 测试/保存
        if (AFFRIM.equals(operateKey)) {
            try {
                queryTest();
            } catch (Exception e) {
                logger.error(e);
                this.getModel().setValue("sql_tag", "");
                this.getView().showTipNotification(ResManager.loadKDString("\u67e5\u8be2\u6d4b\u8bd5\u672a\u901a\u8fc7\uff1a", "BaseDataSetPlugin_0", "mmc-phm-formplugin", new Object[0]) + e.getMessage());
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Reached only when the before hook let affrim through, so sql_tag holds the SQL just
        // tested. Two keys go back to the parent: sql with the text, and storevalue_tag with the
        // JSON from saveFormData, which constractFormData reads when the dialog is opened again.
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 测试/保存
        if (AFFRIM.equals(operateKey)) {
            Map<String, String> returnData = new HashMap<>(2);
            //返回sql
            String sql = this.getModel().getValue("sql_tag").toString();
            returnData.put("sql", sql);

            //返回存储数据
            returnData.put("storevalue_tag",saveFormData());
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * 保存数据
     */
    private String saveFormData() {
        // Builds the JSON that constractFormData parses: sql_tag is the index of the first
        // selected fieldentry row, e.g. {"sql_tag":1,"termentry":[...]}, and termentry holds one
        // map per filter row in grid order with the seven condition columns. When called after
        // affrim, queryTest has already required a selection.
        Map<String, Object> cellData = new HashMap<>(2);
        EntryGrid entryGrid = this.getView().getControl(FIELD_ENTRY);
        int selectRow = entryGrid.getSelectRows()[0];
        cellData.put("sql_tag", selectRow);
        DynamicObjectCollection termEntryCol = this.getModel().getEntryEntity("termentry");
        List<Map<String, Object>> termEntryList = new ArrayList<>(termEntryCol.size());
        for (int i = 0; i < termEntryCol.size(); i++) {
            DynamicObject entry = termEntryCol.get(i);
            Map<String, Object> map = new HashMap<>(7);
            map.put("field", entry.get(FIELD));
            map.put("term", entry.get("term"));
            map.put("valuetype", entry.get("valuetype"));
            map.put("value", entry.get("value"));
            map.put("linkterm", entry.get("linkterm"));
            map.put("leftterm", entry.get("leftterm"));
            map.put("rightterm", entry.get("rightterm"));
            termEntryList.add(map);
        }
        cellData.put("termentry", termEntryList);
        return JSONObject.toJSONString(cellData);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_TEST.equals(key)) {
            try {
                queryTest();
                this.getView().showMessage(ResManager.loadKDString("\u67e5\u8be2\u6d4b\u8bd5\u6210\u529f", "BaseDataSetPlugin_1", "mmc-phm-formplugin", new Object[0]));
            } catch (Exception e) {
                logger.error(e);
                this.getModel().setValue("sql_tag", "");
                this.getView().showTipNotification(ResManager.loadKDString("\u67e5\u8be2\u6d4b\u8bd5\u672a\u901a\u8fc7\uff1a", "BaseDataSetPlugin_0", "mmc-phm-formplugin", new Object[0]) + e.getMessage());
            }
        } else if (BTN_VIEWSQL.equals(key)) {
            viewSQL();
        }
    }

    /**
     * Test-runs first so the editor shows the SQL for the current rows; on failure the editor is
     * not opened.
     */
    private void viewSQL() {
        // 校验
        try {
            queryTest();
        } catch (Exception e) {
            logger.error(e);
            this.getModel().setValue("sql_tag", "");
            this.getView().showTipNotification(ResManager.loadKDString("\u67e5\u8be2\u6d4b\u8bd5\u672a\u901a\u8fc7\uff1a", "BaseDataSetPlugin_0", "mmc-phm-formplugin", new Object[0]) + e.getMessage());
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        // Opens the large-text editor modally with the SQL as its value; no close callback is
        // registered here, so nothing is read back into sql_tag.
        showParameter.setFormId("ide_largertextedit");
        // 唯一标识
        showParameter.setCustomParam("fieldKey", "sql");
        // 字段,返回值
        showParameter.setCustomParam("largeTextValue", this.getModel().getValue("sql_tag"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 1. 拼接sql 2. 执行sql 3. 将sql设置到界面
     */
    private void queryTest() {
        // Validation errors from generateSQL propagate unchanged, while any failure during
        // execution is rewrapped with the execution-failed message and the underlying text.
        // sql_tag is set only after the run returns, so this method never writes SQL that failed
        // to run.
        String paramSql = generateSQL();
        try {
            // All test queries go through the phm database route.
            DBRoute dbRoute = DBRoute.of("phm");
            this.executeQuery(dbRoute, paramSql);
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("\u6267\u884cSQL\u5931\u8d25\uff1a%s", "BaseDataSetPlugin_2", "mmc-phm-formplugin", new Object[0])), e.getMessage());
        }
        this.getModel().setValue("sql_tag", paramSql);
    }

    /**
     * The returned rows and filled column list are discarded; the call serves only to show that
     * the statement runs without error.
     */
    protected void executeQuery(DBRoute dbRoute, String sql) {
        List<Column> columnList = new ArrayList();
        getData(dbRoute, sql, columnList);
    }

    /**
     * Fills columnList with each column's name and JDBC type code, and returns the rows. Each row
     * starts with two copies of a 1-based counter, followed by the column values with SQL nulls
     * turned into empty strings, e.g. [1, 1, 42.5]. Because the cursor is advanced by a single if,
     * at most one row is read. Any failure is logged and rethrown as KDBizException with the
     * query-failed message.
     */
    protected List<List<Object>> getData(DBRoute dbRoute, String sql, List<Column> columnList) {
        List<List<Object>> rs = null;
        try {
            rs = DB.query(dbRoute, sql, new ResultSetHandler<List<List<Object>>>() {

                @Override
                public List<List<Object>> handle(ResultSet rs) throws Exception {
                    List<List<Object>> data = new ArrayList(rs.getRow());
                    ResultSetMetaData meta = rs.getMetaData();
                    int columnNumber = meta.getColumnCount();

                    for (int i = 1; i <= columnNumber; ++i) {
                        Column column = new Column();
                        column.setName(meta.getColumnName(i));
                        column.setcType(meta.getColumnType(i));
                        columnList.add(column);
                    }

                    int i = 0;
                    if (rs.next()) {
                        List<Object> row = new ArrayList();
                        ++i;
                        int index = i;
                        row.add(i);
                        row.add(index);

                        for (int n = 1; n <= columnNumber; ++n) {
                            row.add(rs.getObject(n) == null ? "" : rs.getObject(n));
                        }

                        data.add(row);
                    }

                    return data;
                }
            });
        } catch (Exception ex) {
            logger.error(ex);
            throw new KDBizException(ex, new ErrorCode("", ResManager.loadKDString("\u67e5\u8be2\u6570\u636e\u5931\u8d25\uff1a%s", "BaseDataSetPlugin_3", "mmc-phm-formplugin", new Object[0])), ex.getMessage());
        }

        return rs;
    }

    /**
     * 构造要查询的参数
     */
    private void constractParamsSQL(StringBuilder sql) {
        // Only the first selected fieldentry row is used, so the select list is always a single
        // column. With no selection, the whole build stops with an exception before any SQL runs.
        sql.append("select ").append('\n');
        EntryGrid entryGrid = this.getView().getControl(FIELD_ENTRY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u81f3\u5c11\u4e00\u4e2a\u8f93\u51fa\u5b57\u6bb5", "BaseDataSetPlugin_4", "mmc-phm-formplugin", new Object[0]));
        }
        String fieldname = this.getModel().getValue("fieldname", selectRows[0]).toString();
        sql.append(fieldname).append('\n');
    }

    /**
     * 生成sql
     */
    private String generateSQL() {
        // Example for output column a, table t and one filter row on b whose term maps to = with
        // value x'y and no brackets: select a from t where 1=1 and b = 'x''y' order by a, with the
        // parts separated by line breaks.
        StringBuilder sql = new StringBuilder();
        // 构造表单中的sql
        // 查询字段
        constractFieldSQL(sql);
        return sql.toString();
    }

    /**
     * 组装from sql
     */
    private void constractFromSQL(StringBuilder sql) {
        sql.append("from").append('\n');
        // The table name comes from the page cache filled by fillFieldsEntry, so
        // afterCreateNewData must have run first.
        sql.append(this.getPageCache().get("tablename")).append('\n');
    }

    /**
     * 组装字段sql
     */
    private void constractFieldSQL(StringBuilder sql) {
        // 要取的属性
        this.constractParamsSQL(sql);
        // 要查的表
        this.constractFromSQL(sql);
        // 组装where sql
        this.constractTermSQL(sql);
        // 排序规则
        EntryGrid entryGrid = this.getView().getControl(FIELD_ENTRY);
        // Ordering uses the same output column; constractParamsSQL has already thrown if nothing
        // is selected, so selectRows[0] exists here.
        int[] selectRows = entryGrid.getSelectRows();

        String fieldname = this.getModel().getValue("fieldname", selectRows[0]).toString();
        sql.append(" order by ").append(fieldname).append('\n');
    }

    /**
     * 根据条件设置分录组装where sql，并校验各行及括号配对
     */
    private void constractTermSQL(StringBuilder sql) {
        // With no filter rows the statement gets no WHERE clause. Otherwise where 1=1 is written,
        // a single and joins it to the first condition, and each later condition is joined by the
        // previous row's linkterm.
        DynamicObjectCollection termEntrys = this.getModel().getEntryEntity("termentry");
        if (termEntrys.isEmpty()) {
            return;
        }
        sql.append("where 1=1 ").append('\n');
        List<String> tableFieldNames = this.getModel().getEntryEntity(FIELD_ENTRY).stream()
                .map(entry -> entry.getString("fieldname")).collect(Collectors.toList());
        String allLeftTerm = "";
        String allRightTerm = "";
        for (int i = 0; i < termEntrys.size(); i++) {
            if (i == 0) {
                sql.append(" and ");
            }

            DynamicObject termEntry = termEntrys.get(i);
            String field = termEntry.getString(FIELD);
            String term = termEntry.getString("term");
            String value = termEntry.getString("value");
            String linkterm = termEntry.getString("linkterm");
            String leftterm = termEntry.getString("leftterm");
            String rightterm = termEntry.getString("rightterm");
            // Every row except the last needs a link term and the last must have none; e.g. three
            // rows need link terms on rows 1 and 2 only. Row numbers in the messages are 1-based.
            if (i == termEntrys.size() - 1 && StringUtils.isNotEmpty(linkterm)) {
                throw new KDBizException(ResManager.loadKDString("\u6761\u4ef6\u8bbe\u7f6e\u6700\u540e\u4e00\u884c\u7684\u8fde\u63a5\u6761\u4ef6\u5fc5\u987b\u4e3a\u7a7a", "BaseDataSetPlugin_5", "mmc-phm-formplugin", new Object[0]));
            }
            if (StringUtils.isEmpty(linkterm) && i != termEntrys.size() - 1) {
                throw new KDBizException(ResManager.loadKDString("\u6761\u4ef6\u8bbe\u7f6e\u7b2c", "BaseDataSetPlugin_6", "mmc-phm-formplugin", new Object[0]) + (i + 1) + ResManager.loadKDString("\u884c\u8fde\u63a5\u6761\u4ef6\u4e0d\u80fd\u4e3a\u7a7a", "BaseDataSetPlugin_7", "mmc-phm-formplugin", new Object[0]));
            }
            if (StringUtils.isEmpty(field)) {
                throw new KDBizException(ResManager.loadKDString("\u6761\u4ef6\u8bbe\u7f6e\u7b2c", "BaseDataSetPlugin_6", "mmc-phm-formplugin", new Object[0]) + (i + 1) + ResManager.loadKDString("\u884c\u5b57\u6bb5\u4e3a\u7a7a", "BaseDataSetPlugin_8", "mmc-phm-formplugin", new Object[0]));
            }
            // The condition field must match one of the table's column names as listed in
            // fieldentry.
            if (!tableFieldNames.contains(field)) {
                throw new KDBizException(ResManager.loadKDString("\u6761\u4ef6\u8bbe\u7f6e\u7b2c", "BaseDataSetPlugin_6", "mmc-phm-formplugin", new Object[0]) + (i + 1) + ResManager.loadKDString("\u884c\u5b57\u6bb5\u4e0d\u5b58\u5728", "BaseDataSetPlugin_13", "mmc-phm-formplugin", new Object[0]));
            }
            if (StringUtils.isEmpty(term)) {
                throw new KDBizException(ResManager.loadKDString("\u6761\u4ef6\u8bbe\u7f6e\u7b2c", "BaseDataSetPlugin_6", "mmc-phm-formplugin", new Object[0])  + (i + 1) + ResManager.loadKDString("\u884c\u6761\u4ef6\u4e3a\u7a7a", "BaseDataSetPlugin_9", "mmc-phm-formplugin", new Object[0]));
            }
            // A value is required except for the null and not-null terms, which take no operand.
            if (!StringUtils.equals(TermEnums.NULL.getValue(), term) && !StringUtils.equals(TermEnums.NOTNULL.getValue(), term) && StringUtils.isEmpty(value)) {
                throw new KDBizException(ResManager.loadKDString("\u6761\u4ef6\u8bbe\u7f6e\u7b2c", "BaseDataSetPlugin_6", "mmc-phm-formplugin", new Object[0])  + (i + 1) + ResManager.loadKDString("\u884c\u503c\u4e3a\u7a7a", "BaseDataSetPlugin_10", "mmc-phm-formplugin", new Object[0]));
            }

            if (linkterm == null) {
                linkterm = "";
            }
            // Bracket codes become literal brackets, e.g. left 2 gives (( and right -1 gives ).
            // The strings are also concatenated across rows for the balance check below.
            leftterm = dealLeftTerm(leftterm);
            rightterm = dealRightTerm(rightterm);
            allLeftTerm = allLeftTerm.concat(leftterm);
            allRightTerm = allRightTerm.concat(rightterm);
            // like wraps the value in % on both sides for a contains match. In the like and
            // comparison branches, single quotes in the value are doubled so the quoted literal
            // stays intact.
            if(StringUtils.equals(TermEnums.LIKE.getValue(), term)) {
                sql.append(leftterm).append(field).append('\n').append(conversionTerm(term)).append('\n').append('\'').append('%').append(value.replace("'", "''")).append('%').append('\'').append('\n').append(rightterm).append(linkterm).append('\n');
            }else {
                if(StringUtils.equals(TermEnums.NULL.getValue(), term) || StringUtils.equals(TermEnums.NOTNULL.getValue(), term)) {
                    sql.append(leftterm).append(field).append('\n').append(conversionTerm(term)).append('\n').append(rightterm).append(linkterm).append('\n');
                }else {
                    sql.append(leftterm).append(field).append('\n').append(conversionTerm(term)).append('\n').append('\'').append(value.replace("'", "''")).append('\'').append('\n').append(rightterm).append(linkterm).append('\n');
                }
            }
        }

        // Only total counts are compared: left 2 on row 1 with right -1 on rows 1 and 2 balances,
        // and the positions of the brackets are not checked.
        if (allLeftTerm.trim().length() != allRightTerm.trim().length()) {
            throw new KDBizException(ResManager.loadKDString("\u5de6\u62ec\u53f7\u548c\u53f3\u62ec\u53f7\u4e0d\u5339\u914d\uff0c\u8bf7\u68c0\u67e5\u6761\u4ef6\u8bbe\u7f6e", "BaseDataSetPlugin_11", "mmc-phm-formplugin", new Object[0]));
        }
    }

    /**
     * 将条件枚举值转换为SQL运算符
     */
    private String conversionTerm(String term) {
        // Maps a TermEnums value to its SQL operator; any other value gives null, which
        // StringBuilder appends as the text null.
        Map<String, String> termMap = new HashMap<>(9);
        termMap.put(TermEnums.GT.getValue(), ">");
        termMap.put(TermEnums.LT.getValue(), "<");
        termMap.put(TermEnums.EQU.getValue(), "=");
        termMap.put(TermEnums.NEQ.getValue(), "!=");
        termMap.put(TermEnums.LE.getValue(), "<=");
        termMap.put(TermEnums.GE.getValue(), ">=");
        termMap.put(TermEnums.NULL.getValue(), "is null");
        termMap.put(TermEnums.NOTNULL.getValue(), "is not null");
        termMap.put(TermEnums.LIKE.getValue(), "like");
        return termMap.get(term);
    }

    /**
     * 处理左括号的数量，与sql语句中进行关联
     */
    private String dealLeftTerm(String leftterm) {
        // Codes 1 to 3 give that many opening brackets; anything else, including null, gives none.
        if ("1".equals(leftterm)) {
            return "(";
        } else if ("2".equals(leftterm)) {
            return "((";
        } else if ("3".equals(leftterm)) {
            return "(((";
        } else {
            return "";
        }
    }

    /**
     * 处理右括号的数量，与sql语句中进行关联
     */
    private String dealRightTerm(String rightterm) {
        // Codes -1 to -3 give that many closing brackets; anything else, including null, gives
        // none.
        if ("-1".equals(rightterm)) {
            return ")";
        } else if ("-2".equals(rightterm)) {
            return "))";
        } else if ("-3".equals(rightterm)) {
            return ")))";
        } else {
            return "";
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control con = (Control) evt.getSource();
        final String key = con.getKey();
        if (StringUtils.equals(FIELD, key)) {
            FormShowParameter showParameter = new FormShowParameter();
            CloseCallBack callBack = new CloseCallBack(this, key);
            showParameter.setFormId("phm_eigencal_field");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(callBack);
            Map<String, Object> params = new HashMap<>(1);
            DynamicObjectCollection entryCol = this.getModel().getEntryEntity("fieldentry");
            List<String> fieldsList = entryCol.stream().map(entry -> entry.getString("fieldname")).collect(Collectors.toList());
            params.put("field", fieldsList);
            showParameter.setCustomParams(params);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Writes the name returned under field into the first selected termentry row. Null return
        // data, or no selected row, leaves the model unchanged.
        Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }

        EntryGrid termEntry = this.getView().getControl("termentry");
        int[] selectRows = termEntry.getSelectRows();
        if (selectRows.length == 0) {
            return;
        }
        final int rowIndex = selectRows[0];
        String field = returnData.get(FIELD);
        this.getModel().setValue(FIELD, field, rowIndex);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals(FIELD_ENTRY, entryGrid.getKey())) {
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length > 0) {
                int selectRowNow = selectRows[0];
                String fieldType = this.getPageCache().get("fieldType");
                String fieldTypeNow = this.getModel().getValue("fieldtype", selectRowNow).toString();
                if (fieldType.equals(fieldTypeNow)) {
                    this.getPageCache().put("selectRow", Integer.toString(selectRowNow));
                } else {
                    String selectRow = this.getPageCache().get("selectRow");
                    entryGrid.selectRows(StringUtils.isBlank(selectRow) ? -1 : Integer.parseInt(selectRow));
                    this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u8f93\u51fa\u5b57\u6bb5\u4e0e\u9009\u62e9\u5217\u5b57\u6bb5\u7c7b\u578b\u4e0d\u5339\u914d\u3002", "BaseDataSetPlugin_12", "mmc-phm-formplugin", new Object[0]));
                }

            }
        }
    }

}
