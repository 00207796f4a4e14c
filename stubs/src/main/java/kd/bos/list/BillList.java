// Stand-in for the host platform's list control: the grid of a list view, or the stored rows of an
// entity shown in a form (the entity comes from the form's metadata "lists", or the custom parameter
// billFormId), filtered by its filter parameter and the list plug-ins' setFilter, printed when the form
// binds or the list refreshes. Selecting rows makes the first the current row, and the list plug-ins
// hear it as a row click. A list plug-in may give filters for the next refresh only (the query is built
// anew on each refresh).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillList extends Control {

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private FilterParameter filterParameter = new FilterParameter();
    private FilterParameter queryFilterParameter = new FilterParameter();
    private boolean multi = true;

    private BaseView view() {
        return (BaseView) getView();
    }

    public String getEntityId() {
        if (getView() instanceof ListView) {
            return ((ListView) getView()).getBillFormId();
        }
        Object param = getView().getFormShowParameter().getCustomParam("billFormId");
        return param != null ? param.toString() : view().getType().getLists().get(getKey());
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    /** The filters the list's query takes, in place of those set before. */
    public void setQueryFilterParameter(FilterParameter filterParameter) {
        setFilterParameter(filterParameter);
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    /** The keys of the rows the list shows, in its order. */
    public List<Object> rows() {
        if (getView() instanceof ListView) {
            return ((ListView) getView()).rows();
        }
        SetFilterEvent event = new SetFilterEvent(this, new ArrayList<>(filterParameter.getQFilters()));
        event.getQFilters().addAll(queryFilterParameter.getQFilters());
        view().getPlugins(AbstractListPlugin.class).forEach(p -> p.setFilter(event));
        String order = filterParameter.getOrderBy();
        return QueryServiceHelper.queryPrimaryKeys(getEntityId(), event.getQFilters().toArray(new QFilter[0]),
                order == null || order.isEmpty() ? "id" : order, -1);
    }

    /** A list in a form shows its rows (a list view shows its own; a list the form names no entity for, none). */
    @Override
    public void bindData() {
        if (!(getView() instanceof ListView) && getEntityId() != null) {
            refresh();
        }
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    /** The row whose hyperlink was clicked: the current one. */
    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    public void refresh() {
        if (getView() instanceof ListView) {
            ((ListView) getView()).showRows();
        } else {
            List<Object> rows = rows();
            send("rows of", rows.size());
            for (Object pk : rows) {
                send("row", ListView.rowText(getEntityId(), pk, true));
            }
        }
        queryFilterParameter = new FilterParameter();
    }

    public void clearSelection() {
        getSelectedRows().clear();
    }

    /** The selected rows: of the list view the control is the grid of, or of the list in a form. */
    public ListSelectedRowCollection getSelectedRows() {
        return getView() instanceof ListView ? ((ListView) getView()).getSelectedRows() : selectedRows;
    }

    /** The current row: the first of the selection, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return getSelectedRows().isEmpty() ? null : getSelectedRows().get(0);
    }

    /** Selects the rows at those indexes (from 0) of the rows the list shows. */
    public void selectRows(int... indexes) {
        List<Object> rows = rows();
        List<Object> pks = new ArrayList<>();
        for (int index : indexes) {
            if (index >= 0 && index < rows.size()) {
                pks.add(rows.get(index));
            }
        }
        select(pks);
    }

    /** Selects the rows of those keys; the list plug-ins hear a click on the first. */
    public void select(List<Object> pks) {
        List<Object> rows = rows();
        ListSelectedRowCollection selected = getSelectedRows();
        selected.clear();
        for (Object pk : pks) {
            Object id = Long.valueOf(pk.toString());
            if (!rows.contains(id)) {
                throw new IllegalArgumentException("the list " + getKey() + " shows no row " + pk);
            }
            selected.add(new ListSelectedRow(id, rows.indexOf(id)));
        }
        send("selected rows of", selected.isEmpty() ? "[]" : java.util.Arrays.toString(selected.getPrimaryKeyValues()));
        ListRowClickEvent event = new ListRowClickEvent(this, getCurrentSelectedRowInfo());
        view().getPlugins(AbstractListPlugin.class).forEach(p -> p.listRowClick(event));
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** The user clicks the hyperlink of a field in the row of that key. */
    public void hyperLinkClick(String fieldName, Object pk) {
        // The clicked row does not become the current row here, so getFocusRowPkId still gives the
        // first selected row, or null when none is selected. On the host platform it gives the key
        // of the row whose hyperlink was clicked.
        Object id = Long.valueOf(pk.toString());
        ListSelectedRow row = new ListSelectedRow(id, rows().indexOf(id));
        for (HyperLinkClickListener listener : hyperLinkListeners) {
            listener.hyperLinkClick(new BillListHyperLinkClickEvent(this, fieldName, row));
        }
    }
}
