// Stand-in for the host platform's list view: the stored rows of an entity (after the plug-ins'
// setFilter and the filters they give its grid for the next refresh), printed when it opens or
// refreshes, a selection, and list operations on the selected records (audit, submit, unaudit,
// unsubmit and delete change them, then the operation plug-ins run, in one transaction: a failing
// plug-in leaves them as they were; others do nothing and report the selection as done). Its model
// holds the list form's fields. A look-up list (also the list dialog bos_listf7) hands the selection
// to its parent on OK.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Client;
import kd.bos.stub.Json;
import kd.bos.stub.Store;

public class ListView extends BaseView {

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(ListShowParameter parameter, MainEntityType type, BaseView parent) {
        super(parameter, type, listFormType(parameter), parent);
    }

    /** The list form's own fields (filters and the like) are added on first use. */
    private static MainEntityType listFormType(ListShowParameter parameter) {
        MainEntityType listForm = new MainEntityType(parameter.getFormId());
        listForm.setOpen(true);
        return listForm;
    }

    @Override
    protected List<String> pluginClasses() {
        return type.getListPlugins();
    }

    public String getBillFormId() {
        return type.getName();
    }

    @Override
    protected void bindData() {
        super.bindData();
        showRows();
    }

    /** The keys of the rows shown: the list's filters, those the plug-ins gave its grid for the next refresh and those they set. */
    public List<Object> rows() {
        SetFilterEvent event = new SetFilterEvent(this, new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters()));
        event.getQFilters().addAll(((BillList) getControl("billlistap")).getQueryFilterParameter().getQFilters());
        getPlugins(AbstractListPlugin.class).forEach(p -> p.setFilter(event));
        return new ArrayList<>(new LinkedHashSet<>(QueryServiceHelper.queryPrimaryKeys(type.getName(),
                event.getQFilters().toArray(new QFilter[0]), "id", -1)));
    }

    public void showRows() {
        for (Object pk : rows()) {
            Client.send("row", rowText(type.getName(), pk, false));
        }
    }

    /** A stored record as a list row shows it: its fields, tags left out (brief: empty ones too). */
    public static String rowText(String entity, Object pk, boolean brief) {
        Map<String, Object> row = Json.map(BusinessDataServiceHelper.loadSingle(pk, entity), false);
        StringBuilder text = new StringBuilder();
        for (IDataEntityProperty property : kd.bos.stub.Metadata.require(entity).getProperties()) {
            Object value = row.get(property.getName());
            if (property instanceof FieldProp && !property.getName().endsWith("_tag")
                    && !(brief && (value == null || "".equals(value)))) {
                text.append(text.length() == 0 ? "" : ", ").append(property.getName()).append('=').append(row.get(property.getName()));
            }
        }
        return text.toString();
    }

    @Override
    protected String defaultControl(String key) {
        return "billlistap".equals(key) ? "BillList" : super.defaultControl(key);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The current row: the first of the selection, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    /** The user clicks a field's hyperlink in a shown row: the row is selected, and unless a list plug-in cancels, its bill opens. */
    public void hyperLinkClick(String field, int row) {
        Object pk = rows().get(row);
        select(java.util.Collections.singletonList(pk));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(getControl("billlistap"), field,
                new ListSelectedRow(pk, row)));
        getPlugins(AbstractListPlugin.class).forEach(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setPkId(pk);
            showBill(bill);
        }
    }

    /** The user selects rows of the list by their keys. */
    public void select(List<Object> pks) {
        selectedRows.clear();
        List<Object> shown = rows();
        for (Object pk : pks) {
            Object id = Long.valueOf(pk.toString());
            if (!shown.contains(id)) {
                throw new IllegalArgumentException("the list shows no row " + pk);
            }
            ListSelectedRow row = new ListSelectedRow(id);
            DynamicObject record = BusinessDataServiceHelper.loadSingle(id, type.getName());
            row.setNumber(type.getProperty("number") == null ? null : record.getString("number"));
            row.setName(type.getProperty("name") == null ? null : record.getString("name"));
            selectedRows.add(row);
        }
    }

    /** In a selection (look-up) list, OK hands the selected rows to the parent and closes the list. */
    @Override
    public void click(String key) {
        if ("btnok".equals(key) && (((ListShowParameter) parameter).isLookUp() || "bos_listf7".equals(parameter.getFormId()))) {
            returnDataToParent(selectedRows);
            close();
            return;
        }
        super.click(key);
    }

    /** Opens a bill of the list's entity, after the plug-ins have seen its show parameter. */
    public void showBill(BillShowParameter bill) {
        bill.setFormId(type.getName());
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, bill);
        getPlugins(AbstractListPlugin.class).forEach(p -> p.beforeShowBill(event));
        showForm(bill);
    }

    @Override
    protected OperationResult execute(String operateKey) {
        OperationResult result = new OperationResult();
        if ("refresh".equals(operateKey)) {
            showRows();
            return result;
        }
        if ("new".equals(operateKey)) {
            showBill(new BillShowParameter());
            return result;
        }
        String status = statusField();
        String next = nextStatus(operateKey);
        DynamicObject[] records = new DynamicObject[selectedRows.size()];
        for (int i = 0; i < records.length; i++) {
            records[i] = BusinessDataServiceHelper.loadSingle(selectedRows.get(i).getPrimaryKeyValue(), type.getName());
        }
        OperationServiceHelper.inTransaction(type, records, result, () -> {
            for (DynamicObject record : records) {
                if ("delete".equals(operateKey)) {
                    Store.delete(type, record.getPkValue());
                } else if (next != null && status != null) {
                    record.set(status, next);
                    Store.save(record);
                    runOpPlugins(operateKey, record);
                }
            }
        });
        return result;
    }
}
