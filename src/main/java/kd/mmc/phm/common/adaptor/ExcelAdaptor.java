/*
 * Writes a detail table to a single-sheet .xlsx workbook in memory and saves it to the platform's
 * temporary file cache, returning the URL the cache gives. Column titles form the header row, and
 * each entry of getData fills one row in column order.
 */
package kd.mmc.phm.common.adaptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;
import kd.mmc.phm.common.bizmodel.Column;
import kd.mmc.phm.common.bizmodel.DetailTable;

/**
 * 明细表格导出为 Excel（.xlsx）：首行为列的别名，其后为全部行；文件放入临时文件缓存
 */
public class ExcelAdaptor {

    /**
     * Timeout value passed to the temporary file cache with the saved file.
     */
    private static final int TIMEOUT = 5000;

    private final DetailTable detailTable;

    public ExcelAdaptor(DetailTable detailTable) {
        this.detailTable = detailTable;
    }

    /**
     * 生成 Excel 并放入临时文件缓存
     *
     * @param name 文件名（不含扩展名）
     * @return 下载地址
     */
    public String getExcelFileTempUrl(String name) {
        // Both resources are closed when the method returns or throws.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(name);
            Row head = sheet.createRow(0);
            int col = 0;
            for (Column column : detailTable.getColumns()) {
                // Header cells come from the column titles, in the same order used for the data
                // cells below.
                head.createCell(col++).setCellValue(column.getTitle());
            }
            int rowIndex = 1;
            for (Map<String, Object> data : detailTable.getData()) {
                Row row = sheet.createRow(rowIndex++);
                col = 0;
                for (Column column : detailTable.getColumns()) {
                    // Each row map is keyed by the column's field name; a missing key reads as
                    // null.
                    Object value = data.get(column.getField());
                    // Numbers are written as doubles so they stay numeric in the sheet; any other
                    // non-null value is written as its toString text.
                    if (value instanceof Number) {
                        row.createCell(col).setCellValue(((Number) value).doubleValue());
                    } else if (value != null) {
                        row.createCell(col).setCellValue(value.toString());
                    }
                    // The index advances even when no cell is created, so a null value leaves a
                    // gap instead of shifting later values left.
                    col++;
                }
            }
            workbook.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(name + ".xlsx", new ByteArrayInputStream(out.toByteArray()), TIMEOUT);
        } catch (IOException e) {
            // An IOException from writing is rethrown as a business exception that carries its
            // message.
            throw new KDBizException("导出Excel失败：" + e.getMessage());
        }
    }
}
