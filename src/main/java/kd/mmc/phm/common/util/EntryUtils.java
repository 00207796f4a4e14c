package kd.mmc.phm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * 分录的批量处理
 */
public class EntryUtils {

    private EntryUtils() {
    }

    /**
     * 批量新增分录行：values 的每一项为一行，按 fields 的顺序给出各字段的值
     */
    public static void batchCreateEntryRow(IFormView view, String entryKey, String[] fields, List<List<Object>> values) {
        TableValueSetter setter = new TableValueSetter(fields);
        for (List<Object> row : values) {
            setter.addRow(row.toArray());
        }
        view.getModel().batchCreateNewEntryRow(entryKey, setter);
    }

    /**
     * 按行设置分录单元格样式：styleOf 由行数据给出该行的样式，为 null 的行保持默认样式
     */
    public static void setCellStyle(IFormView view, String entryKey, Function<DynamicObject, CellStyle> styleOf) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        List<CellStyle> styles = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            CellStyle style = styleOf.apply(rows.get(i));
            if (style != null) {
                style.setRow(i);
                styles.add(style);
            }
        }
        EntryGrid grid = view.getControl(entryKey);
        grid.setCellStyle(styles);
    }
}
