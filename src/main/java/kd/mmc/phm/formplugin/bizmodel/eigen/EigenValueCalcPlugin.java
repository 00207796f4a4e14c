/*
 * Drives the eigenvalue calculation on this bill: a toolbar click starts a remote model run, a
 * progress bar polls its status, and the finished snapshot's output, keyed by entry row id, is
 * cached as JSON in the page cache. Preview and save then act on the first selected entry row
 * whose value type is query, which beforeItemClick checks before itemClick acts. Saving either
 * opens a data table form when no table is linked yet, or merges the rows into the linked table on
 * a pool thread. That thread and the progress callbacks share state only through page cache keys.
 */
package kd.mmc.phm.formplugin.bizmodel.eigen;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.kscript.runtime.CaseInSensitiveMap;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.mmc.phm.common.StatusEnum;
import kd.mmc.phm.common.bizmodel.ValueTypeEnums;
import kd.mmc.phm.common.enums.BizModelCalcStatus;
import kd.mmc.phm.common.enums.ExecutionStatus;
import kd.mmc.phm.common.enums.VType;
import kd.mmc.phm.common.util.DBUtils;
import kd.mmc.phm.common.util.DataTableCompareUtils;
import kd.mmc.phm.common.util.PHMServiceUtils;
import kd.mmc.phm.common.util.ShowFormUtils;

/**
 *
 * 用于特征值计算
 *
 */
public class EigenValueCalcPlugin extends AbstractBillPlugIn implements ProgresssListener {

    private static final Log log = LogFactory.getLog(EigenValueCalcPlugin.class);

    /**
     * Prefix for the algorithm keys of queries run here, giving for example
     * "EigenValueCalcPlugin.saveResult".
     */
    private static final String ALGO_KEY = "EigenValueCalcPlugin.";

    private static final String TBMAIN = "tbmain";
    private static final String VALUETYPE = "valuetype";

    /**
     * The one progress bar whose ticks call onProgress; it serves both the calculation run and the
     * save run, which the source cache key tells apart.
     */
    private static final String PROGRESS_CALC = "progressbarap";

    private static final String BTN_CALC = "btn_calc";
    private static final String BTN_SAVE_RESULT = "btn_saveresult";
    private static final String BTN_PREVIEW = "btn_preview";

    /**
     * Page cache keys. progress, loadingMsg, status, tip, title and message are written by the
     * save thread or the calculation poll and read back on each progress tick; result holds the
     * calculation output JSON, savedEntryIdColl the ids of rows already saved, and source which
     * run the bar is tracking.
     */
    private static final String CACHEKEY_PROGRESS = "progress";
    private static final String CACHEKEY_RESULT = "result";
    private static final String CACHEKEY_SAVEDENTRYIDCOLL = "savedEntryIdColl";
    private static final String CACHEKEY_SOURCE = "source";
    private static final String CACHEKEY_LOADDINGMSG = "loadingMsg";
    private static final String CACHEKEY_MSG = "message";
    private static final String CACHEKEY_MSG_TITLE = "title";
    private static final String CACHEKEY_TIP = "tip";
    private static final String CACHEKEY_STATUS = "status";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Toolbar clicks reach beforeItemClick for validation and then itemClick; registering this
        // plugin on the bar routes its ticks to onProgress.
        this.addItemClickListeners(TBMAIN);

        ProgressBar progressBar = this.getControl(PROGRESS_CALC);
        progressBar.addProgressListener(this);
    }

    /**
     * 界面工具栏点击前事件触发方法
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Calculation needs at least one entry row of value type query anywhere in the entry;
        // otherwise the click is cancelled with a tip.
        if (BTN_CALC.equals(itemKey)) {
            DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
            boolean hasQueryType = collection.stream().anyMatch(item -> ValueTypeEnums.QUERY.getValue().equals(item.getString(VALUETYPE)));
            if (!hasQueryType) {
                this.getView().showTipNotification(ResManager.loadKDString("计算失败。暂时只支持值类型为查询的分录行参与计算", "EigenValueCalcPlugin_0", "mmc-phm-formplugin"));
                evt.setCancel(true);
            }
        } else if (BTN_SAVE_RESULT.equals(itemKey)) {
            // A null result means commonValidate has already cancelled the event and shown its
            // tip.
            Integer selectRow = this.commonValidate(evt, ResManager.loadKDString("保存计算结果", "EigenValueCalcPlugin_1", "mmc-phm-formplugin"));
            if (selectRow == null) {
                return;
            }
            // A row whose result was saved stays in the cached id set until the next calculation
            // clears it, so the same output cannot be written twice.
            Set<String> selectEntryRowIdCache = this.getSelectEntryRowIdCache();
            String selectEntryRowId = this.getModel().getEntryRowEntity("entryentity", selectRow).getPkValue().toString();
            if (selectEntryRowIdCache.contains(selectEntryRowId)) {
                this.getView().showTipNotification(ResManager.loadKDString("保存计算结果失败。当前分录行已保存过计算结果, 不能重复保存, 请重新计算再操作", "EigenValueCalcPlugin_2", "mmc-phm-formplugin"));
                evt.setCancel(true);
            }
        } else if (BTN_PREVIEW.equals(itemKey)) {
            // Only the cancellation matters here; preview reads the selected row again itself.
            this.commonValidate(evt, ResManager.loadKDString("结果预览", "EigenValueCalcPlugin_3", "mmc-phm-formplugin"));
        }
    }

    /**
     * Returns the index of the first selected row, or null after cancelling evt with a tip that
     * starts with the action name. It requires, in order, a non-blank cached calculation result,
     * at least one selected row, and that row's value type being query. With rows 3 and 5
     * selected, only row 3 is checked and returned.
     */
    private Integer commonValidate(BeforeItemClickEvent evt, String prefix) {
        String cacheJson = this.getPageCache().getBigObject(CACHEKEY_RESULT);
        if (StringUtils.isBlank(cacheJson)) {
            this.getView().showTipNotification(prefix + ResManager.loadKDString("失败。请先计算再操作", "EigenValueCalcPlugin_4", "mmc-phm-formplugin"));
            evt.setCancel(true);
            return null;
        }
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(prefix + ResManager.loadKDString("失败。请选择值类型为查询的分录行再操作", "EigenValueCalcPlugin_5", "mmc-phm-formplugin"));
            evt.setCancel(true);
            return null;
        }
        int selectRow = selectRows[0];
        String valueType = (String) this.getModel().getValue(VALUETYPE, selectRow);
        if (!ValueTypeEnums.QUERY.getValue().equals(valueType)) {
            this.getView().showTipNotification(prefix + ResManager.loadKDString("失败。请选择值类型为查询的分录行再操作", "EigenValueCalcPlugin_5", "mmc-phm-formplugin"));
            evt.setCancel(true);
            return null;
        }
        return selectRow;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Preview and save read the first selected row and the cached result without checks of
        // their own, relying on beforeItemClick to have cancelled the click when either is
        // missing.
        if (BTN_CALC.equals(itemKey)) {
            this.startCalc();
        } else if (BTN_SAVE_RESULT.equals(itemKey)) {
            this.startSaveResult();
        } else if (BTN_PREVIEW.equals(itemKey)) {
            this.preview();
        }
    }

    /**
     * 弹出表单回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        // Only the data table form opened by showDataTableForm carries this action id; a return
        // value equal to the audit status value marks the row as saved, using the selection as it
        // stands when the form closes.
        if (returnData != null && BTN_SAVE_RESULT.equals(event.getActionId())) {
            if (StringUtils.equals(StatusEnum.AUDIT.getValue(), returnData.toString())) {
                String selectEntryRowId = this.getSelectEntryRowId();
                this.putSelectEntryRowIdToCache(selectEntryRowId);
            }
        }
    }

    /**
     * Opens the preview form modally, passing the selected row's cached result map as its
     * parameters.
     */
    private void preview() {
        String selectEntryRowId = this.getSelectEntryRowId();
        Map<String, Object> params = this.getCalcResult(selectEntryRowId);
        FormShowParameter formShowParameter = ShowFormUtils.assembleShowFormParam("phm_eigenvalue_preview", params, null,
                ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Saves the first selected row's result. The relation entity links the entry row id to a data
     * table; with no link the id stays 0 and the user creates a table in the data table form,
     * otherwise the rows are merged into the existing table in the background.
     */
    private void startSaveResult() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", selectRows[0]);
        String selectEntryRowId = entryRowEntity.getPkValue().toString();
        QFilter[] filters = new QFilter[] {new QFilter("eigenvalueentryid", "=", Long.parseLong(selectEntryRowId))};
        long dataTableId = 0L;
        // The first relation row found, if any, supplies the data table id from its first column.
        try (DataSet dataSet = ORM.create().queryDataSet(ALGO_KEY + "saveResult", "phm_eigenvalue_releation", "datatable", filters, null, 1)) {
            if (dataSet.hasNext()) {
                dataTableId = dataSet.next().getLong(0);
            }
        }
        Map<String, Object> calcResult = this.getCalcResult(selectEntryRowId);
        if (dataTableId == 0L) {
            this.showDataTableForm(selectEntryRowId, calcResult);
        } else {
            this.getView().showProgressLoading(new LocaleString(ResManager.loadKDString("正在分析...", "EigenValueCalcPlugin_6", "mmc-phm-formplugin")), 0);
            long finalDataTableId = dataTableId;
            // Setting the source sends onProgress to the save branch, and clearing the save keys
            // first keeps a status left by an earlier save from ending the new poll at once.
            IPageCache pageCache = this.getPageCache();
            pageCache.put(CACHEKEY_SOURCE, BTN_SAVE_RESULT);
            this.clearSaveResultCache(pageCache);
            // The merge runs on a pool thread, so this request returns while openProgress starts
            // polling the status that thread writes into the page cache.
            ThreadPools.executeOnceIncludeRequestContext("PHM-Eigenvalue-Calc", () -> this.incrementInsertData(finalDataTableId, calcResult, entryRowEntity.getString("valuename")));
            this.openProgress();
        }
    }

    /**
     * Merges the calculation rows into the data table: rows whose key already exists are updated,
     * the rest inserted. Every outcome reaches the progress poll only through setFailTip,
     * setFailMessage, setErrorTip, setProgressLoading or setCompleted. It requires the result's
     * column count to equal the table's field count, every result column to match a table field
     * ignoring case, and a field flagged as primary key.
     */
    private void incrementInsertData(long dataTableId, Map<String, Object> calcResult, String valueName) {
        DynamicObject dataTable = ORM.create().queryOne("phm_datatable", new QFilter("id", "=", dataTableId).toArray());
        String tableName = dataTable.getString("number");
        DynamicObjectCollection collection = dataTable.getDynamicObjectCollection("entryentity");
        final int dataTableFieldSize = collection.size();
        // Index of the last parameter slot, which holds the primary key value in every parameter
        // array.
        final int dataTableFieldMax = dataTableFieldSize - 1;
        List<String> sortedColLabels = (List<String>) calcResult.get("sortedColLabels");
        final int colCount = sortedColLabels.size();
        // With unequal counts the columns cannot be mapped onto the fields, so nothing is written.
        if (dataTableFieldSize != colCount) {
            this.setFailTip(String.format(ResManager.loadKDString("保存计算结果失败。数据表[%s]字段个数[%d]与计算结果字段个数[%d]不相等, 请先删除数据表再操作", "EigenValueCalcPlugin_7", "mmc-phm-formplugin"),
                    tableName, dataTableFieldSize, colCount));
            return;
        }
        int primaryKeyIndex = 0;
        String primaryKey = "";
        StringBuilder errorMsgSb = new StringBuilder();
        StringBuilder insertSqlSb = new StringBuilder(); // 插入sql
        StringBuilder updateSqlSb = new StringBuilder();
        Set<String> fieldNameSet = new HashSet<>();
        // First pass collects the upper-cased field names and the key field; if several fields are
        // flagged as key, the last one wins.
        for (DynamicObject dynamicObject : collection) {
            String fieldName = dynamicObject.getString("fieldname").toUpperCase();
            fieldNameSet.add(fieldName);
            if (dynamicObject.getBoolean("primarykey")) {
                primaryKey = fieldName;
            }
        }
        List<String> upperSortedColLabels = sortedColLabels.stream().map(String::toUpperCase).collect(Collectors.toList());
        // insert into xxx () values ()
        // update xxx set () where
        int j = 0;
        // field2Index gives each non-key field its parameter slot in table order. For fields [A,
        // PK, B] with key PK: A->0, B->1, producing INSERT INTO T (A,B,PK) VALUES (?,?,?) and
        // UPDATE T SET A=?,B=? WHERE PK=?, so one parameter array with the key last serves both
        // statements.
        Map<String, Integer> field2Index = new HashMap<>(16);
        insertSqlSb.append("INSERT INTO ").append(tableName).append(" (");
        updateSqlSb.append("UPDATE ").append(tableName).append(" SET ");
        for (int i = 0; i < dataTableFieldSize; i++) {
            DynamicObject dynamicObject = collection.get(i);
            String fieldName = dynamicObject.getString("fieldname").toUpperCase();
            // The result column at the same index is only checked for existence among the table
            // fields; the two lists may be ordered differently.
            String sortedColLabel = upperSortedColLabels.get(i);
            if (!fieldNameSet.contains(sortedColLabel)) {
                errorMsgSb.append(ResManager.loadKDString("值名称", "EigenValueCalcPlugin_8", "mmc-phm-formplugin")).append('[').append(valueName).append(']')
                        .append(ResManager.loadKDString("分录计算结果字段名", "EigenValueCalcPlugin_9", "mmc-phm-formplugin")).append('[').append(sortedColLabel).append(']')
                        .append(ResManager.loadKDString("在数据表", "EigenValueCalcPlugin_10", "mmc-phm-formplugin")).append('[').append(tableName).append(']')
                        .append(ResManager.loadKDString("中不存在", "EigenValueCalcPlugin_11", "mmc-phm-formplugin")).append("\r\n");
            }
            if (dynamicObject.getBoolean("primarykey")) {
                // primaryKeyIndex is the key column's position in the result rows, not in the
                // table.
                primaryKeyIndex = upperSortedColLabels.indexOf(fieldName);
            } else {
                field2Index.put(fieldName, j++);
                insertSqlSb.append(fieldName).append(',');
                updateSqlSb.append(fieldName).append("=?,");
            }
        }
        insertSqlSb.append(primaryKey).append(") VALUES (");
        // One placeholder per table field, the key included, closed after the last one.
        for (int j1 = 0; j1 < dataTableFieldSize; j1++) {
            insertSqlSb.append('?');
            if (j1 != dataTableFieldMax) {
                insertSqlSb.append(',');
            } else {
                insertSqlSb.append(')');
            }
        }
        // Drops the trailing comma after the last SET assignment.
        updateSqlSb.deleteCharAt(updateSqlSb.length() - 1);
        updateSqlSb.append(" WHERE ").append(primaryKey).append("=?");
        // Both statements are built before this check, but nothing is executed when no key field
        // was found.
        if (StringUtils.isBlank(primaryKey)) {
            this.setFailTip(String.format(ResManager.loadKDString("保存计算结果失败。数据表[%s]找不到主键字段名", "EigenValueCalcPlugin_12", "mmc-phm-formplugin"), tableName));
            return;
        }
        if (errorMsgSb.length() != 0) {
            // All mismatching columns go out as a titled message with detail; setFailMessage
            // clears the tip so the poll shows a dialog instead of a notification.
            this.setFailMessage(String.format(ResManager.loadKDString("保存计算结果失败。数据表[%s]存在字段名与计算结果字段名不相等", "EigenValueCalcPlugin_13", "mmc-phm-formplugin"), tableName), errorMsgSb.toString());
            return;
        }
        Map<String, Object> datas = (Map<String, Object>) calcResult.get("datas");
        List<List<Object>> rows = (List<List<Object>>) datas.get("rows");
        if (rows.isEmpty()) {
            this.setFailTip(ResManager.loadKDString("保存计算结果失败。计算结果中数据为空", "EigenValueCalcPlugin_14", "mmc-phm-formplugin"));
            return;
        }
        // Key values in row order, used to find which rows already exist in the table.
        List<Object> primaryValues = Lists.newArrayListWithExpectedSize(rows.size());
        for (List<Object> row : rows) {
            primaryValues.add(row.get(primaryKeyIndex));
        }
        // A referenced table needs its stored rows so changed fields can be recorded; otherwise
        // only the existing key values are fetched. Either way a row counts as existing when
        // String.valueOf of its key is among the returned keys.
        boolean referenced = DataTableCompareUtils.validateRef(tableName); // 判断数据表是否有引用
        Map<String, CaseInSensitiveMap> primary2Value = !referenced ? Collections.emptyMap() : DataTableCompareUtils.getExistedValue(tableName, primaryKey, primaryValues);
        Set<String> modifyFields = new HashSet<>();
        Set<String> existedPrimaryValues = referenced ? primary2Value.keySet() : getExistedPrimaryValues(tableName, primaryKey, errorMsgSb, primaryValues);
        int existedPrimaryValuesSize = existedPrimaryValues.size();
        int insertValueSize = rows.size() - existedPrimaryValuesSize;
        List<Object[]> insertValues = Lists.newArrayListWithExpectedSize(insertValueSize); // 待插入
        List<Object[]> updateValues = Lists.newArrayListWithExpectedSize(existedPrimaryValuesSize);
        Map<String, Object> colTypes = (Map<String, Object>) calcResult.get("colTypes");
        // Each row becomes one parameter array in table order: result column i lands in the slot
        // its name gets from field2Index, and the key goes last. Continuing the example, result
        // labels [B, A, PK] with values [2, 1, 9] yield [1, 2, 9].
        for (List<Object> row : rows) {
            Object primaryValue = row.get(primaryKeyIndex);
            String primaryValueStr = String.valueOf(primaryValue);
            boolean forUpdate = existedPrimaryValues.contains(primaryValueStr);
            Object[] value = new Object[dataTableFieldSize];
            for (int i = 0; i < dataTableFieldSize; i++) {
                if (i == primaryKeyIndex) {
                    continue;
                }
                Object rowData = row.get(i);
                String fieldName = sortedColLabels.get(i);
                String colType = (String) colTypes.get(fieldName);
                // Timestamp columns arrive as epoch milliseconds in a Long and are bound as a
                // Date.
                if (rowData instanceof Long && VType.TIMESTAMP.name().equals(colType)) {
                    rowData = new Date((Long) rowData);
                }
                value[field2Index.getOrDefault(fieldName.toUpperCase(), 0)] = rowData;
                // For referenced tables, a field joins modifyFields the first time any updated
                // row's new value differs from the stored one; later rows skip the comparison for
                // that field. Rows with no stored entry are not compared.
                if (referenced && forUpdate && !modifyFields.contains(fieldName)) {
                    Map<String, Object> map = primary2Value.get(primaryValueStr);
                    if (map != null) {
                        Object oldValue = map.get(fieldName);
                        boolean equals;
                        // Decimals are compared with compareTo so scale is ignored: 1.0 and 1.00
                        // count as equal. A null old or new value is compared as zero.
                        if (VType.DECIMAL.name().equals(colType)) {
                            BigDecimal newDecimal = rowData == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(rowData));
                            BigDecimal oldDecimal = oldValue == null ? BigDecimal.ZERO : (BigDecimal) oldValue;
                            equals = oldDecimal.compareTo(newDecimal) == 0;
                        } else {
                            equals = Objects.equals(oldValue, rowData);
                        }
                        if (!equals) {
                            modifyFields.add(fieldName);
                        }
                    }
                }
            }
            value[dataTableFieldMax] = primaryValue;
            if (forUpdate) {
                updateValues.add(value);
            } else {
                insertValues.add(value);
            }
        }
        primary2Value.clear();
        String insertSql = insertSqlSb.toString();
        if (!insertValues.isEmpty()) {
            // Progress shown to the poll is 50 while inserting and 75 while updating.
            this.setProgressLoading(String.format(ResManager.loadKDString("正在处理待插入数据[%d]条", "EigenValueCalcPlugin_15", "mmc-phm-formplugin"),
                    insertValues.size()), 50);
            try {
                // A failure ends the run with an error status and the message logged; the update
                // step is then not attempted.
                DBUtils.executeBatch(insertSql, insertValues);
            } catch (Exception exception) {
                String message = String.format(ResManager.loadKDString("执行SQL语句时出现异常: %s", "EigenValueCalcPlugin_17", "mmc-phm-formplugin"), exception.getMessage());
                this.setErrorTip(message);
                log.error(message, exception);
                return;
            }
        }
        if (!updateValues.isEmpty()) {
            this.setProgressLoading(String.format(ResManager.loadKDString("正在处理待更新数据[%d]条", "EigenValueCalcPlugin_16", "mmc-phm-formplugin"),
                    existedPrimaryValuesSize), 75);
            // Updates and the difference record for modifyFields run in a new transaction and are
            // rolled back together when either throws.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    DBUtils.executeBatch(updateSqlSb.toString(), updateValues);
                    DataTableCompareUtils.saveDifferenceInfo(tableName, modifyFields); // 保存差异信息
                } catch (Exception exception) {
                    txHandle.markRollback();
                    String message = String.format(ResManager.loadKDString("执行SQL语句时出现异常: %s", "EigenValueCalcPlugin_17", "mmc-phm-formplugin"), exception.getMessage());
                    this.setErrorTip(message);
                    log.error(message, exception);
                    return;
                }
            }
        }
        // The update count reported is the number of existing keys found, the insert count the
        // number of rows bound for insert.
        this.setCompleted(
                String.format(ResManager.loadKDString("保存计算结果成功。插入数据[%d]条, 更新数据[%d]条", "EigenValueCalcPlugin_18", "mmc-phm-formplugin"),
                        insertValues.size(), existedPrimaryValuesSize));
    }

    /**
     * Returns the key values already in the table, as strings. The caller's StringBuilder is
     * emptied and reused for the query text, and the key values are bound as an IN list through
     * SqlBuilder on the phm route.
     */
    private Set<String> getExistedPrimaryValues(String tableName, String primaryKey, StringBuilder sb, List<Object> primaryValues) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sb.setLength(0);
        sb.append("select ").append(primaryKey)
                .append(" from ").append(tableName).append(" where ");
        sqlBuilder.append(sb.toString());
        sqlBuilder.appendIn(primaryKey, primaryValues);
        return DB.query(DBRoute.of("phm"), sqlBuilder, (rs)->{
            Set<String> existedPrimaryValues = new HashSet<>(10);
            while (rs.next()) {
                existedPrimaryValues.add(rs.getString(1));
            }
            return existedPrimaryValues;
        });
    }

    /**
     * Opens the data table bill modally at 1200 by 600 pixels, passing the creating org, the entry
     * row id and every key of the row's result map; the close callback tagged with the save action
     * id lets closedCallBack mark the row saved.
     */
    private void showDataTableForm(String selectEntryRowId, Map<String, Object> calcResult) {
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(calcResult.size() + 2);
        params.put("createorg", this.getModel().getValue("createorg_id"));
        params.put("entryId", selectEntryRowId);
        params.putAll(calcResult);
        CloseCallBack closeCallBack = new CloseCallBack(this, BTN_SAVE_RESULT);
        BillShowParameter billShowParameter = ShowFormUtils.assembleShowBillParam("phm_datatable", null, params,
                closeCallBack, ShowType.Modal);
        OpenStyle openStyle = billShowParameter.getOpenStyle();
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("600px");
        styleCss.setWidth("1200px");
        openStyle.setInlineStyleCss(styleCss);
        this.getView().showForm(billShowParameter);
    }

    /**
     * The cached JSON maps each entry row id to that row's result; the lookup yields null for an
     * id with no entry.
     */
    private Map<String, Object> getCalcResult(String selectEntryRowId) {
        String cacheJson = this.getPageCache().getBigObject("result");
        Map<String, Object> result = (Map<String, Object>) SerializationUtils.fromJsonString(cacheJson, HashMap.class);
        return (Map<String, Object>) result.get(selectEntryRowId);
    }

    /**
     * Reads the first selected row, so a selection must exist, which commonValidate ensures before
     * preview or save.
     */
    private String getSelectEntryRowId() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        return this.getModel().getEntryRowEntity("entryentity", selectRows[0]).getPkValue().toString();
    }

    /**
     * Read, add, write back: the id set lives in the page cache as a JSON string.
     */
    private void putSelectEntryRowIdToCache(String selectEntryRowId) {
        Set<String> savedEntryIdColl = this.getSelectEntryRowIdCache();
        savedEntryIdColl.add(selectEntryRowId);
        this.getPageCache().put(CACHEKEY_SAVEDENTRYIDCOLL, SerializationUtils.toJsonString(savedEntryIdColl));
    }

    /**
     * An absent key yields an empty set, so no row counts as saved after a new calculation.
     */
    private Set<String> getSelectEntryRowIdCache() {
        String savedEntryIdCollJson = this.getPageCache().get(CACHEKEY_SAVEDENTRYIDCOLL);
        return StringUtils.isBlank(savedEntryIdCollJson) ? new HashSet<>()
                : (Set<String>) SerializationUtils.fromJsonString(savedEntryIdCollJson, HashSet.class);
    }

    /**
     * Starts the remote model run with the whole bill, then drops the saved-row ids and the old
     * result, so preview and save are refused until this run finishes, and points the progress
     * poll at the calculation branch.
     */
    private void startCalc() {
        this.getView().showProgressLoading(new LocaleString(ResManager.loadKDString("准备计算", "EigenValueCalcPlugin_19", "mmc-phm-formplugin")), 0);

        DynamicObject model = this.getModel().getDataEntity(true);
        PHMServiceUtils.startCalc(model);
        IPageCache pageCache = this.getPageCache();
        pageCache.remove(CACHEKEY_SAVEDENTRYIDCOLL);
        pageCache.removeBigObject(CACHEKEY_RESULT);
        pageCache.put(CACHEKEY_SOURCE, BTN_CALC);
        this.openProgress();
    }

    /**
     * Resets the bar to zero and starts its ticks, each of which calls onProgress.
     */
    private void openProgress() {
        ProgressBar progressBar = this.getControl(PROGRESS_CALC);
        progressBar.setPercent(0, ResManager.loadKDString("开始计算", "EigenValueCalcPlugin_20", "mmc-phm-formplugin"));
        progressBar.start();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        IPageCache pageCache = this.getPageCache();
        String source = pageCache.get(CACHEKEY_SOURCE);
        // Any source other than the calculation, including none, is handled as a save run.
        if (BTN_CALC.equals(source)) {
            this.jdugeCalcStatus(progressEvent);
        } else {
            this.jdugeSaveResultStatus(progressEvent);
        }
    }

    /**
     * 获取计算状态
     * @param progressEvent
     */
    private void jdugeCalcStatus(ProgressEvent progressEvent) {
        ProgressBar progressBar = (ProgressBar) progressEvent.getSource();
        String modelId = this.getModel().getDataEntity().getPkValue().toString();
        // Status is fetched for this bill's primary key on every tick; only FINISHED, CRUSHED and
        // UNREGIST stop the bar.
        HashMap<String, Serializable> statusMap =
            PHMServiceUtils.queryLatestStatus(modelId);
        String calcStatus = (String) statusMap.get("status");
        BizModelCalcStatus bizModelCalcStatus = BizModelCalcStatus.fromValue(calcStatus);
        switch (bizModelCalcStatus) {
            case STARTED:
                this.getView().showProgressLoading(new LocaleString(ResManager.loadKDString("开始运行", "EigenValueCalcPlugin_22", "mmc-phm-formplugin")), 0);
                break;
            case CALCULATING: {
                int progress = this.getProgress(statusMap);
                // The shown value is cached so getProgress can advance it when the service's
                // figure stalls.
                this.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(progress));
                this.getView().showProgressLoading(new LocaleString(ResManager.loadKDString("正在运行", "EigenValueCalcPlugin_23", "mmc-phm-formplugin")), progress);
                progressEvent.setProgress(progress);
                break;
            }
            case FINISHED: {
                progressEvent.setProgress(100);
                progressBar.stop();
                this.getView().showProgressLoading(new LocaleString(ResManager.loadKDString("运行完成", "EigenValueCalcPlugin_24", "mmc-phm-formplugin")), 100);
                // 生成快照
                String snapshotKey = PHMServiceUtils.start2CreateSnapshot(modelId, null);
                Map<String, Serializable> snapshotStatus = PHMServiceUtils.querySnapshotStatus(modelId, snapshotKey);
                try {
                    // This polls the snapshot once a second on the request thread until it leaves
                    // the calculating state, at most a minute. The result can only be read from a
                    // finished snapshot.
                    int maxLoop = 60;
                    while (BizModelCalcStatus.CALCULATING.getValue().equals(snapshotStatus.get("sscp"))) {
                        if (maxLoop-- == 0) {
                            throw new KDBizException(new ErrorCode("SNAPSHOT_TIMEOUT", ResManager.loadKDString("等待快照创建超时","EigenValueCalcPlugin_29", "mmc-phm-formplugin")));
                        }
                        Thread.sleep(1000L);
                        snapshotStatus = PHMServiceUtils.querySnapshotStatus(modelId, snapshotKey);
                    }
                } catch (InterruptedException e) {
                    throw new KDBizException(e, new ErrorCode("SLEEP_INTERRUPTED", ResManager.loadKDString("线程休眠被打断","EigenValueCalcPlugin_25", "mmc-phm-formplugin")));
                }
                // 拿快照中的输出节点信息
                Map<String, Serializable> result = PHMServiceUtils.queryResRuntimeDatas(modelId, snapshotKey);
                // Stores the snapshot output JSON under the result key, where commonValidate,
                // preview and save read it.
                this.getPageCache().putBigObject(CACHEKEY_RESULT, SerializationUtils.toJsonString(result));
                this.getView().hideLoading();
                break;
            }
            case CRUSHED:
                progressBar.stop();
                this.getView().hideLoading();
                this.getView().showErrorNotification(ResManager.loadKDString("模型计算出错，请联系管理员查看", "EigenValueCalcPlugin_26", "mmc-phm-formplugin"));
                break;
            case UNSTART:
                this.getView().showProgressLoading(new LocaleString(ResManager.loadKDString("正在启动", "EigenValueCalcPlugin_27", "mmc-phm-formplugin")), 0);
                break;
            case UNREGIST:
                progressBar.stop();
                this.getView().hideLoading();
                this.getView().showErrorNotification(ResManager.loadKDString("模型未注册，请联系管理员查看", "EigenValueCalcPlugin_28", "mmc-phm-formplugin"));
                break;
            default: this.getView().hideLoading();
        }
    }

    /**
     * Uses the service's progress unless it is not above the cached value, in which case the
     * cached value rises by 10, falling back to 90 once that would reach 100. Cached 30 with
     * reported 30 gives 40; cached 95 gives 90; cached 90 gives 90 again, so the bar holds at 90
     * until FINISHED. With nothing cached the reported value is returned.
     */
    private int getProgress(HashMap<String, Serializable> statusMap) {
        int progress = (int) statusMap.get("progress");
        String cacheProgressStr = this.getPageCache().get(CACHEKEY_PROGRESS);
        if (StringUtils.isNotBlank(cacheProgressStr)) {
            int cacheProgress = Integer.parseInt(cacheProgressStr);
            int newProgress = cacheProgress + 10;
            progress = progress > cacheProgress ? progress : newProgress >= 100 ? 90 : newProgress;
        }
        return progress;
    }

    /**
     * 判断保存详情状态
     *
     * @param progressEvent
     */
    private void jdugeSaveResultStatus(ProgressEvent progressEvent) {
        ProgressBar progressBar = (ProgressBar) progressEvent.getSource();
        int executionStatus = this.getExecutionStatus();
        // Reads the status the save thread wrote; each final status stops the bar and hides the
        // loading mask, and any other value repaints the loading text and progress.
        if (ExecutionStatus.COMPLETED.getValue() == executionStatus) {
            // Marks the selected row saved so beforeItemClick refuses a second save of the same
            // result.
            this.putSelectEntryRowIdToCache(this.getSelectEntryRowId());
            this.getView().showSuccessNotification(this.getTip());
            progressBar.stop();
            this.getView().hideLoading();
        } else if (ExecutionStatus.FAILED.getValue() == executionStatus) {
            String tip = this.getTip();
            // A null tip means setFailMessage was used, which stores a title and detail instead of
            // a tip.
            if (tip == null) {
                this.showMessage();
            } else {
                this.getView().showErrorNotification(tip);
            }
            progressBar.stop();
            this.getView().hideLoading();
        } else if (ExecutionStatus.ERROR.getValue() == executionStatus) {
            this.getView().showErrMessage(this.getTip(),
                    ResManager.loadKDString("程序出现异常, 请联系管理员查看", "EigenValueCalcPlugin_21", "mmc-phm-formplugin"));
            progressBar.stop();
            this.getView().hideLoading();
        } else {
            this.showProgressLoading();
        }
    }

    /**
     * A missing status means the save thread has not written one yet, read as executing.
     */
    private int getExecutionStatus() {
        String status = this.getPageCache().get(CACHEKEY_STATUS);
        return status == null ? ExecutionStatus.EXECUTING.getValue() : Integer.parseInt(status);
    }

    private void setErrorTip(String tip) {
        this.setTip(ExecutionStatus.ERROR, tip);
    }

    private void setFailTip(String tip) {
        this.setTip(ExecutionStatus.FAILED, tip);
    }

    /**
     * Records a failure with a title and a detailed message, removing any tip so
     * jdugeSaveResultStatus shows the message dialog.
     */
    private void setFailMessage(String title, String message) {
        IPageCache pageCache = this.getPageCache();
        pageCache.put(CACHEKEY_STATUS, String.valueOf(ExecutionStatus.FAILED.getValue()));
        pageCache.put(CACHEKEY_MSG_TITLE, title);
        pageCache.put(CACHEKEY_MSG, message);
        pageCache.remove(CACHEKEY_TIP);
    }

    private void setCompleted(String tip) {
        this.setTip(ExecutionStatus.COMPLETED, tip);
    }

    /**
     * Writes the status and its tip together; the status is stored as the enum's integer value in
     * string form and parsed back by getExecutionStatus.
     */
    private void setTip(ExecutionStatus executionStatus, String tip) {
        IPageCache pageCache = this.getPageCache();
        pageCache.put(CACHEKEY_STATUS, String.valueOf(executionStatus.getValue()));
        pageCache.put(CACHEKEY_TIP, tip);
    }

    private String getTip() {
        return this.getPageCache().get(CACHEKEY_TIP);
    }

    private void showMessage() {
        IPageCache pageCache = this.getPageCache();
        this.getView().showMessage(pageCache.get(CACHEKEY_MSG_TITLE), pageCache.get(CACHEKEY_MSG), MessageTypes.Default);
    }

    /**
     * Written by the save thread; showProgressLoading reads both on the next tick.
     */
    private void setProgressLoading(String msg, int progress) {
        IPageCache pageCache = this.getPageCache();
        pageCache.put(CACHEKEY_LOADDINGMSG, msg);
        pageCache.put(CACHEKEY_PROGRESS, String.valueOf(progress));
    }

    /**
     * Falls back to the default analysing text and 0 when the save thread has written nothing yet.
     */
    private void showProgressLoading() {
        IPageCache pageCache = this.getPageCache();
        String message = pageCache.get(CACHEKEY_LOADDINGMSG);
        message = StringUtils.isBlank(message) ? ResManager.loadKDString("正在分析...", "EigenValueCalcPlugin_6", "mmc-phm-formplugin") : message;
        String progressStr = pageCache.get(CACHEKEY_PROGRESS);
        int progress = StringUtils.isBlank(progressStr) ? 0 : Integer.parseInt(progressStr);
        this.getView().showProgressLoading(new LocaleString(message), progress);
    }

    /**
     * Removes every key the save thread writes, so a new save run starts as executing with no
     * leftover text or progress.
     */
    private void clearSaveResultCache(IPageCache pageCache) {
        pageCache.remove(CACHEKEY_LOADDINGMSG);
        pageCache.remove(CACHEKEY_MSG);
        pageCache.remove(CACHEKEY_MSG_TITLE);
        pageCache.remove(CACHEKEY_TIP);
        pageCache.remove(CACHEKEY_STATUS);
        pageCache.remove(CACHEKEY_PROGRESS);
    }

}
