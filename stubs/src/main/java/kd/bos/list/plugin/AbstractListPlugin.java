// Stand-in for the host platform's list plug-in base: a plug-in of a list view, with its selection
// and the list's events (it hears the items of the list's toolbar toolbarap), or of a form's list
// control, whose rows it filters and whose row clicks it hears.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) getView()).getSelectedRows();
    }

    /** Before the rows are read: the plug-in may change the filters. */
    public void setFilter(SetFilterEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void listRowClick(ListRowClickEvent e) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    /** A hyperlink of a row is clicked; cancelling keeps the host from opening the row's bill. */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
