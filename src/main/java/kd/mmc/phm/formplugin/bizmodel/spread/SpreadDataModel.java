package kd.mmc.phm.formplugin.bizmodel.spread;

import java.util.LinkedHashMap;

import kd.bos.form.spread.event.SpreadEvent;

/**
 * 表格事件的处理：单元格值改变、表格请求执行的操作（如删行）、点击锁定的单元格。子类按需覆盖。
 */
public class SpreadDataModel {

    /**
     * Kept for subclasses, which reach the sheet through the plug-in.
     */
    protected AbstractSpreadPlugin plugin;
    protected String spreadKey;

    public SpreadDataModel(AbstractSpreadPlugin plugin, String spreadKey) {
        this.plugin = plugin;
        this.spreadKey = spreadKey;
    }

    /** The user changed cells; the sheet already shows the new values. */
    public void updateCellValue(SpreadEvent event) {
    }

    /** The sheet asks to run an action ("method", with its "data"); by default it is let run. */
    public void askExecute(SpreadEvent event) {
        LinkedHashMap<String, Object> invokeParams = event.getPostData().getInvokeParams();
        // Without a method name the action is dropped and the sheet runs nothing.
        if (invokeParams == null || invokeParams.get("method") == null) {
            return;
        }
        // An override that does not call this blocks the sheet's action.
        plugin.getSpreadContainer().execute((String) invokeParams.get("method"), invokeParams.get("data"));
    }

    /** The user clicked a locked cell. */
    public void cellIsLocked(SpreadEvent event) {
    }
}
