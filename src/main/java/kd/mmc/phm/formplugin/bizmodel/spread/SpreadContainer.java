package kd.mmc.phm.formplugin.bizmodel.spread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.spread.Spread;
import kd.mmc.phm.common.spread.model.Cell;
import kd.mmc.phm.common.spread.model.CellArea;
import kd.mmc.phm.common.spread.model.CellStyle;
import kd.mmc.phm.common.spread.model.FormulaCell;

/**
 * 表格控件的封装：向浏览器中的表格发送指令。取表格 JSON 是异步的：请求时记下回调方法名，表格回传 JSON 时由
 * {@link AbstractSpreadPlugin} 交给该方法。
 */
public class SpreadContainer {

    /** Page cache key of the methods waiting for the sheet's JSON, oldest first. */
    static final String CALLBACKS = "spreadJsonCallbacks";

    private final AbstractSpreadPlugin plugin;
    private final String spreadKey;

    public SpreadContainer(AbstractSpreadPlugin plugin, String spreadKey) {
        this.plugin = plugin;
        this.spreadKey = spreadKey;
    }

    /**
     * The control is looked up on every call rather than kept.
     */
    private void invoke(String method, Object... args) {
        Spread spread = plugin.getView().getControl(spreadKey);
        spread.invoke(method, args);
    }

    /** Asks the sheet for its JSON; the plug-in's public method of that name receives it. */
    public void getSpreadJson(String callbackMethod) {
        IPageCache pageCache = plugin.getView().getPageCache();
        List<String> callbacks = pendingCallbacks(pageCache);
        // The name is queued and saved before the request is sent, so the reply finds it. Two
        // requests made before a reply are answered in the order they were made.
        callbacks.add(callbackMethod);
        pageCache.put(CALLBACKS, SerializationUtils.toJsonString(callbacks));
        invoke("getSpreadJson", callbackMethod);
    }

    static List<String> pendingCallbacks(IPageCache pageCache) {
        String text = pageCache.get(CALLBACKS);
        // With nothing cached, this gives a new mutable list, because callers add to or remove
        // from the result.
        return StringUtils.isEmpty(text) ? new ArrayList<>() : SerializationUtils.fromJsonStringToList(text, String.class);
    }

    public void rebuildSpread(String spreadJson) {
        invoke("rebuildSpread", spreadJson);
    }

    public void lockToolbarItems(boolean lock, List<String> items) {
        // The flag comes first here but last in hideContextMenuItems; keep each argument order as
        // the sheet expects.
        invoke("lockToolbarItems", lock, items);
    }

    public void hideContextMenuItems(List<String> items, boolean hide) {
        invoke("hideContextMenuItems", items, hide);
    }

    public void closeToolbar() {
        invoke("closeToolbar");
    }

    public void lockSheet() {
        invoke("lockSheet");
    }

    public void lockCell(CellArea area) {
        invoke("lockCell", area);
    }

    public void lockCell(List<Cell> cells) {
        invoke("lockCell", cells);
    }

    public void updateCellValue(List<Cell> cells) {
        invoke("updateCellValue", cells);
    }

    /** Writes values with their look: r, c, v, rc, cc, st and pos of each map. */
    public void updateCellsValue(List<Map<String, Object>> cells) {
        invoke("updateCellsValue", cells);
    }

    public void setFormula(List<FormulaCell> cells) {
        invoke("setFormula", cells);
    }

    public void setCellStyle(List<Cell> cells, CellStyle style) {
        invoke("setCellStyle", cells, style);
    }

    /** Adds rows at the end; a count below one adds none. */
    public void appendRows(int count) {
        // Prevents sending a zero or negative count to the sheet.
        if (count < 1) {
            return;
        }
        invoke("appendRows", count);
    }

    /** Lets the sheet run an action it asked to run, such as deleting rows. */
    public void execute(String method, Object data) {
        // The method name is passed to the sheet exactly as given.
        invoke(method, data);
    }
}
