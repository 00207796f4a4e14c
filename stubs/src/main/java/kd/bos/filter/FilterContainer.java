// Stand-in for the host platform's filter container: the filter panel over a list of an entity; when
// the form binds its data it tells its listeners, with the filters the user has set (none at first).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;

public class FilterContainer extends Control {

    private String billFormId;
    private final Context context = new Context();
    private final List<AfterBindDataListener> bindListeners = new ArrayList<>();
    private final List<AfterSearchClickListener> searchListeners = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void addAfterBindDataListener(AfterBindDataListener listener) {
        bindListeners.add(listener);
    }

    public void addAfterSearchClickListener(AfterSearchClickListener listener) {
        searchListeners.add(listener);
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void bindData() {
        for (AfterBindDataListener listener : bindListeners) {
            listener.afterBindData(new AfterBindDataEvent(this));
        }
    }

    /** What the filter panel holds: the filters set in the browser. */
    public static class Context {

        private final FilterParameter clientQueryFilterParameter = new FilterParameter();

        public FilterParameter getClientQueryFilterParameter() {
            return clientQueryFilterParameter;
        }
    }
}
