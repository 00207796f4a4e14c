/*
 * Fills a workstation bill template with data after the base class has set up the page. It reads
 * the "isHistory" and "templateType" page-cache entries, and only for non-history pages does it
 * load multi-row data (type "2") or fixed-form data (type "3"). Multi-row loading fetches cells
 * and a row range, appends rows to the sheet and writes the values. It then adds the output and
 * index columns of every row in the range to the cells to lock and builds one formula cell per
 * formula column per row. Fixed-form loading writes and locks the cells found by a cell
 * configuration id.
 */
package kd.mmc.phm.formplugin.bizmodel.billtemp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.phm.common.info.DataTempColumnInfo;
import kd.mmc.phm.common.info.FormulaColumnInfo;
import kd.mmc.phm.common.info.IndexCol;
import kd.mmc.phm.common.info.IndexColumnInfo;
import kd.mmc.phm.common.spread.model.Cell;
import kd.mmc.phm.common.spread.model.FormulaCell;
import kd.mmc.phm.common.util.datatemp.FixTempConfigParse;
import kd.mmc.phm.common.util.datatemp.MultiTempConfigParse;

/**
 * 单元业务执行中心-多行形态模板执行插件
 */
public class WorkStationMultiBillPlugin extends WorkStationBillPlugin {

    private static final Log log = LogFactory.getLog(WorkStationMultiBillPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // The base setup runs first; after it, a history page or any template type other than "2"
        // or "3" loads nothing more here.
        super.afterCreateNewData(e);
        String isHistory = this.getView().getPageCache().get("isHistory");
        String templateType = this.getView().getPageCache().get("templateType");

        // 多行形态
        if (!StringUtils.equals("true", isHistory) && StringUtils.equals("2", templateType)) {
            // 多行形态查询数据
            this.initMultiBillDatas();
        }
        // 固定形态
        else if (!StringUtils.equals("true", isHistory) && StringUtils.equals("3", templateType)) {
            // 固定形态查询数据
            this.initRegularBillDatas();
        }
    }

    /**
     * 多行形态查询数据
     */
    protected void initMultiBillDatas() {
        Object resourceId = this.getView().getFormShowParameter().getCustomParam("resource");
        // Without a "resource" parameter there is no template id to query, so the sheet is left as
        // the base class built it.
        if (resourceId == null) {
            return;
        }
        // 获取多行模板参数
        String realrow = this.getView().getPageCache().get("realrow");
        // "realrow" is the template's own row count, which the row appending below needs; if it is
        // missing, no data is loaded.
        if (StringUtils.isEmpty(realrow)) {
            return;
        }
        // 打印查询耗时
        long startTime = System.currentTimeMillis();
        
        Map<String, Object> datas = new HashMap<String, Object>(8);
        // 查询模板数据
        try {
            // The casts sit inside the try, so a parameter of a type other than Long ends up
            // wrapped in the business exception below, like any lookup failure.
            Long procesHistoryId = (Long) this.getView().getFormShowParameter().getCustomParam("processHistoryId");
            Long nodeEntryId = (Long) this.getView().getFormShowParameter().getCustomParam("nodeEntryId");            
            datas = MultiTempConfigParse.getDataBytempId(Long.parseLong(resourceId.toString()), procesHistoryId, nodeEntryId, RequestContext.get().getOrgId());
        } catch (Exception e) {
            // Any failure while querying is rethrown as a business exception that carries the
            // original message as its argument.
            throw new KDBizException(e, new ErrorCode("RESOLVE_DATAS_EXC", ResManager
                    .loadKDString("\u52a0\u8f7d\u591a\u884c\u6a21\u677f\u6570\u636e\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u914d\u7f6e\u3002\u9519\u8bef\u4fe1\u606f\uff1a%s", "WorkStationMultiBillPlugin_0",
                            "mmc-phm-formplugin")),
                    e.getMessage());
        }

        // The whole result map is serialized into a warn-level log entry, so large data sets
        // produce large log lines.
        log.warn("---\u5355\u5143\u4e1a\u52a1\u6267\u884c\u4e2d\u5fc3\u591a\u884c\u6a21\u677f\u67e5\u8be2\u6570\u636e\u5b8c\u6bd5\uff1a" + SerializationUtils.toJsonString(datas));
        // 读取数据
        List<Cell> cells = (List<Cell>)datas.get("cellList");
        // Both values are unboxed from the map, so a missing "endRow" or "startRow" throws a
        // NullPointerException here.
        int endRow = (int) datas.get("endRow");
        int startRow = (int) datas.get("startRow");
        
        // 打印查询耗时
        long endTime = System.currentTimeMillis();
        log.warn("---\u5355\u5143\u4e1a\u52a1\u6267\u884c\u4e2d\u5fc3\u591a\u884c\u6a21\u677f\u67e5\u8be2\u6570\u636e\u5b8c\u6bd5\uff1a\u8017\u65f6" + (endTime - startTime) + "\u6beb\u79d2");

        // Adds rows beyond the template's own row count up to endRow, the last row; for example,
        // endRow 20 and realrow 5 append 16 rows.
        getSpreadContainer().appendRows(endRow + 1 - Integer.parseInt(realrow));

        // The values are written first. The same cells list is then extended with empty cells for
        // the output and index columns, so lockCells covers both the data cells and those columns
        // across startRow to endRow.
        getSpreadContainer().updateCellValue(cells);

        // 取数据模板列信息
        List<DataTempColumnInfo> dataTempColumnInfoList =
                (List<DataTempColumnInfo>)this.getListFromCache(DataTempColumnInfo.class);
        // 取指标基础信息
        List<IndexColumnInfo> indexColumnInfoList =
                (List<IndexColumnInfo>)this.getListFromCache(IndexColumnInfo.class);
        // 取指标计算公式
        List<FormulaColumnInfo> formulaColumnInfoList =
                (List<FormulaColumnInfo>)this.getListFromCache(FormulaColumnInfo.class);
        // 待设置公式的单元格
        List<FormulaCell> formulaCellList = new ArrayList<>(8);

        // 设置基础数据
        for (int rowIndex = startRow; rowIndex <= endRow; rowIndex++) {
            // 写入输出字段
            for (DataTempColumnInfo dataTempColumnInfo : dataTempColumnInfoList) {
                IndexCol output = dataTempColumnInfo.getOutput();
                // Each output column adds one cell per row; for example, rows 3 to 5 with two
                // output columns add six cells.
                Cell cell = new Cell(rowIndex, output.getCol());
                cells.add(cell);
            }
            // 写入指标字段
            for (IndexColumnInfo indexColumnInfo : indexColumnInfoList) {
                List<IndexCol> indexValueList = indexColumnInfo.getIndexValueCols();
                for (IndexCol indexValue : indexValueList) {
                    Cell cell = new Cell(rowIndex, indexValue.getCol());
                    cells.add(cell);
                }
            }

            // 批量设置计算公式
            for (FormulaColumnInfo formulaColumnInfo : formulaColumnInfoList) {
                String formula = formulaColumnInfo.getFormula();
                IndexCol formulaCol = formulaColumnInfo.getFormulaCol();
                // Each formula column gets its formula on every row; for example, two formula
                // columns over rows 3 to 5 give six formula cells.
                FormulaCell formulaCell = new FormulaCell(rowIndex, formulaCol.getCol(), formula);
                formulaCellList.add(formulaCell);
            }
        }

        // 锁定单元格
        lockCells(cells);
        // 重新设置公式
        getSpreadContainer().setFormula(formulaCellList);
    }

    /**
     * 固定形态查询数据
     */
    protected void initRegularBillDatas() {
        // 获取固定模板参数
        String cellConfId = this.getView().getPageCache().get("cellConfid");
        // An empty or "0" cell configuration id means no fixed-form configuration, so nothing is
        // loaded.
        if (StringUtils.isEmpty(cellConfId) || StringUtils.equals("0", cellConfId)) {
            return;
        }

        Long procesHistoryId = (Long) this.getView().getFormShowParameter().getCustomParam("processHistoryId");
        Long nodeEntryId = (Long) this.getView().getFormShowParameter().getCustomParam("nodeEntryId");
        List<Cell> cells =
                FixTempConfigParse.getDataByCellConfId(Long.parseLong(cellConfId), procesHistoryId, nodeEntryId, RequestContext.get().getOrgId());
        log.warn("---\u5355\u5143\u4e1a\u52a1\u6267\u884c\u4e2d\u5fc3\u56fa\u5b9a\u6a21\u677f\u83b7\u53d6\u6570\u636e\uff1a" + SerializationUtils.toJsonString(cells));
        // The result is logged before this check. A null result ends the method without writing or
        // locking anything.
        if (cells == null) {
            return;
        }
        getSpreadContainer().updateCellValue(cells);
        lockCells(cells);
    }
}
