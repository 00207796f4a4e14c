/*
 * Helpers for a form's entry grid: adding many rows at once from a field list and row values,
 * enabling or disabling columns across every existing row, and applying per-row cell styles
 * computed by a function the caller supplies. Each works on the entry named by entryKey in the
 * given view's model.
 */
package kd.mmc.phm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * 分录操作：批量建行、锁定列、单元格样式
 */
public class EntryUtils {

    private EntryUtils() {
    }

    /**
     * 按字段 fields 批量新增分录行，values 每个元素为一行，值与字段一一对应
     */
    public static void batchCreateEntryRow(IFormView view, String entryKey, String[] fields, List<List<Object>> values) {
        // Each row's values must match fields in order and count.
        TableValueSetter setter = new TableValueSetter(fields);
        for (List<Object> value : values) {
            setter.addRow(value.toArray());
        }
        IDataModel model = view.getModel();
        // The batch insert is wrapped in beginInit and endInit, and the entry is refreshed
        // afterwards so the grid shows the new rows.
        model.beginInit();
        model.batchCreateNewEntryRow(entryKey, setter);
        model.endInit();
        view.updateView(entryKey);
    }

    /**
     * 锁定（lock 为 true）或解锁分录所有行的字段 fields
     */
    public static void setColumnLock(IFormView view, String entryKey, boolean lock, String[] fields) {
        // Only rows that exist now are affected; rows added later keep their default state.
        int count = view.getModel().getEntryRowCount(entryKey);
        for (int row = 0; row < count; row++) {
            view.setEnable(!lock, row, fields);
        }
    }

    /**
     * 逐行取样式：style 返回 null 的行不设样式
     */
    public static void setCellStyle(IFormView view, String entryKey, Function<DynamicObject, CellStyle> style) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        List<CellStyle> styles = new ArrayList<>(rows.size());
        for (int row = 0; row < rows.size(); row++) {
            CellStyle cellStyle = style.apply(rows.get(row));
            if (cellStyle != null) {
                // The row index comes from the row's position in the entry and overwrites any row
                // the function set.
                cellStyle.setRow(row);
                styles.add(cellStyle);
            }
        }
        // The control is looked up by the entry key, so the grid control must share that key; the
        // style list is applied even when it is empty.
        EntryGrid grid = view.getControl(entryKey);
        grid.setCellStyle(styles);
    }
}
