/*
 * Routes the custom events of one sheet control to handlers and hands the sheet's JSON back to
 * whichever method asked for it. customEvent drops events whose key is not getSpreadKey() and then
 * dispatches on the event name. Cell, execute and lock events go to a SpreadDataModel that
 * getSpreadDataModelService builds anew on each call. JSON answers go to answerSpreadJson, which
 * reads its queue of method names from the page cache that SpreadContainer writes. The
 * SpreadContainer itself is made once and reused for the plug-in's lifetime.
 */
package kd.mmc.phm.formplugin.bizmodel.spread;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.event.SpreadEvent;

/**
 * 带表格控件的表单插件基类：表格的事件交给 {@link #getSpreadDataModelService()} 的模型，表格回传的 JSON 交给请求它的方法。
 */
public abstract class AbstractSpreadPlugin extends AbstractFormPlugin {

    /**
     * Created on first use by getSpreadContainer and kept for this plug-in instance.
     */
    private SpreadContainer spreadContainer;

    /**
     * Subclasses override this to bind another control; events and commands then follow the new
     * key.
     */
    protected String getSpreadKey() {
        return "spreadap";
    }

    /**
     * A fresh model on every event, so it carries no state from one event to the next; subclasses
     * return their own model to handle events.
     */
    protected SpreadDataModel getSpreadDataModelService() {
        return new SpreadDataModel(this, getSpreadKey());
    }

    public SpreadContainer getSpreadContainer() {
        if (spreadContainer == null) {
            spreadContainer = new SpreadContainer(this, getSpreadKey());
        }
        return spreadContainer;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (!getSpreadKey().equals(e.getKey())) {
            return;
        }
        SpreadEvent event = new SpreadEvent((Spread) getView().getControl(getSpreadKey()));
        switch (e.getEventName()) {
            case "getSpreadJson":
                // For this event the event args carry the sheet JSON itself.
                answerSpreadJson(e.getEventArgs());
                break;
            case "updateCellValue":
                getSpreadDataModelService().updateCellValue(event);
                break;
            case "askExecute":
                getSpreadDataModelService().askExecute(event);
                break;
            case "cellIsLocked":
                getSpreadDataModelService().cellIsLocked(event);
                break;
            default:
                break;
        }
    }

    /** Hands the sheet's JSON to the method that asked for it first. */
    private void answerSpreadJson(String spreadJson) {
        IPageCache pageCache = getView().getPageCache();
        List<String> callbacks = SpreadContainer.pendingCallbacks(pageCache);
        if (callbacks.isEmpty()) {
            return;
        }
        // The queue is first in, first out, and the name is removed and the cache rewritten before
        // the call. A callback that fails is therefore not retried, and one that asks for JSON
        // again queues behind the others.
        String method = callbacks.remove(0);
        pageCache.put(SpreadContainer.CALLBACKS, SerializationUtils.toJsonString(callbacks));
        try {
            // getMethod finds only public methods with one String parameter, including inherited
            // ones. For example, a queued "rebuildSpread" reaches
            // AbstractTemplatePlugin.rebuildSpread(String).
            getClass().getMethod(method, String.class).invoke(this, spreadJson);
        } catch (InvocationTargetException ex) {
            // The callback's own runtime exception is unwrapped so the caller sees it; a checked
            // cause is wrapped instead.
            if (ex.getCause() instanceof RuntimeException) {
                throw (RuntimeException) ex.getCause();
            }
            throw new IllegalStateException(ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("no public method " + method + "(String) in " + getClass().getName(), ex);
        }
    }
}
