/*
 * Drives a spreadsheet fill-in form. It loads a data template (phm_billtemp) and the current
 * user's newest fill record (phm_filldata_history), then turns the template's setting record into
 * header, column, index, template-formula, formula and data-area configuration, each kept as JSON
 * in the page cache under its class name. Each cell edit posted by the sheet then goes, in order,
 * through type validation, an SQL lookup that fills value columns from index columns, recursive
 * template formulas and an optional one-row append. Save, submit and audit first ask the client
 * for the sheet JSON, passing a name that matches the method here that takes it; unsubmit works
 * only on the stored record. The page cache is the shared state between calls, so the loading
 * steps that fill it must run before any edit handling reads it.
 */
package kd.mmc.phm.formplugin.bizmodel.billtemp;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.tools.Column;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.EnableEnum;
import kd.mmc.phm.common.StatusEnum;
import kd.mmc.phm.common.enums.FieldType;
import kd.mmc.phm.common.info.BillColumnInfo;
import kd.mmc.phm.common.info.BillHeadInfo;
import kd.mmc.phm.common.info.DataAreaInfo;
import kd.mmc.phm.common.info.DataTempColumnInfo;
import kd.mmc.phm.common.info.FormulaColumnInfo;
import kd.mmc.phm.common.info.IndexCol;
import kd.mmc.phm.common.info.IndexColumnInfo;
import kd.mmc.phm.common.spread.SpreadUtils;
import kd.mmc.phm.common.spread.model.Cell;
import kd.mmc.phm.common.spread.model.CellBorderStyle;
import kd.mmc.phm.common.spread.model.CellStyle;
import kd.mmc.phm.common.spread.model.FormulaCell;
import kd.mmc.phm.common.util.VersionRuleUtils;
import kd.mmc.phm.common.util.datatemp.TableLineConfigUnits;
import kd.mmc.phm.formplugin.bizmodel.spread.AbstractReportPlugin;
import kd.mmc.phm.formplugin.bizmodel.spread.SpreadDataModel;

/**
 * 模板数据用户填写页面
 */
public class WorkStationBillPlugin extends AbstractReportPlugin {
  private static final Log log = LogFactory.getLog(WorkStationBillPlugin.class);
  /**
   * Prefix for ORM query keys. For example, newDynamicObject uses
   * "WorkStationBillPlugin.queryTemplate".
   */
  protected static final String algoKey = WorkStationBillPlugin.class.getSimpleName() + ".";

  /**
   * Model field keys. showDatas fills them from the template record and from custom parameters.
   */
  protected static final String RESOURCENUMBER = "resnumber";
  protected static final String RESOURCENAME = "resname";
  protected static final String CREATEORG = "createorg";
  protected static final String BIZTYPE = "biztype";
  protected static final String BILLTEMPTYPE = "billtemptype";
  protected static final String SEAT = "seat";
  protected static final String ROLE = "role";
  protected static final String CTRLSTRATEGY = "ctrlstrategy";
  protected static final String DATATABLES = "datatables";
  protected static final String BILLTEMPS = "billtemps";
  /**
   * Entity names: the per-user fill records that are saved, submitted and audited, and the data
   * template they are filled from.
   */
  protected static final String ENTITY_HISTORY = "phm_filldata_history";
  protected static final String ENTITY_TEMP = "phm_billtemp";
  protected static final String RESOURCE = "resource";
  /**
   * Used both as the field that holds sheet JSON on template and fill records and as the
   * page-cache key where cacheSpreadJsonString keeps the converted sheet, which getCellValue
   * reads.
   */
  protected static final String SPREADJSON_TAG = "spreadjson_tag";
  /**
   * Page-cache flag set to "true" by getDataTemp when an existing fill record is reused. showDatas
   * then restores the audit fields, and updateHeadInfo skips recomputing header formulas.
   */
  protected static final String ISHISTORY = "isHistory";

  /**
   * Page-cache keys seeded by getDataTemp. askExecute treats rows below the cached REALROW as
   * protected from deletion.
   */
  protected static final String REALROW = "realrow";
  protected static final String REALCOL = "realcol";
  /**
   * TEMPLATETYPE caches the template's tempclassify; the value "1" turns on the one-row append in
   * appendNewOneRow. CELLCONFID caches cellconf_id.
   */
  protected static final String TEMPLATETYPE = "templateType";
  protected static final String CELLCONFID = "cellConfid";

  /**
   * Audit field keys. They also name the page-cache entries that carry a reused record's creator
   * and timestamps from getDataTemp to showDatas.
   */
  protected static final String CREATOR = "creator";
  protected static final String CREATETIME = "createtime";
  protected static final String MODIFIER = "modifier";
  protected static final String MODIFYTIME = "modifytime";

  /**
   * VERSIONNUMBER receives the generated number after the first save or submit. VERSIONRULE is
   * stored on new records when a rule applies.
   */
  protected static final String VERSIONNUMBER = "versionnumber";
  protected static final String VERSIONRULE = "versionrule";

  /**
   * Registers the float menu so that itemClick receives its "floatmenuitemap" key, which toggles
   * the dimension panel.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void registerListener(EventObject e) {
    super.registerListener(e);
    this.addItemClickListeners("floatmenuap");
  }

  /**
   * Key of the spread control. The base plugin and the SpreadDataModel built below both address
   * the sheet through it.
   */
  @Override
  protected String getSpreadKey() {
    return "spreadap";
  }

  /**
   * Supplies a sheet model that overrides two client callbacks: cell edits run the edit pipeline,
   * and deleteRow requests are checked against the protected rows.
   */
  @Override
  protected SpreadDataModel getSpreadDataModelService() {
    return new SpreadDataModel(this, this.getSpreadKey()) {
      // The base update runs first. After that, each posted cell map gives its column, row and
      // value under the keys "c", "r" and "v" to the steps below.
      @SuppressWarnings("unchecked")
      @Override
      public void updateCellValue(SpreadEvent event) {
        super.updateCellValue(event);
        SpreadPostDataInfo postData = event.getPostData();
        List<LinkedHashMap<String, Object>> values = postData.getValues();

        // 逐个处理本次修改的单元格
        for (LinkedHashMap<String, Object> value : values) {
          // 验证录入数据类型是否与定义的列类型一致
          if (!validatData(value)) {
            // A cell that fails validation skips the lookup, template formulas and row append, so
            // bad input never reaches SQL or formula execution.
            continue;
          }
          // 根据取数设置单元格值
          updateIndexCells(value);
          // 业务取数
          if (!(plugin instanceof DataTempPreviewPlugin)) {
            // The template-formula step is left out when the host plugin is a
            // DataTempPreviewPlugin; the index lookup and row append still run.
            updateDataTempCells(value);
          }
          // 需在最后调用，最后一行新增一个空白行
          appendNewOneRow(value);
        }
      }

      // Handles client invoke requests. Only requests whose "data" is a list of row indexes get
      // the row checks and the row-count bookkeeping; any other request goes straight to the base.
      @Override
      public void askExecute(SpreadEvent event) {
        LinkedHashMap<String, Object> invokeParams = event.getPostData().getInvokeParams();
        if (invokeParams != null && !invokeParams.isEmpty()) {
          String method = (String) invokeParams.get("method");
          Object data = invokeParams.get("data");
          if (data instanceof List<?>) {
            List<Integer> list = (List<Integer>) data;
            if (StringUtils.equals("deleteRow", method)) {
              String realRowText = WorkStationBillPlugin.this.getView().getPageCache().get(REALROW);
              // With no cached REALROW the limit is 0, so every row may be deleted. With REALROW
              // "5", a selection of [3, 7] is refused because 3 < 5; the base is then never called
              // and nothing is deleted.
              int realRow = 0;
              if (StringUtils.isNotEmpty(realRowText)) {
                realRow = Integer.parseInt(realRowText);
              }
              for (int row : list) {
                if (row < realRow) {
                  WorkStationBillPlugin.this.getView().showTipNotification(ResManager.loadKDString("\u9009\u4e2d\u7684\u884c\u5305\u62ec\u6a21\u677f\u884c\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "WorkStationBillPlugin_0", "mmc-phm-formplugin", new Object[0]));
                  return;
                }
              }
            }

            // The base performs the request first; the cached count is adjusted only after it
            // returns.
            super.askExecute(event);
            // 更新行
            String rowCountText = WorkStationBillPlugin.this.getView().getPageCache().get("rowCount");
            // Keeps the cached row count equal to the sheet after a delete, so appendRows starts
            // at the right index. For example, rowCount "12" with rows [7, 8] deleted becomes
            // "10". Other methods leave the count unchanged.
            if (StringUtils.equals("deleteRow", method) && StringUtils.isNotEmpty(rowCountText)) {
              int rowCount = Integer.parseInt(rowCountText);
              WorkStationBillPlugin.this.getView().getPageCache().put("rowCount", Integer.toString(rowCount - list.size()));
            }
          } else {
            super.askExecute(event);
          }
        }
      }
    };
  }

  /** 加载数据模板及其表头表列设置，填充表格格式与数据 **/
  @Override
  public void afterCreateNewData(EventObject e) {
    // 1. 获取数据模版定义信息
    DynamicObject billTemp = getDataTemp();
    // 2. 获取表头表列定义信息
    DynamicObject tempSetObj = getTempSetting(billTemp.getLong("tempconf_id"));
    // 3. 解析数据模版
    resolveDataTemp(tempSetObj);
    // 4. 加载数据
    showDatas(billTemp);
    // 5. 表头公式
    updateHeadInfo();
    // 6.表列锁定
    lockHeadCells();
  }

  /**
   * Save, submit and audit don't persist anything here. They request the sheet JSON under a string
   * that matches the name of the method below that accepts it. Unsubmit acts at once on the stored
   * record.
   */
  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String key = evt.getItemKey();
    switch (key) {
      case "floatmenuitemap":
        clickFloatShowOrHide();
        break;
      case "save":
        getSpreadContainer().getSpreadJson("actionSave");
        break;
      case "submit":
        getSpreadContainer().getSpreadJson("actionSubmit");
        break;
      case "audit":
        getSpreadContainer().getSpreadJson("actionAudit");
        break;
      // Unlike the other actions, unsubmit does not fetch the client sheet, so on-screen edits are
      // not part of what it writes.
      case "unsubmit":
        actionUnSubmit();
        break;
      default:
        break;
    }
  }

  /**
   * 增行的时候，需要锁定取数列单元格，并设置公式列公式
   * 
   * @param count 增行数
   */
  @Override
  public void appendRows(int count) {
    // The base adds the rows; this method then locks and styles the new rows' template-output,
    // index-value and formula cells, and gives each formula cell the column's formula.
    super.appendRows(count);
    // The cached count is the index of the first new row. For example, rowCount "10" with count 2
    // fills rows 10 and 11 and stores "12".
    int rowIndex = getRowCount();
    List<Cell> cells = new ArrayList<Cell>(8);
    List<DataTempColumnInfo> dataTempColumnInfoList = (List<DataTempColumnInfo>) getListFromCache(DataTempColumnInfo.class);
    List<IndexColumnInfo> indexColumnInfoList = (List<IndexColumnInfo>) getListFromCache(IndexColumnInfo.class);
    List<FormulaColumnInfo> formulaColumnInfoList = (List<FormulaColumnInfo>) getListFromCache(FormulaColumnInfo.class);
    List<FormulaCell> formulaCellList = new ArrayList<FormulaCell>(8);
    // The column configuration comes from the page cache. If the template had no setting record,
    // all three lists are empty, so rows are added but nothing is locked or given a formula.
    int newRowCount = rowIndex + count;
    for (int i = rowIndex; i < newRowCount; i++) {
      for (DataTempColumnInfo dataTempColumnInfo : dataTempColumnInfoList) {
        IndexCol output = dataTempColumnInfo.getOutput();
        Cell cell = new Cell(i, output.getCol());
        cells.add(cell);
      }
      for (IndexColumnInfo indexColumnInfo : indexColumnInfoList) {
        List<IndexCol> indexValueList = indexColumnInfo.getIndexValueCols();
        for (IndexCol indexValue : indexValueList) {
          Cell cell = new Cell(i, indexValue.getCol());
          cells.add(cell);
        }
      }

      // Every new row gets the same formula string exactly as it was cached by
      // dealColumnInfoByFormula.
      for (FormulaColumnInfo formulaColumnInfo : formulaColumnInfoList) {
        String formula = formulaColumnInfo.getFormula();
        IndexCol formulaCol = formulaColumnInfo.getFormulaCol();
        Cell cell = new Cell(i, formulaCol.getCol());
        cells.add(cell);

        FormulaCell formulaCell = new FormulaCell(i, formulaCol.getCol(), formula);
        formulaCellList.add(formulaCell);
      }
    }

    // Cells of all three kinds are styled in one call and all formulas are set in one call, rather
    // than once per row.
    this.lockCells(cells);
    getSpreadContainer().setFormula(formulaCellList);

    // Must be stored after appending, or the next append, including the one from appendNewOneRow,
    // would reuse the same row indexes.
    getView().getPageCache().put("rowCount", Integer.toString(newRowCount));
  }

  /**
   * Saves the sheet to the fill record with the saved status. The save is blocked while any
   * validated cell is still recorded as failing.
   */
  @SuppressWarnings("unchecked")
  public void actionSave(String spreadJson) {
    // 系统检查录入数据有无不符合定义的数据类型的数据，有则返回前台，提示不能保存。
    String noPass = getView().getPageCache().get("NOPASS");
    // NOPASS holds only the cell positions whose column has field logic "5" and whose value failed
    // validatData. For example, '["C5"]' makes the exception message start with "[C5]". An empty
    // set lets the save go ahead.
    if (StringUtils.isNotEmpty(noPass)) {
      Set<String> noPassCol = SerializationUtils.fromJsonString(noPass, Set.class);
      if (noPassCol.size() != 0) {
        throw new KDBizException(noPassCol.toString() + ResManager.loadKDString("\u516c\u5f0f\u8ba1\u7b97\u51fa\u9519\u3002", "WorkStationBillPlugin_1", "mmc-phm-formplugin", new Object[0]));
      }
    }

    // The template id comes from the "resource" custom parameter. saveHistory only uses it when it
    // has to create a new record.
    Object templateId = this.getView().getFormShowParameter().getCustomParam(RESOURCE);

    // 保存单据
    String convertSpreadJson = SpreadUtils.convertSpreadJson(spreadJson);
    // The converted JSON is parsed into a map so resetSpreadJson can rework the dynamic-row
    // layout. That method returns the string that is then stored.
    Map<String, Object> spreadMap = SerializationUtils.fromJsonString(convertSpreadJson, HashMap.class);
    // 针对“动态行”设置模板进行重置
    convertSpreadJson = resetSpreadJson(spreadMap);
    saveHistory(convertSpreadJson, templateId);
    this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f", "WorkStationBillPlugin_2", "mmc-phm-formplugin", new Object[0]));
  }

  /**
   * Same gate and JSON preparation as actionSave, but it writes the submit status and also sets
   * the model status itself.
   */
  @SuppressWarnings("unchecked")
  public void actionSubmit(String spreadJson) {
    // 系统检查录入数据有无不符合定义的数据类型的数据，有则返回前台，提示不能保存。
    String noPass = getView().getPageCache().get("NOPASS");
    if (StringUtils.isNotEmpty(noPass)) {
      Set<String> noPassCol = SerializationUtils.fromJsonString(noPass, Set.class);
      if (noPassCol.size() != 0) {
        throw new KDBizException(noPassCol.toString() + ResManager.loadKDString("\u516c\u5f0f\u8ba1\u7b97\u51fa\u9519\u3002", "WorkStationBillPlugin_1", "mmc-phm-formplugin", new Object[0]));
      }
    }

    DynamicObject dynamicObject;
    Object templateId = this.getView().getFormShowParameter().getCustomParam(RESOURCE);

    // A history id of 0 means no fill record is linked to the page yet, so the submit creates one;
    // otherwise the linked record is updated.
    long historyId = (long) this.getModel().getValue("history");

    String convertSpreadJson = SpreadUtils.convertSpreadJson(spreadJson);
    Map<String, Object> spreadMap = SerializationUtils.fromJsonString(convertSpreadJson, HashMap.class);
    // 针对“动态行”设置模板进行重置
    convertSpreadJson = resetSpreadJson(spreadMap);
    // A newly created record passes its id, generated number, creator and create time back to the
    // model. Later saves then update that record instead of inserting another one.
    if (historyId == 0) {
      dynamicObject = newDynamicObject(convertSpreadJson, templateId);
      // 生成一条新的数据，直接设置状态为已提交
      dynamicObject.set("status", StatusEnum.SUBMIT.getValue());
      SaveServiceHelper.save(new DynamicObject[] {dynamicObject});

      this.setHistortyId(dynamicObject.getLong("id"));
      this.getModel().setValue(VERSIONNUMBER, dynamicObject.get("number"));
      this.getModel().setValue(CREATOR, dynamicObject.get(CREATOR));
      this.getModel().setValue(CREATETIME, dynamicObject.get(CREATETIME));
    } else {
      // The update path writes only JSON, audit fields and status onto the existing id; the number
      // and creation data stay as they were.
      dynamicObject = getUpdateDynamicObject(convertSpreadJson, historyId);
      dynamicObject.set("status", StatusEnum.SUBMIT.getValue());
      SaveServiceHelper.update(dynamicObject);

      this.getModel().setValue(MODIFIER, dynamicObject.get(MODIFIER));
      this.getModel().setValue(MODIFYTIME, dynamicObject.get(MODIFYTIME));
    }
    // 提交后数据状态变为已提交
    this.setStatus(StatusEnum.SUBMIT.getValue());

    this.getView().showSuccessNotification(ResManager.loadKDString("\u63d0\u4ea4\u6210\u529f\u3002", "WorkStationBillPlugin_3", "mmc-phm-formplugin", new Object[0]));
  }

  /**
   * Reverts a submitted record to the saved status. It works from the stored record, so the
   * on-screen sheet is not read.
   */
  protected void actionUnSubmit() {
    long historyId = (long) this.getModel().getValue("history");
    QFilter qFilter = new QFilter("id", "=", historyId);
    DynamicObject dynamicObject = QueryServiceHelper.queryOne(ENTITY_HISTORY, "id,status,spreadjson_tag", qFilter.toArray());
    // A missing record, for example when history is still 0, gets the same tip as a record in the
    // wrong status.
    if (dynamicObject == null) {
      this.getView().showTipNotification(ResManager.loadKDString("\u53ea\u80fd\u64a4\u9500\u6570\u636e\u72b6\u6001\u4e3a\u5df2\u63d0\u4ea4\u7684\u3002", "WorkStationBillPlugin_4", "mmc-phm-formplugin", new Object[0]));
      return;
    }
    String stauts = dynamicObject.getString("status");
    if (!StringUtils.equals("B", stauts)) {
      this.getView().showTipNotification(ResManager.loadKDString("\u53ea\u80fd\u64a4\u9500\u6570\u636e\u72b6\u6001\u4e3a\u5df2\u63d0\u4ea4\u7684\u3002", "WorkStationBillPlugin_4", "mmc-phm-formplugin", new Object[0]));
      return;
    }

    // The stored sheet JSON is written back unchanged while the status changes.
    dynamicObject = getUpdateDynamicObject(dynamicObject.getString(SPREADJSON_TAG), historyId);
    // Only records whose stored status is "B" reach this point; any other value returns after the
    // tip.
    dynamicObject.set("status", StatusEnum.SAVE.getValue());
    SaveServiceHelper.update(dynamicObject);
    // 撤销后数据状态变为已保存
    this.setStatus(StatusEnum.SAVE.getValue());

    this.getView().showSuccessNotification(ResManager.loadKDString("\u64a4\u9500\u6210\u529f\u3002", "WorkStationBillPlugin_5", "mmc-phm-formplugin", new Object[0]));
  }

  /**
   * Audits the linked record. Like unsubmit it requires stored status "B"; the JSON passed from
   * the client is not written.
   */
  @SuppressWarnings("unchecked")
  public void actionAudit(String spreadJson) {
    long historyId = (long) this.getModel().getValue("history");
    QFilter qFilter = new QFilter("id", "=", historyId);
    DynamicObject history = QueryServiceHelper.queryOne(ENTITY_HISTORY, "id,status", qFilter.toArray());
    if (history == null) {
      this.getView().showTipNotification(ResManager.loadKDString("\u53ea\u80fd\u5ba1\u6838\u6570\u636e\u72b6\u6001\u4e3a\u5df2\u63d0\u4ea4\u7684\u3002", "WorkStationBillPlugin_6", "mmc-phm-formplugin", new Object[0]));
      return;
    }
    String stauts = history.getString("status");
    if (!StringUtils.equals("B", stauts)) {
      this.getView().showTipNotification(ResManager.loadKDString("\u53ea\u80fd\u5ba1\u6838\u6570\u636e\u72b6\u6001\u4e3a\u5df2\u63d0\u4ea4\u7684\u3002", "WorkStationBillPlugin_6", "mmc-phm-formplugin", new Object[0]));
      return;
    }

    // The full record is loaded rather than queried with a few fields, so its stored sheet JSON is
    // available when the sheet is rebuilt after the audit.
    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(historyId, ENTITY_HISTORY);
    dynamicObject.set(MODIFIER, Long.parseLong(RequestContext.get().getUserId()));
    dynamicObject.set(MODIFYTIME, new Date());
    // 审核数据
    dynamicObject.set("status", StatusEnum.AUDIT.getValue());
    // The update runs in its own new transaction. setStatus sits inside the try, so the model
    // status changes only when the update did not throw.
    try (TXHandle txHandle = TX.requiresNew()) {
      try {
        SaveServiceHelper.update(dynamicObject);
        this.setStatus(StatusEnum.AUDIT.getValue());
      } catch (Exception ex) {
        // On failure the new transaction is rolled back and the error is rethrown with the
        // original message as the format argument, so the success notice and the rebuild below are
        // skipped.
        txHandle.markRollback();

        throw new KDBizException(ex, new ErrorCode("", ResManager.loadKDString("\u5ba1\u6838\u5931\u8d25\uff1a%s", "WorkStationBillPlugin_7", "mmc-phm-formplugin", new Object[0])), new Object[] {ex.getMessage()});
      }
    }

    // After success the sheet is rebuilt from the stored JSON, which replaces any edits on screen
    // that were never saved.
    this.getView().showSuccessNotification(ResManager.loadKDString("\u5ba1\u6838\u6210\u529f\u3002", "WorkStationBillPlugin_8", "mmc-phm-formplugin", new Object[0]));
    // 设置spreadjson
    this.getSpreadContainer().rebuildSpread(dynamicObject.getString(SPREADJSON_TAG));
  }

  /**
   * 保存加工数据
   * 
   * @param spreadJson spreadjson数据
   * @param templateId 数据模板ID
   */
  protected void saveHistory(String spreadJson, Object templateId) {
    // Inserts a fill record when none is linked (history 0) and updates the linked one otherwise.
    // In both cases the record gets the saved status.
    long historyId = (long) this.getModel().getValue("history");
    if (historyId == 0) {
      DynamicObject dynamicObject = newDynamicObject(spreadJson, templateId);
      dynamicObject.set("status", StatusEnum.SAVE.getValue());
      // SaveServiceHelper.save assigns the id. Storing it in the model turns the next save into an
      // update instead of a second insert.
      SaveServiceHelper.save(new DynamicObject[] {dynamicObject});

      this.setHistortyId(dynamicObject.getLong("id"));
      this.getModel().setValue(VERSIONNUMBER, dynamicObject.get("number"));
      this.getModel().setValue(CREATOR, dynamicObject.get(CREATOR));
      this.getModel().setValue(CREATETIME, dynamicObject.get(CREATETIME));
    } else {
      DynamicObject dynamicObject = getUpdateDynamicObject(spreadJson, historyId);
      dynamicObject.set("status", StatusEnum.SAVE.getValue());
      SaveServiceHelper.update(dynamicObject);

      this.getModel().setValue(MODIFIER, dynamicObject.get(MODIFIER));
      this.getModel().setValue(MODIFYTIME, dynamicObject.get(MODIFYTIME));
    }
    // 保存后数据状态变为已保存
    this.getModel().setValue("status", "A");
  }

  /**
   * Builds a record that carries only the primary key, sheet JSON, modifier and modify time, plus
   * whatever the caller sets afterwards; the stored record is not read. The modifier is the
   * current user id parsed as a long.
   */
  protected DynamicObject getUpdateDynamicObject(String spreadJson, long historyId) {
    DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY_HISTORY), historyId);
    dynamicObject.set(SPREADJSON_TAG, spreadJson);
    dynamicObject.set(MODIFIER, Long.parseLong(RequestContext.get().getUserId()));
    dynamicObject.set(MODIFYTIME, new Date());
    return dynamicObject;
  }

  /**
   * Builds an unsaved fill record for the template. createorg, ctrlstrategy and the template's
   * version rule come from a one-row query; number and name start as the template id; a version
   * rule, when one applies, replaces them.
   */
  protected DynamicObject newDynamicObject(String spreadJson, Object templateId) {
    final DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY_HISTORY));
    dynamicObject.set("template", templateId);
    QFilter[] filters = new QFilter[1];
    filters[0] = new QFilter("id", "=", templateId);

    long templateVersionRuleId = 0; //数据模板上的版本规则
    // The query is limited to one row and closed by try-with-resources. Row indexes follow the
    // select list, so index 2 is versionrule. If no template row is found, the rule stays 0.
    try (DataSet dataSet = ORM.create().queryDataSet(algoKey + "queryTemplate", ENTITY_TEMP, "createorg, ctrlstrategy, versionrule", filters, null, 1)) {
      if (dataSet.hasNext()) {
        Row row = dataSet.next();
        dynamicObject.set("createorg", row.get(0));
        dynamicObject.set("ctrlstrategy", row.get(1));
        templateVersionRuleId = row.getLong(2);
      }
    }

    // For example, a template id of 1001 gives the number "1001" and the name "1001" when no
    // version rule applies.
    dynamicObject.set("number", String.valueOf(templateId));
    dynamicObject.set("name", String.valueOf(templateId));
    dynamicObject.set("spreadjson_tag", spreadJson);
    dynamicObject.set("enable", EnableEnum.ENABLE.getValue());

    dynamicObject.set(CREATOR, Long.parseLong(RequestContext.get().getUserId()));
    dynamicObject.set(CREATETIME, new Date());
    // The rule choice depends only on whether "globalrule" was passed. When it is passed,
    // "versionRule" must be passed too: a missing value turns into the text "null", and parseLong
    // throws.
    Object useGlobalObj = this.getView().getFormShowParameter().getCustomParam("globalrule");
    long versionRuleId; //最终使用的版本规则
    if (useGlobalObj != null) {
      Object processVersionRuleIdObj = this.getView().getFormShowParameter().getCustomParam("versionRule");
      long processVersionRuleId = Long.parseLong(String.valueOf(processVersionRuleIdObj));
      boolean useGlobal = (boolean) useGlobalObj;
      // Examples: useGlobal true uses the passed rule; useGlobal false with template rule 7 uses
      // 7; useGlobal false with template rule 0 uses the passed rule. Without "globalrule" the
      // template rule is used, even when it is 0.
      if (useGlobal || templateVersionRuleId == 0) {
        // 使用全局规则，或数据模板未设定版本规则时，取传入的版本规则
        versionRuleId = processVersionRuleId;
      } else {
        versionRuleId = templateVersionRuleId;
      }
    } else {
      // 未传入全局规则参数时，取数据模板上的版本规则
      versionRuleId = templateVersionRuleId;
    }

    // 存在版本规则时按规则计算业务周期并生成编号，失败时界面提示
    if (versionRuleId != 0) {
      // The name is copied from the number only after fillNumberByRule has replaced it, so both
      // carry the rule-based number.
      try {
        dynamicObject.set(VERSIONRULE, versionRuleId);
        this.fillNumberByRule(dynamicObject, versionRuleId);
        dynamicObject.set("name", dynamicObject.getString("number"));
      } catch (KDBizException kde) {
        // Only KDBizException is caught. The record is then returned with the rule id set and, if
        // the failure happened before the number was set, the template-id number, so the caller
        // still saves it. Other exceptions propagate.
        log.warn(kde.getMessage(), kde);
        getView().showErrorNotification(kde.getMessage());
      }
    }

    return dynamicObject;
  }

  /**
   * 按版本规则计算业务周期，填充起止时间及编号
   * 
   * @param history 填报数据
   * @param versionRuleId 版本规则ID
   */
  private void fillNumberByRule(DynamicObject history, long versionRuleId) {
    // computePeriod turns the rule into a start and end time. Both are stored on the record and
    // passed to getNumber, which builds the record number.
    DynamicObject versionRule = BusinessDataServiceHelper.loadSingle(versionRuleId, "phm_versionrule");
    Tuple<Date, Date> tuple = VersionRuleUtils.computePeriod(versionRule);
    Date previousTime = tuple.item1;
    Date nextTime = tuple.item2;
    history.set("starttime", previousTime);
    history.set("endtime", nextTime);

    history.set("number", VersionRuleUtils.getNumber(versionRule, previousTime, nextTime));
  }

  /**
   * Returns this page's id to the parent view when the form closes.
   */
  @Override
  public void beforeClosed(BeforeClosedEvent e) {
    super.beforeClosed(e);
    String pageId = getView().getPageId();

    Map<String, Object> map = new HashMap<String, Object>(1);
    map.put("pageId", pageId);
    getView().returnDataToParent(map);
  }

  /**
   * The panel starts with an empty cache entry, and anything other than "false" takes the hide
   * branch. So the first click hides the panel, and the flag then alternates between "false" and
   * "true".
   */
  protected void clickFloatShowOrHide() {
    String isShow = getPageCache().get("isFieldsShow");
    if (StringUtils.equals("false", isShow)) {
      getView().setVisible(Boolean.TRUE, new String[] {"pagedimspanel"});
      getPageCache().put("isFieldsShow", "true");
    } else {
      getView().setVisible(Boolean.FALSE, new String[] {"pagedimspanel"});
      getPageCache().put("isFieldsShow", "false");
    }
  }

  /**
   * Fills the sheet and header fields from the template, which getDataTemp may already have loaded
   * with the user's saved JSON. It must run after getDataTemp, whose page-cache entries it reads.
   */
  @SuppressWarnings("unchecked")
  protected void showDatas(DynamicObject billTemp) {
    // 加载角色
    Object role = this.getView().getFormShowParameter().getCustomParam(ROLE);
    // The "role" parameter is a JSON list. Its elements are set on the multi-value role field as
    // an array.
    if (role != null) {
      List<Object> list = SerializationUtils.fromJsonStringToList(role.toString(), Object.class);
      this.getModel().setValue(ROLE, list.toArray());
    }
    // 读取席位参数
    this.getView().getFormShowParameter().getCustomParam(SEAT);
    // 形式化加载数据
    String spreadJson = billTemp.getString(SPREADJSON_TAG);
    // Saved or template JSON is loaded first; buildSpreadByTemplate then lays the template over
    // it. Without JSON only the template layout is applied.
    if (StringUtils.isNotEmpty(spreadJson)) {
      // 直接加载spreadjson数据
      this.getSpreadContainer().rebuildSpread(spreadJson);
    }
    // 按照模板重构spread页面,防止数据错行
    buildSpreadByTemplate(billTemp);

    // The template's "group" value goes into the bill template type field.
    this.getModel().setValue(RESOURCENUMBER, billTemp.get("number"));
    this.getModel().setValue(RESOURCENAME, billTemp.get("name"));
    this.getModel().setValue(CREATEORG, billTemp.get(CREATEORG));
    this.getModel().setValue(BIZTYPE, billTemp.get(BIZTYPE));
    this.getModel().setValue(BILLTEMPTYPE, billTemp.get("group"));
    this.getModel().setValue(CTRLSTRATEGY, billTemp.get(CTRLSTRATEGY));
    this.getModel().setValue(DATATABLES, billTemp.get(DATATABLES));
    this.getModel().setValue(BILLTEMPS, billTemp.get(BILLTEMPS));
    // 版本规则、版本号，不使用默认
    Object versionRule = this.getView().getFormShowParameter().getCustomParam("versionRule");
    Object versionNumber = this.getView().getFormShowParameter().getCustomParam("versionNumber");
    this.getModel().setValue(VERSIONRULE, versionRule);
    this.getModel().setValue(VERSIONNUMBER, versionNumber);

    // Only a reused record restores creator and timestamps. The dates were cached as JSON by
    // getDataTemp and are read back as Date.
    String isHistory = getView().getPageCache().get(ISHISTORY);
    // 加载数据更新基础单，创建信息取历史单中信息
    if (StringUtils.equals("true", isHistory)) {
      String creator = getView().getPageCache().get(CREATOR);
      if (StringUtils.isNotEmpty(creator)) {
        this.getModel().setValue(CREATOR, Long.parseLong(creator));
      }
      String createTime = getView().getPageCache().get(CREATETIME);
      if (StringUtils.isNotEmpty(createTime)) {
        this.getModel().setValue(CREATETIME, SerializationUtils.fromJsonString(createTime, Date.class));
      }

      String modifier = getView().getPageCache().get(MODIFIER);
      if (StringUtils.isNotEmpty(modifier)) {
        this.getModel().setValue(MODIFIER, Long.parseLong(modifier));
      }
      String modifyTime = getView().getPageCache().get(MODIFYTIME);
      if (StringUtils.isNotEmpty(modifyTime)) {
        this.getModel().setValue(MODIFYTIME, SerializationUtils.fromJsonString(modifyTime, Date.class));
      }
    }
  }

  /**
   * Loads the template named by the "resource" parameter and picks the current user's newest fill
   * record for it. It then seeds the page cache that later steps read. It returns null without
   * that parameter.
   */
  protected DynamicObject getDataTemp() {
    Object resourceId = this.getView().getFormShowParameter().getCustomParam(RESOURCE);
    if (resourceId == null) {
      return null;
    }
    DynamicObject dataTemp = BusinessDataServiceHelper.loadSingle(resourceId, ENTITY_TEMP);

    QFilter qFilter = new QFilter("template", "=", resourceId);
    // 获取当前用户的模板数据
    qFilter.and(new QFilter(CREATOR, "=", Long.parseLong(RequestContext.get().getUserId())));
    // 按创建时间、修改时间降序排列，取最新一条
    DynamicObject[] dataTemps = BusinessDataServiceHelper.load(ENTITY_HISTORY, "id,status,spreadjson_tag,createtime,creator.id,modifier.id,modifytime", qFilter.toArray(), "createtime desc, modifytime desc");
    // With no earlier record the status is set to "A" and no history id is set, so the first save
    // or submit creates a record.
    if (dataTemps == null || dataTemps.length == 0) {
      // 缺省数据不存在则新建为暂存状态
      this.setStatus("A");
    } else {
      // Records are sorted by create time and then modify time, both descending, so index 0 is the
      // newest.
      DynamicObject history = dataTemps[0];
      boolean useHistory = true;
      // When versioning is enabled and the newest record falls outside the rule's current period,
      // that record is moved to the audit status and the page starts empty with status "A".
      if (dataTemp.getBoolean("isenableversion")) {
        Date createTime = history.getDate(CREATETIME);
        Tuple<Date, Date> tuple = VersionRuleUtils.computePeriod(dataTemp.getDynamicObject(VERSIONRULE));
        // The record counts as new when its create time is at or after the period end, or at or
        // before the period start; only a time strictly between the two keeps it.
        boolean isNew = !createTime.before(tuple.item2) || !createTime.after(tuple.item1);
        if (log.isInfoEnabled()) {
          log.info("[VersionRuleUtils] \u5224\u65ad\u662f\u5426\u5f00\u59cb\u65b0\u7684\u5468\u671f--> createTime: {}, isNew: {}", createTime, isNew);
        }
        if (isNew) {
          useHistory = false;
          history.set("status", StatusEnum.AUDIT.getValue());
          SaveServiceHelper.update(history);
          this.setStatus("A");
        }
      }

      // The reused record supplies status, id and JSON. The JSON is put on the template object so
      // showDatas rebuilds the user's sheet instead of the bare template.
      if (useHistory) {
        this.setStatus(history.getString("status"));
        this.setHistortyId(history.getLong("id"));
        String spreadjson_tag = history.getString(SPREADJSON_TAG);
        dataTemp.set(SPREADJSON_TAG, spreadjson_tag);
        // 提取行，减少获取sheet的复杂度
        Map<String, Object> sheetData = SpreadUtils.getSheetData(spreadjson_tag);
        // When the saved sheet reports a rowCount, it replaces REALROW. The delete guard and
        // appendRows then both start from the saved sheet's row count.
        Object rowCount = sheetData.get("rowCount");
        if (rowCount != null) {
          dataTemp.set(REALROW, sheetData.get("rowCount"));
        }

        // These entries let showDatas restore the reused record's audit fields after the model has
        // been filled from the template.
        getView().getPageCache().put(ISHISTORY, "true");
        getView().getPageCache().put(CREATOR, history.getString("creator.id"));
        getView().getPageCache().put(CREATETIME, SerializationUtils.toJsonString(history.getDate(CREATETIME)));
        getView().getPageCache().put(MODIFIER, history.getString("modifier.id"));
        getView().getPageCache().put(MODIFYTIME, SerializationUtils.toJsonString(history.getDate(MODIFYTIME)));
      }
    }
    // REALCOL and REALROW are cached as strings. A missing value becomes null or empty, which
    // getRowCount and askExecute read as 0.
    getView().getPageCache().put(REALCOL, dataTemp.getString(REALCOL));
    getView().getPageCache().put(REALROW, dataTemp.getString(REALROW));
    // rowCount starts equal to REALROW. For example, "20" makes the first appended row index 20.
    getView().getPageCache().put("rowCount", dataTemp.getString(REALROW));
    // 增行虚拟行
    String templateType = dataTemp.getString("tempclassify");
    getView().getPageCache().put(TEMPLATETYPE, templateType);

    getView().getPageCache().put(CELLCONFID, dataTemp.getString("cellconf_id"));
    return dataTemp;
  }

  /**
   * Links the model to a fill record id. Save, submit, unsubmit and audit all read that id back
   * from "history".
   */
  public void setHistortyId(long id) {
    this.getModel().setValue("history", id);
  }

  /**
   * Writes the status shown on the form. The actions read the stored record's status, not this
   * value.
   */
  public void setStatus(String status) {
    this.getModel().setValue("status", status);
  }

  /**
   * A configuration id of 0 returns null. resolveDataTemp then caches nothing, and every later
   * getListFromCache call yields an empty list.
   */
  protected DynamicObject getTempSetting(long tempConfId) {
    if (tempConfId == 0) {
      return null;
    }
    DynamicObject tempSetObj = BusinessDataServiceHelper.loadSingle(tempConfId, "phm_billtemp_set");
    return tempSetObj;
  }

  /**
   * Header and data-area lists are cached here. resolveColumnSetting also caches the index,
   * template and formula lists as side effects. The keys are full class names, which
   * getListFromCache uses to read them back.
   */
  protected void resolveDataTemp(DynamicObject tempSetObj) {
    if (tempSetObj == null) {
      return;
    }
    // 表头
    List<BillHeadInfo> billHeadList = resolveHeadSetting(tempSetObj);
    // 表列
    List<BillColumnInfo> billColumnList = resolveColumnSetting(tempSetObj);
    // 数据区域
    List<DataAreaInfo> dataAreaInfoList = resolveDataAreaSetting(tempSetObj);

    getPageCache().put(BillHeadInfo.class.getName(), SerializationUtils.toJsonString(billHeadList));
    log.warn("---\u5355\u5143\u4e1a\u52a1\u6267\u884c\u4e2d\u5fc3\u7f13\u5b58\u8868\u5934\u8bbe\u7f6e\u96c6\u5408\uff1a" + SerializationUtils.toJsonString(billHeadList));
    getPageCache().put(BillColumnInfo.class.getName(), SerializationUtils.toJsonString(billColumnList));
    log.warn("---\u5355\u5143\u4e1a\u52a1\u6267\u884c\u4e2d\u5fc3\u7f13\u5b58\u8868\u5217\u8bbe\u7f6e\u96c6\u5408\uff1a" + SerializationUtils.toJsonString(billColumnList));
    getPageCache().put(DataAreaInfo.class.getName(), SerializationUtils.toJsonString(dataAreaInfoList));
    log.warn("---\u5355\u5143\u4e1a\u52a1\u6267\u884c\u4e2d\u5fc3\u7f13\u5b58\u6570\u636e\u533a\u57df\u8bbe\u7f6e\u96c6\u5408\uff1a" + SerializationUtils.toJsonString(dataAreaInfoList));
  }

  /**
   * One header entry per row of headentryentity, in row order, with its cell position, formula and
   * cell logic.
   */
  protected List<BillHeadInfo> resolveHeadSetting(DynamicObject tempSetObj) {
    DynamicObjectCollection collection = tempSetObj.getDynamicObjectCollection("headentryentity");
    List<BillHeadInfo> billHeadList = new ArrayList<BillHeadInfo>(8);
    for (DynamicObject obj : collection) {
      BillHeadInfo billHeadInfo = new BillHeadInfo();

      int headCol = obj.getInt("headcol");// 表头列
      int headRow = obj.getInt("headrow");// 表头行
      String formula = obj.getString("headformula");// 表头公式
      String headCellLogic = obj.getString("headcelllogic");// 单元格逻辑

      billHeadInfo.setHeadCol(headCol);
      billHeadInfo.setHeadRow(headRow);
      billHeadInfo.setHeadFormula(formula);
      billHeadInfo.setHeadCellLogic(headCellLogic);

      billHeadList.add(billHeadInfo);
    }
    return billHeadList;
  }

  /**
   * Maps each fieldentryentity row to a column entry. Data source "1" takes its reference id from
   * the linked data table and "2" from the linked template; any other source, or a missing link,
   * keeps "0".
   */
  protected List<BillColumnInfo> resolveColumnSetting(DynamicObject tempSetObj) {
    DynamicObjectCollection collection = tempSetObj.getDynamicObjectCollection("fieldentryentity");
    List<BillColumnInfo> list = new ArrayList<>();
    for (DynamicObject obj : collection) {
      BillColumnInfo info;
      String dataResource = obj.getString("dataresource");
      String refid = "0";
      if (StringUtils.equals("1", dataResource)) {
        DynamicObject dataTable = obj.getDynamicObject("datatable");
        if (dataTable != null) {
          refid = dataTable.getString("id");
        }
      } else if (StringUtils.equals("2", dataResource)) {
        DynamicObject dataTemp = obj.getDynamicObject("datatpl");
        if (dataTemp != null) {
          refid = dataTemp.getString("id");
        }
      }
      info = new BillColumnInfo();
      info.setFieldCellPo(obj.getString("fieldcellpo"));// 表列单元格位置
      info.setCellCol(obj.getInt("cellcol")); // 表列单元格列
      info.setField(obj.getString("field")); // 字段
      info.setFieldCellName(obj.getString("fieldcellname")); // 表列单元格名称
      info.setDataResource(obj.getString("dataresource"));// 数据来源
      // 获取RefId
      info.setRefId(refid);
      info.setFieldNumber(obj.getString("fieldnumber"));// 表字段编码
      info.setFieldName(obj.getString("fieldname"));// 表字段名称
      info.setFieldType(obj.getString("fieldtype"));// 表字段类型
      info.setFieldLogic(obj.getString("fieldlogic")); // 表字段逻辑
      info.setStartRow(obj.getInt("startrow"));// 起始行
      info.setCalculateConf(obj.getString("calculateconf"));// 公式逻辑
      info.setFieldFormula(obj.getString("fieldformula"));// 字段来源对象
      info.setFormat(obj.getInt("format")); // 数值格式
      list.add(info);
    }
    // 对表列的设置(包含Calculate类型)按字段来源分类处理
    dealColumnInfoByIndex(list);
    // The three passes are independent: each picks its own data source codes and writes its own
    // cache key, so their order does not change the result.
    dealColumnInfoByDataTemp(list);
    dealColumnInfoByFormula(list);
    return list;
  }

  /**
   * 获取数据区域配置
   * 
   * @param tempSetObj
   * @return
   */
  private List<DataAreaInfo> resolveDataAreaSetting(DynamicObject tempSetObj) {
    // Without a configured start or end the area defaults to cell (0, 0) through (200, 200).
    // Exactly one area is returned.
    String areaStart = tempSetObj.getString("areastart");
    String areaEnd = tempSetObj.getString("areaend");
    int startRow = 0;
    int startCol = 0;
    int endRow = 200; // 默认最大200行
    int endCol = 200; // 默认最大200列
    if (StringUtils.isNotEmpty(areaStart)) {
      startRow = SpreadUtils.pos2Y(areaStart);
      startCol = SpreadUtils.pos2X(areaStart);
    }
    if (StringUtils.isNotEmpty(areaEnd)) {
      endRow = SpreadUtils.pos2Y(areaEnd);
      endCol = SpreadUtils.pos2X(areaEnd);
    }
    DataAreaInfo dataAreaInfo = new DataAreaInfo(new Cell(startRow, startCol), new Cell(endRow, endCol));

    List<DataAreaInfo> dataAreaInfoList = new ArrayList<DataAreaInfo>(8);
    dataAreaInfoList.add(dataAreaInfo);
    return dataAreaInfoList;
  }

  /**
   * Locks each header cell and each column's title cell through lockCell. The title row comes from
   * the row part of the column's cell position, and the column from cellCol.
   */
  protected void lockHeadCells() {
    // 锁定单元格表头
    List<BillHeadInfo> billHeadList = (List<BillHeadInfo>) getListFromCache(BillHeadInfo.class);
    List<Cell> cells = new ArrayList<Cell>(8);
    for (BillHeadInfo billHeadInfo : billHeadList) {
      Cell cell = new Cell(billHeadInfo.getHeadRow(), billHeadInfo.getHeadCol());
      cells.add(cell);
    }

    // 锁定单元格表列
    List<BillColumnInfo> billColumnList = (List<BillColumnInfo>) getListFromCache(BillColumnInfo.class);
    for (BillColumnInfo billColumnInfo : billColumnList) {
      String fieldCellPo = billColumnInfo.getFieldCellPo();
      // The row is taken from fieldcellpo, but the column comes from cellCol rather than from the
      // same position string.
      Cell cell = new Cell(SpreadUtils.pos2Y(fieldCellPo), billColumnInfo.getCellCol());
      cells.add(cell);
    }
    // An empty list is passed when no setting was cached.
    getSpreadContainer().lockCell(cells);
  }

  /**
   * Groups data-table columns (data source "1") by table number. Field logic "1" columns become
   * the group's index columns, and field logic "2" columns become the value columns that the
   * lookup query fills.
   */
  protected void dealColumnInfoByIndex(List<BillColumnInfo> list) {
    List<IndexColumnInfo> indexColumnInfoList = new ArrayList<IndexColumnInfo>();
    IndexColumnInfo indexColumnInfo;
    // 先查询以相同表分组，存在相同表的情况
    for (BillColumnInfo billColumnInfo : list) {
      String dataResource = billColumnInfo.getDataResource();
      String fieldLogic = billColumnInfo.getFieldLogic();
      // The first pass gathers index columns before any value columns, so the groups exist when
      // the second pass attaches values to them.
      if (StringUtils.equals("1", dataResource) && StringUtils.equals("1", fieldLogic)) {
        // One query per column, using the reference id parsed as a long. A reference id of "0" or
        // a deleted table finds no row, and the column is skipped.
        DynamicObject dataTable = QueryServiceHelper.queryOne("phm_datatable", "id,number", new QFilter[] {new QFilter("id", "=", Long.parseLong(billColumnInfo.getRefId()))});
        if (dataTable == null) {
          continue;
        }
        String table = dataTable.getString("number");
        indexColumnInfo = findIndexColumnInfoByTable(indexColumnInfoList, table);
        List<IndexCol> indexCols = indexColumnInfo.getIndexCols();
        if (indexCols == null) {
          indexCols = new ArrayList<IndexCol>(8);
        }
        IndexCol indexCol = new IndexCol(billColumnInfo.getCellCol(), billColumnInfo.getFieldNumber(), billColumnInfo.getFieldType());
        indexCols.add(indexCol);
        // 起始行减1后保存
        indexColumnInfo.setStartRow(billColumnInfo.getStartRow() - 1);
        // The start row is overwritten by every index column of the table, so the last one wins.
        // It is stored one lower, for example startrow 3 becomes 2, and getInfoByColAndRow then
        // matches rows 2 and up.
        indexColumnInfo.setTable(table);
        indexColumnInfo.setIndexCols(indexCols);
      }
    }

    // 查询以索引去更新值的信息，索引相同的会作为一个查询结果集（包含多个字段的值）
    for (BillColumnInfo billColumnInfo : list) {
      String dataResource = billColumnInfo.getDataResource();
      String fieldLogic = billColumnInfo.getFieldLogic();
      if (StringUtils.equals("1", dataResource) && StringUtils.equals("2", fieldLogic)) {
        DynamicObject dataTable = QueryServiceHelper.queryOne("phm_datatable", "id,number", new QFilter[] {new QFilter("id", "=", Long.parseLong(billColumnInfo.getRefId()))});
        if (dataTable == null) {
          continue;
        }
        String table = dataTable.getString("number");
        // Value columns are added to the group returned for the table number; that method creates
        // a new group when none matches.
        indexColumnInfo = findIndexColumnInfoByTable(indexColumnInfoList, table);
        List<IndexCol> indexValueCols = indexColumnInfo.getIndexValueCols();
        if (indexValueCols == null) {
          indexValueCols = new ArrayList<IndexCol>(8);
        }
        IndexCol indexCol = new IndexCol(billColumnInfo.getCellCol(), billColumnInfo.getFieldNumber(), billColumnInfo.getFieldType());
        indexValueCols.add(indexCol);
        indexColumnInfo.setIndexValueCols(indexValueCols);
      }
    }

    this.getPageCache().put(IndexColumnInfo.class.getName(), SerializationUtils.toJsonString(indexColumnInfoList));
    log.warn("---\u5355\u5143\u4e1a\u52a1\u6267\u884c\u4e2d\u5fc3\u7f13\u5b58\u7d22\u5f15\u96c6\u5408\uff1a" + SerializationUtils.toJsonString(indexColumnInfoList));
  }

  /**
   * For template-sourced columns (data source "2") with a formula, parseFormula returns the input
   * column and its type; the column itself is the output. The start row is kept as configured, not
   * reduced.
   */
  protected void dealColumnInfoByDataTemp(List<BillColumnInfo> list) {
    List<DataTempColumnInfo> dataTempColumnInfoList = new ArrayList<DataTempColumnInfo>(8);
    for (BillColumnInfo billColumnInfo : list) {
      String dataResource = billColumnInfo.getDataResource();
      int cellCol = billColumnInfo.getCellCol();
      // 数据取用模板，获取公式规则，解析字段获取输入列列号
      if (StringUtils.equals("2", dataResource)) {
        String formula = billColumnInfo.getFieldFormula();
        if (StringUtils.isEmpty(formula)) {
          continue;
        }
        try {
          Object templateId = this.getView().getFormShowParameter().getCustomParam(RESOURCE);
          // Without the "resource" parameter the method returns before caching, so no template
          // list is stored for this load.
          if (templateId != null) {
            // parseFormula returns strings; element 0 is parsed as the input column index and
            // element 1 is kept as the input type.
            String[] inputColStr = TableLineConfigUnits.parseFormula(formula, Long.parseLong(templateId.toString()));
            DataTempColumnInfo dataTempColumnInfo = new DataTempColumnInfo();
            dataTempColumnInfo.setFormula(formula);
            dataTempColumnInfo.setStartRow(billColumnInfo.getStartRow()); // 默认取起始行
            dataTempColumnInfo.setSourceTempId(billColumnInfo.getRefId());
            // 输入列从0开始
            dataTempColumnInfo.setInput(new IndexCol(Integer.parseInt(inputColStr[0]), "", inputColStr[1]));
            // The output carries the column's field number and type; getAllUpdateDataTempCells
            // writes results into this column.
            dataTempColumnInfo.setOutput(new IndexCol(billColumnInfo.getCellCol(), billColumnInfo.getFieldNumber(), billColumnInfo.getFieldType()));
            dataTempColumnInfo.setFormat(billColumnInfo.getFormat());
            dataTempColumnInfoList.add(dataTempColumnInfo);
          } else {
            return;
          }
        } catch (Exception e) {
          // Any failure, including a bad column number, is rethrown with the 1-based column. For
          // example, cellCol 4 is reported as column 5.
          throw new KDBizException(e, new ErrorCode("RESOLVE_SETTING_EXC", ResManager.loadKDString("\u89e3\u6790\u6570\u636e\u6a21\u677f\u8bbe\u7f6e\u7b2c %s \u5217\u516c\u5f0f  %s \u65f6\u51fa\u9519\uff0c\u8bf7\u68c0\u67e5\u516c\u5f0f\u914d\u7f6e", "WorkStationBillPlugin_9", "mmc-phm-formplugin", new Object[0])), new Object[] {cellCol + 1, formula});
        }
      }
    }
    getView().getPageCache().put(DataTempColumnInfo.class.getName(), SerializationUtils.toJsonString(dataTempColumnInfoList));
    log.warn("---\u5355\u5143\u4e1a\u52a1\u6267\u884c\u4e2d\u5fc3\u7f13\u5b58\u6a21\u677f\u5217\u96c6\u5408\uff1a" + SerializationUtils.toJsonString(dataTempColumnInfoList));
  }

  /**
   * Data source "4" columns become formula columns. appendRows later writes their formulas into
   * each new row.
   */
  protected void dealColumnInfoByFormula(List<BillColumnInfo> list) {
    List<FormulaColumnInfo> formulaColumnInfoList = new ArrayList<FormulaColumnInfo>(8);
    for (BillColumnInfo billColumnInfo : list) {
      String dataResource = billColumnInfo.getDataResource();
      int cellCol = billColumnInfo.getCellCol();

      // The formula gets a leading "=", so "A1+B1" is cached as "=A1+B1".
      if (StringUtils.equals("4", dataResource)) {
        int startRow = billColumnInfo.getStartRow();
        String fieldFormula = billColumnInfo.getCalculateConf();
        FormulaColumnInfo formulaColumnInfo = new FormulaColumnInfo();
        formulaColumnInfo.setStartRow(startRow);
        formulaColumnInfo.setFormulaCol(new IndexCol(cellCol, "", ""));
        // 加上=号才可以在spread输入框中显示
        formulaColumnInfo.setFormula('=' + fieldFormula);
        formulaColumnInfoList.add(formulaColumnInfo);
      }
    }
    getView().getPageCache().put(FormulaColumnInfo.class.getName(), SerializationUtils.toJsonString(formulaColumnInfoList));
    log.warn("---\u5355\u5143\u4e1a\u52a1\u6267\u884c\u4e2d\u5fc3\u7f13\u5b58\u516c\u5f0f\u5217\u96c6\u5408\uff1a" + SerializationUtils.toJsonString(formulaColumnInfoList));
  }

  /**
   * Linear search by table number. When nothing matches, the new empty entry is appended to the
   * caller's list before it is returned, so the caller fills it in place.
   */
  protected IndexColumnInfo findIndexColumnInfoByTable(List<IndexColumnInfo> indexColumnInfoList, String table) {
    IndexColumnInfo newInfo = new IndexColumnInfo();
    for (IndexColumnInfo info : indexColumnInfoList) {
      if (StringUtils.equals(table, info.getTable())) {
        return info;
      }
    }
    indexColumnInfoList.add(newInfo);
    return newInfo;
  }

  /**
   * Returns a fresh empty list when the key is missing. Otherwise it deserializes a new copy each
   * time, so changes to the returned list never reach the cache.
   */
  protected List<?> getListFromCache(Class<?> type) {
    List<?> list = new ArrayList<>(8);
    String cached = getView().getPageCache().get(type.getName());
    if (StringUtils.isNotEmpty(cached)) {
      list = SerializationUtils.fromJsonStringToList(cached, type);
    }
    return list;
  }

  /**
   * 按列、行获取对应类型的单元格配置信息
   * 
   * @param c 列
   * @param r 行
   * @param type 配置信息类型
   * @return
   */
  protected Object getInfoByColAndRow(Object c, Object r, Class<?> type) {
    // The returned type depends on type: an IndexColumnInfo or null, a list of DataTempColumnInfo
    // that may be empty, or a BillColumnInfo or null. Any other type returns null.
    String givenC = c.toString();
    String givenR = r.toString();
    // 对于更新索引的单元格，当且仅当 索引列等于输入列，且当前行大于起始行
    if (type == IndexColumnInfo.class) {
      // The first index group whose index columns include the edited column, with the row at or
      // above its start row, wins.
      List<IndexColumnInfo> list = (List<IndexColumnInfo>) getListFromCache(IndexColumnInfo.class);
      for (IndexColumnInfo indexColumnInfo : list) {
        List<IndexCol> indexCols = indexColumnInfo.getIndexCols();
        int startRow = indexColumnInfo.getStartRow();
        if (IndexColumnInfo.isIndexCol(indexCols, Integer.parseInt(givenC)) && Integer.parseInt(givenR) >= startRow) {
          return indexColumnInfo;
        }
      }
      // 对于更新模板数据的单元格，当且仅当 输入列等于当前列，且当前行大于起始行
    } else if (type == DataTempColumnInfo.class) {
      // Every template column whose input is the edited column is returned. For example, input
      // column 2 with start row 5 matches an edit at (r=5, c=2) but not at (r=4, c=2).
      List<DataTempColumnInfo> list = (List<DataTempColumnInfo>) getListFromCache(DataTempColumnInfo.class);
      List<DataTempColumnInfo> returnList = new ArrayList<DataTempColumnInfo>();
      for (DataTempColumnInfo dataTempColumnInfo : list) {
        int startRow = dataTempColumnInfo.getStartRow();
        IndexCol input = dataTempColumnInfo.getInput();
        int col = input.getCol();
        if (Integer.parseInt(givenR) >= startRow && Integer.parseInt(givenC) == col) {
          returnList.add(dataTempColumnInfo);
        }
      }
      return returnList;
      // 表列设置
    } else if (type == BillColumnInfo.class) {
      // Column settings match on column alone, so a cell in any row of that column is validated
      // against it.
      List<BillColumnInfo> list = (List<BillColumnInfo>) getListFromCache(BillColumnInfo.class);
      for (BillColumnInfo billColumnInfo : list) {
        int col = billColumnInfo.getCellCol();
        if (Integer.parseInt(givenC) == col) {
          return billColumnInfo;
        }
      }
    }
    // Also reached when no index group matched.
    return null;
  }

  /**
   * Runs SQL without bind parameters; the result has the same layout as the parameterized form
   * below.
   */
  protected List<List<Object>> queryData(DBRoute dbRoute, final String sql, final List<Column> columnList) {
    return queryData(dbRoute, sql, new Object[0], columnList);
  }

  /**
   * Element 0 and element 1 of the result are placeholder lists, left empty here; each later
   * element is one result row. The column names and types are appended to columnList in select
   * order, and callers match row positions to it by index.
   */
  private List<List<Object>> queryData(DBRoute dbRoute, final String sql, final Object[] params, final List<Column> columnList) {
    List<List<Object>> rs = null;
    try {
      // Any failure in the query or the handler is rethrown as a KDBizException carrying the
      // original exception.
      rs = DB.query(dbRoute, sql, params, new ResultSetHandler<List<List<Object>>>() {
        @Override
        public List<List<Object>> handle(ResultSet rs) throws Exception {
          // getRow is used only as an initial capacity hint for the list.
          List<List<Object>> data = new ArrayList<>(rs.getRow());
          // 获取metaData
          ResultSetMetaData meta = rs.getMetaData();
          // 获得列数
          int columnNumber = meta.getColumnCount();
          List<Object> columnNameList = new ArrayList<Object>(8);
          List<Object> columnTypeList = new ArrayList<Object>(8);
          // JDBC column indexes start at 1, so the loop runs from 1 to the column count.
          for (int i = 1; i <= columnNumber; i++) {
            Column column = new Column();
            column.setName(meta.getColumnName(i));
            column.setcType(meta.getColumnType(i));
            columnList.add(column);
          }
          data.add(columnNameList);
          data.add(columnTypeList);
          int i = 0;
          while (rs.next()) {
            List<Object> row = new ArrayList<Object>();
            i = i + 1;
            int index = i;
            // 下标从1开始
            for (int n = 1; n <= columnNumber; n++) {
              // SQL nulls become empty strings, so empty results write blank cells rather than
              // nulls.
              row.add(rs.getObject(n) == null ? "" : rs.getObject(n));
            }
            data.add(row);
          }
          return data;
        }
      });
      return rs;
    } catch (Exception ex) {
      throw new KDBizException(ex, new ErrorCode("", ResManager.loadKDString("\u67e5\u8be2\u6570\u636e\u5931\u8d25\uff1a%s", "WorkStationBillPlugin_10", "mmc-phm-formplugin", new Object[0])), new Object[] {ex});
    }
  }

  /**
   * 按字段分组，输出字段对应的列号集合
   * 
   * @param indexValueList
   * @return
   */
  protected Map<Object, List<Object>> transformMap(List<IndexCol> indexValueList) {
    // Groups output columns by field name. For example, [(3, qty), (5, qty), (6, price)] gives
    // {qty: [3, 5], price: [6]}, so one queried field can fill several columns.
    Map<Object, List<Object>> afterMap = new HashMap<Object, List<Object>>(8);
    for (IndexCol indexValue : indexValueList) {
      int col = indexValue.getCol();
      String field = indexValue.getField();
      List<Object> list = afterMap.get(field);
      if (list == null) {
        list = new ArrayList<Object>(8);
      }
      list.add(col);
      // The list is put back on every pass, which also stores it the first time the field appears.
      afterMap.put(field, list);
    }
    return afterMap;
  }

  /**
   * 针对依据索引，去查询表，进行更新单元格操作
   * 
   * @param value 单元格所更新的值
   */
  protected void updateIndexCells(LinkedHashMap<String, Object> value) {
    // 找到当前更新单元格列对应的索引配置信息，存放所有索引单元格
    Object c = value.get("c");
    // Finds the index group for the edited cell, queries its table with the row's index values and
    // writes the value columns of the same row. Cells outside any index group return at once.
    Object r = value.get("r");
    Object v = value.get("v");
    IndexColumnInfo info = (IndexColumnInfo) getInfoByColAndRow(c, r, IndexColumnInfo.class);
    if (info == null) {
      return;
    }

    List<Object> params = new ArrayList<Object>(8);
    // The SQL uses "?" placeholders, and params receives the values in the same order.
    String sql = constractQuerySql(info, c, r, v, params);
    log.warn("---\u5355\u5143\u4e1a\u52a1\u6267\u884c\u4e2d\u5fc3SQL\u8bed\u53e5\uff1a" + sql);
    List<Column> columnList = new ArrayList<Column>(8);
    // Keys are field names exactly as configured, while lookups below use the column names
    // reported by JDBC, so the two must match exactly.
    Map<Object, List<Object>> transMap = transformMap(info.getIndexValueCols());
    // 更新所有所引单元格值
    if (transMap.isEmpty()) {
      return;
    }

    // The query runs on the "phm" route.
    List<List<Object>> resultList = queryData(new DBRoute("phm"), sql, params.toArray(), columnList);

    List<Cell> indeValueCellList = new ArrayList<Cell>(8);
    // 因为list中前两行为与结果无关的数据：列名、列类型，这里作特判
    if (resultList != null && resultList.size() != 2) {
      // A result of exactly two entries holds only the placeholders, meaning no rows; that case is
      // handled by the else branch. Each result row adds its cells in order, so several matching
      // rows all queue writes to the same cells.
      Cell ce;
      for (List<Object> list : resultList) {
        for (int i = 0; i < list.size(); i++) {
          final Object resultValue = list.get(i);
          Column column = columnList.get(i);
          String name = column.getName();
          // Result columns with no configured output column are ignored.
          List<Object> cols = transMap.getOrDefault(name, Collections.emptyList());
          for (Object col : cols) {
            ce = new Cell(Integer.parseInt(r.toString()), Integer.parseInt(col.toString()), resultValue);
            // 同一行单元格具有同步性
            indeValueCellList.add(ce);
          }
        }
      }
      // 结果集为空时，筛选出所有索引单元格，单独依次更新索引单元格
    } else {
      // When nothing matches, every value column of the edited row is cleared to null.
      List<IndexCol> indexValueList = info.getIndexValueCols();
      for (IndexCol indexValue : indexValueList) {
        Cell cell = new Cell(Integer.parseInt(r.toString()), indexValue.getCol(), null);
        indeValueCellList.add(cell);
      }
    }
    getSpreadContainer().updateCellValue(indeValueCellList);
  }

  /**
   * 若存在模板取数设置，则单元格值改变时从模板取数
   * 
   * @param value SpreadJson中单元格数据
   */
  protected void updateDataTempCells(LinkedHashMap<String, Object> value) {
    // Collects all cells reached by chained template formulas from this edit and writes them in
    // one update; an empty collection skips the call.
    Object c = value.get("c");
    Object r = value.get("r");
    Object v = value.get("v");
    List<Cell> cellList = new ArrayList<>(8);

    getAllUpdateDataTempCells(r, c, v, cellList);

    // 根据所有的更新对象更新单元格值
    if (!cellList.isEmpty()) {
      getSpreadContainer().updateCellValue(cellList);
    }
  }

  /**
   * 递归查找有关联性的单元格,深度优先
   * 
   * @param r
   * @param c
   * @param v
   * @param cellList
   */
  protected void getAllUpdateDataTempCells(Object r, Object c, Object v, List<Cell> cellList) {
    // Depth-first walk. Each template column whose input is column c at row r adds its output
    // cell, then recurses with that output as the next input. For example, 2→4 and 4→6 add cells 4
    // and then 6 for one edit in column 2.
    List<DataTempColumnInfo> dataTempColumnInfoList = (List<DataTempColumnInfo>) getInfoByColAndRow(c, r, DataTempColumnInfo.class);
    if (dataTempColumnInfoList.isEmpty()) {
      return;
    }
    for (DataTempColumnInfo dataTempColumnInfo : dataTempColumnInfoList) {
      String formula = dataTempColumnInfo.getFormula();
      String sourceTempId = dataTempColumnInfo.getSourceTempId();
      int format = dataTempColumnInfo.getFormat();
      IndexCol output = dataTempColumnInfo.getOutput();
      IndexCol input = dataTempColumnInfo.getInput();
      // Entries without a formula, a source template id or an output are skipped silently.
      if (StringUtils.isNotEmpty(formula) && StringUtils.isNotEmpty(sourceTempId) && output != null) {
        try {
          Object result = null;
          // 只有v不为空时，才进行取模板数据，如果为空设结果为空
          if (v != null && StringUtils.isNotEmpty(v.toString())) {
            // An empty or null value skips execution, so the output cell is written as null and
            // the chain below it is cleared too.
            Long processHistoryId = (Long) getView().getFormShowParameter().getCustomParam("processHistoryId");
            Long nodeEntryId = (Long) getView().getFormShowParameter().getCustomParam("nodeEntryId");
            // 按数值格式执行取数公式
            result = TableLineConfigUnits.execute(v, input.getType(), Long.parseLong(sourceTempId), formula, processHistoryId, nodeEntryId, format);
          }
          // The row is kept; only the column changes as the chain moves on.
          Cell cell = new Cell(Integer.parseInt(r.toString()), output.getCol(), result);
          cellList.add(cell);
          // 输出列作为输入参数，递归调用，进行公式模板更新操作
          getAllUpdateDataTempCells(r, output.getCol(), result, cellList);

          log.warn("---\u5355\u5143\u4e1a\u52a1\u6267\u884c\u4e2d\u5fc3\uff1a\u5904\u7406\u516c\u5f0f\u5355\u5143\u683c" + SerializationUtils.toJsonString(cell) + "\uff1bDataTempColumnInfo\uff1a"
              + SerializationUtils.toJsonString(dataTempColumnInfo) + ResManager.loadKDString("\uff1b\u8ba1\u7b97\u7ed3\u679c\u4e3a\uff1a", "WorkStationBillPlugin_11", "mmc-phm-formplugin", new Object[0]) + SerializationUtils.toJsonString(result));
        } catch (Exception e) {
          // Any failure, including one deeper in the recursion, is rethrown as an error that names
          // the 1-based output column. An inner failure is wrapped again at each level above it.
          throw new KDBizException(e, new ErrorCode("EXECUTE_FORMULA_EXC", ResManager.loadKDString("\u6267\u884c\u7b2c %s \u5217\u516c\u5f0f\u51fa\u9519\uff0c\u8bf7\u68c0\u67e5\u914d\u7f6e", "WorkStationBillPlugin_12", "mmc-phm-formplugin", new Object[0])), new Object[] {output.getCol() + 1});
        }
      }
    }
  }

  /**
   * Returns only the SQL text; the bind values collected on the way are discarded.
   */
  protected String constractQuerySql(IndexColumnInfo info, Object c, Object r, Object v) {
    return constractQuerySql(info, c, r, v, new ArrayList<Object>(8));
  }

  /**
   * Builds "SELECT v1, v2 FROM table WHERE k2 = ? and k1 = ?". Index columns other than the edited
   * one are bound from the cached sheet at the same row, and the edited column is bound last to
   * the posted value.
   */
  private String constractQuerySql(IndexColumnInfo info, Object c, Object r, Object v, List<Object> params) {
    String table = info.getTable();
    List<IndexCol> indexValueList = info.getIndexValueCols();
    List<IndexCol> indexList = info.getIndexCols();
    StringBuilder sql = new StringBuilder();
    // 拼接查询字段
    sql.append("SELECT ");
    // Each value field is followed by ", ".
    for (IndexCol indexValue : indexValueList) {
      sql.append(indexValue.getField()).append(", ");
    }
    // Removes only the last comma and keeps its space. For example, "SELECT a, b, " becomes
    // "SELECT a, b ".
    sql.delete(sql.length() - 2, sql.length() - 1);
    sql.append(" FROM ");
    sql.append(table);
    sql.append(" WHERE ");
    // 拼接非当前列索引列值
    for (IndexCol indexCol : indexList) {
      // Conditions for the other index columns each end with " and ", so the edited column's
      // condition, appended afterwards, closes the WHERE clause.
      String type = indexCol.getType();
      if (Integer.parseInt(c.toString()) != indexCol.getCol()) {
        // 根据行数和索引列，获取到单元格值
        Object value = getCellValue(r, indexCol.getCol());
        sql.append(indexCol.getField());
        sql.append(" = ?");
        // Empty numeric cells are bound as 0 and empty date cells as null. Any other type keeps
        // the empty string.
        if (StringUtils.equals(FieldType.BIGINT.getValue(), type) || StringUtils.equals(FieldType.DECIMAL.getValue(), type)) {
          if (StringUtils.isEmpty(value.toString())) {
            value = 0;
          }
        } else if (StringUtils.equals(FieldType.DATETIME.getValue(), type)) {
          if (StringUtils.isEmpty(value.toString())) {
            value = null;
          }
        }
        // Values are added to params in the same order as their placeholders are written.
        params.add(toSqlParam(value, type));
        sql.append(" and ");
      }
    }
    // 拼接当前列当前值
    for (IndexCol indexCol : indexList) {
      // getInfoByColAndRow only returns a group whose index columns contain the edited column, so
      // this loop adds exactly the final condition.
      String type = indexCol.getType();
      if (Integer.parseInt(c.toString()) == indexCol.getCol()) {
        sql.append(indexCol.getField());
        sql.append(" = ?");
        params.add(toSqlParam(v, type));
      }
    }
    // 缓存spread当前json数据
    this.getSpreadContainer().getSpreadJson("cacheSpreadJsonString");
    // The cell values above come from the sheet snapshot cached before this call. The refresh
    // requested just above only affects later lookups.
    return sql.toString();
  }

  // 按列类型转换查询参数值
  private Object toSqlParam(Object value, String type) {
    // Keeps null as null. NVARCHAR values become strings, BIGINT and DECIMAL values become
    // BigDecimal, and any other type is passed through unchanged.
    if (value == null) {
      return null;
    }
    if (StringUtils.equals(FieldType.NVARCHAR.getValue(), type)) {
      return value.toString();
    }
    // The text is trimmed before parsing, so " 12 " binds as 12. Text that is not a number, such
    // as "abc", is bound unchanged.
    if (StringUtils.equals(FieldType.BIGINT.getValue(), type) || StringUtils.equals(FieldType.DECIMAL.getValue(), type)) {
      try {
        return new BigDecimal(value.toString().trim());
      } catch (NumberFormatException ex) {
        return value;
      }
    }
    return value;
  }

  /**
   * Reads one cell value from the cached JSON under sheets, then Sheet1, data, dataTable, the row
   * key and the column key. Row and column are used as string keys.
   */
  @SuppressWarnings("unchecked")
  protected Object getCellValue(Object r, Object c) {
    String spreadJson = getView().getPageCache().get(SPREADJSON_TAG);
    if (StringUtils.isEmpty(spreadJson)) {
      return "";
    }
    Map<String, Object> spreadMap = SerializationUtils.fromJsonString(spreadJson, Map.class);
    // Only the sheet named "Sheet1" is read. A missing level, or a null value, returns "" so
    // callers can call toString safely.
    Map<String, Object> sheetsMap = (Map<String, Object>) ((Map<String, Object>) spreadMap.get("sheets")).get("Sheet1");
    if (sheetsMap == null) {
      return "";
    }
    Map<String, Object> dataMap = (Map<String, Object>) ((Map<String, Object>) sheetsMap.get("data")).get("dataTable");
    if (dataMap == null) {
      return "";
    }
    Map<String, Object> rowDataMap = (Map<String, Object>) dataMap.get(r.toString());
    if (rowDataMap == null) {
      return "";
    }
    Map<String, Object> colDataMap = (Map<String, Object>) rowDataMap.get(c.toString());
    if (colDataMap == null) {
      return "";
    }
    return colDataMap.get("value") == null ? "" : colDataMap.get("value");
  }

  /**
   * Returns 0 when no count has been cached yet.
   */
  protected int getRowCount() {
    String rowCount = getView().getPageCache().get("rowCount");
    if (StringUtils.isEmpty(rowCount)) {
      return 0;
    }
    return Integer.parseInt(rowCount);
  }

  /**
   * 缓存转换后的spreadjson
   * 
   * @param spreadJson
   * @return
   */
  public String cacheSpreadJsonString(String spreadJson) {
    // Stores the converted JSON for getCellValue but returns the input unchanged.
    getView().getPageCache().put(SPREADJSON_TAG, SpreadUtils.convertSpreadJson(spreadJson));
    return spreadJson;
  }

  /**
   * 更新表头
   */
  protected void updateHeadInfo() {
    // Only a fresh page computes header formulas, so a reused record keeps the header values it
    // was saved with.
    String isHistory = getView().getPageCache().get(ISHISTORY);
    if (!StringUtils.equals("true", isHistory)) {
      List<BillHeadInfo> billHeadList = (List<BillHeadInfo>) getListFromCache(BillHeadInfo.class);
      List<Cell> cellList = new ArrayList<Cell>(8);
      for (BillHeadInfo billHeadInfo : billHeadList) {
        int row = billHeadInfo.getHeadRow();
        int col = billHeadInfo.getHeadCol();
        String formula = billHeadInfo.getHeadFormula();
        if (StringUtils.isEmpty(formula)) {
          continue;
        }
        // Each header formula is evaluated without reference to the sheet's cells. Entries with an
        // empty formula are skipped.
        Object newValue = FormulaEngine.execExcelFormula(formula);
        Cell cell = new Cell(row, col, newValue);
        cellList.add(cell);
      }
      getSpreadContainer().updateCellValue(cellList);
    }
  }

  /**
   * 获取单元格数据与表中定义数据类型做验证
   * 
   * @param value 单元格的值
   * @return 验证是否通过
   */
  protected boolean validatData(LinkedHashMap<String, Object> value) {
    // Returns false only when a typed value fails its pattern in a column whose field logic is not
    // "5". A column without settings, a null value, or a type other than BIGINT, DATETIME or
    // DECIMAL always passes.
    Object c = value.get("c");
    Object r = value.get("r");
    Object v = value.get("v");
    BillColumnInfo billColumnInfo = (BillColumnInfo) getInfoByColAndRow(c, r, BillColumnInfo.class);
    if (billColumnInfo == null) {
      return true;
    }
    if (v == null) {
      return true;
    }
    String fieldType = billColumnInfo.getFieldType();
    // This starting pattern is always replaced in the switch or left behind by the early return,
    // so it never reaches the matcher.
    String regex = "^-?[1-9]\\d*$";
    switch (fieldType) {
      case "BIGINT":
        // matches() checks the whole text: "-12" and "007" pass, "1.5" fails.
        regex = "^-?[0-9]\\d*$";
        break;
      case "DATETIME":
        // A date cell holds its serial number in an "/OADate(...)/" wrapper, which the pattern
        // matches as a whole.
        regex = "\\/OADate\\(.*?\\)/";
        break;
      case "DECIMAL":
        // "3" and "3." pass, ".5" and "1e3" fail.
        regex = "-?[0-9]+\\.?[0-9]*";
        break;
      default:
        return true;
    }
    Pattern pattern = Pattern.compile(regex);
    String fieldLogic = billColumnInfo.getFieldLogic();
    // Builds the cell name from column and row for the message and the NOPASS set.
    String pos = SpreadUtils.xy2Pos(Integer.parseInt(c.toString()), Integer.parseInt(r.toString()));
    // Field logic "5" records a failure in NOPASS and still returns true, so edit processing
    // continues; actionSave and actionSubmit then block while the set is not empty.
    if (!pattern.matcher(v.toString()).matches()) {
      // 未通过验证的单元格名称数组 filedLogic为5时，提示不弹出，单独记录
      if (StringUtils.equals("5", fieldLogic)) {
        String noPass = getView().getPageCache().get("NOPASS");
        Set<String> noPassCol = new HashSet<>(8);
        if (StringUtils.isNotEmpty(noPass)) {
          noPassCol = SerializationUtils.fromJsonString(noPass, Set.class);
        }
        noPassCol.add(pos);
        getView().getPageCache().put("NOPASS", SerializationUtils.toJsonString(noPassCol));
        return true;
      } else {
        getView().showTipNotification(pos + ResManager.loadKDString("\u5355\u5143\u683c\u586b\u5199\u5185\u5bb9\u4e0d\u7b26\u5408\u8981\u6c42\uff0c\u8868\u5217\u8bbe\u7f6e\u7c7b\u578b\u4e3a", "WorkStationBillPlugin_13", "mmc-phm-formplugin", new Object[0]) + FieldType.forValue(fieldType).getName()
            + ResManager.loadKDString("\uff1b\u503c\u4e3a", "WorkStationBillPlugin_14", "mmc-phm-formplugin", new Object[0]) + v);
        // Other columns show a tip and return false, which stops the lookup, formulas and row
        // append for this cell.
        return false;
      }
    } else {
      // filedLogic为5时，若已通过验证，则从未通过验证的单元格名称中去除当前单元格
      if (StringUtils.equals("5", fieldLogic)) {
        // A passing value removes its cell from NOPASS. Once the set is empty, save and submit can
        // proceed.
        String noPass = getView().getPageCache().get("NOPASS");
        if (StringUtils.isNotEmpty(noPass)) {
          Set<String> noPassCol = SerializationUtils.fromJsonString(noPass, Set.class);
          noPassCol.remove(pos);
          getView().getPageCache().put("NOPASS", SerializationUtils.toJsonString(noPassCol));
        }
      }
      return true;
    }
  }

  /**
   * 锁定单元格方法，单元格不可编辑状态
   * 
   * @param cells 要锁定的单元格
   */
  protected void lockCells(List<Cell> cells) {
    // A new style object is built on each call and applied to all given cells in one call. The
    // base plugin's lockCell is not used here.
    CellStyle style = new CellStyle();
    CellBorderStyle bl = new CellBorderStyle();
    List<String> blc = new ArrayList<String>(8);
    blc.add("#D4D4D4");
    List<String> bls = new ArrayList<String>(8);
    bls.add("thin");
    bl.setBlc(blc);
    bl.setBls(bls);

    style.setBkc("#E2E7EF");
    style.setL(Boolean.TRUE);
    style.setBl(bl);

    // The cells get the background color, flag and border lists set above.
    getSpreadContainer().setCellStyle(cells, style);
  }

  /**
   * With template type "1", the first edit in an index column of a given row appends one empty
   * row. Edits in the same row after that don't append again.
   */
  protected void appendNewOneRow(LinkedHashMap<String, Object> value) {
    Object c = value.get("c");
    Object r = value.get("r");
    // Only edits that hit an index group can append a row.
    IndexColumnInfo indexColumnInfo = (IndexColumnInfo) getInfoByColAndRow(c, r, IndexColumnInfo.class);
    if (indexColumnInfo == null) {
      return;
    }

    String templateType = getView().getPageCache().get(TEMPLATETYPE);
    // 模板分类为“1”时，每行首次录入索引值后追加一个空行
    if (StringUtils.equals("1", templateType)) {
      List<Object> rowList = new ArrayList<Object>(8);
      String rowListStr = getView().getPageCache().get("rowList");
      if (StringUtils.isNotEmpty(rowListStr)) {
        rowList = SerializationUtils.fromJsonString(rowListStr, List.class);
      }
      // For example, a first edit at row 20 appends a row and stores [20]; another edit at row 20
      // finds 20 in the list and does nothing.
      if (!rowList.contains(r)) {
        this.appendRows(1);
        rowList.add(r);
        getView().getPageCache().put("rowList", SerializationUtils.toJsonString(rowList));
      }
    }
  }
}
