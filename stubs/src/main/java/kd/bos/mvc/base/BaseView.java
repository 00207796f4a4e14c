// Stand-in for the host platform's form view: an open dynamic form. It owns its model, page cache,
// controls and show parameter, runs the plug-ins that the form's metadata binds, and prints what it
// would send to the browser. The user's actions (the shell's commands) come in through its public
// methods; bill and list views add their operations. Plug-ins may add fields at run time: they describe
// their controls, hand in a clone of the entity type with the fields added and the controls built for
// them, and give controls that the metadata does not hold. A dynamic form's operation (but close) does
// not start while a required field is empty.
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.OperateParameter;
import kd.bos.form.PageCache;
import kd.bos.form.ShowType;
import kd.bos.bill.OperationStatus;
import kd.bos.form.container.Container;
import kd.bos.mvc.bill.BillModel;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.form.spread.Spread;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Client;
import kd.bos.stub.Host;
import kd.bos.stub.Json;

/**
 * Where the platform renders to the browser, this view prints each effect as a line through
 * Client.send. Several IFormView methods that in the platform refresh the page or keep its state
 * have empty bodies here, or drop some of their arguments.
 */
public class BaseView implements IFormView {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.form.cardentry.", "kd.bos.ext.form.control.", "kd.bos.list.", "kd.bos.filter.", "kd.bos.form.spread."};

    protected final FormShowParameter parameter;
    protected final MainEntityType type;
    protected final BaseModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final PageCache pageCache;
    private final BaseView parent;
    private Object returnData;
    private ConfirmCallBackListener confirm;
    private MessageBoxOptions confirmOptions;
    private FormOperate operate;

    public BaseView(FormShowParameter parameter, MainEntityType type, BaseView parent) {
        this(parameter, type, type, parent);
    }

    /** A view whose model is of another type than its entity (a list's model holds the list form's fields). */
    protected BaseView(FormShowParameter parameter, MainEntityType type, MainEntityType modelType, BaseView parent) {
        this.parameter = parameter;
        this.type = type;
        this.parent = parent;
        this.model = newModel(modelType);
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
        pageCache = new PageCache(parameter.getPageId());
    }

    protected BaseModel newModel(MainEntityType type) {
        return new BaseModel(type);
    }

    /** The form's plug-ins of that kind (a list's list plug-ins, a tree list's tree plug-ins), in their order. */
    public <T> List<T> getPlugins(Class<T> kind) {
        List<T> found = new ArrayList<>();
        for (AbstractFormPlugin plugin : plugins) {
            if (kind.isInstance(plugin)) {
                found.add(kind.cast(plugin));
            }
        }
        return found;
    }

    /** The plug-in classes the form binds. */
    protected List<String> pluginClasses() {
        return type.getPlugins();
    }

    /** Opens the form: plug-ins are created and the host's events run in its order. */
    public boolean open() {
        for (String className : pluginClasses()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
                model.addDataModelChangeListener(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + className + " can't be created", e);
            }
        }
        Host.push(this);
        Client.send("form opened", parameter.getFormId() + (type.getName().equals(parameter.getFormId()) ? "" : " " + type.getName())
                + (parameter.getCaption() == null ? "" : " \"" + parameter.getCaption() + "\"") + " (" + parameter.getOpenStyle().getShowType() + ")"
                + (parameter.getCustomParams().isEmpty() ? "" : " " + parameter.getCustomParams()));
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        plugins.forEach(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            Host.remove(this);
            Client.send("form not opened", parameter.getFormId() + (preOpen.getCancelMessage() == null ? "" : " " + preOpen.getCancelMessage()));
            return false;
        }
        if (parameter.getCaption() != null) {
            Client.send("caption", parameter.getCaption());
        }
        runtimeFields();
        loadData();
        bindData();
        return true;
    }

    /** The plug-ins' controls built at run time are sent, and the entity type they hand in is the model's. */
    private void runtimeFields() {
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        plugins.forEach(p -> p.loadCustomControlMetas(metas));
        for (Map<String, Object> meta : metas.getItems()) {
            List<String> shown = new ArrayList<>();
            for (Object children : meta.values()) {
                for (Object child : children instanceof List ? (List<?>) children : new ArrayList<>()) {
                    Map<?, ?> item = (Map<?, ?>) child;
                    shown.add((item.get("name") == null ? item.get("key") : item.get("name"))
                            + (Boolean.TRUE.equals(item.get("mustInput")) ? " (required)" : ""));
                }
            }
            Client.send("controls of " + meta.get("id"), String.join(", ", shown));
        }
        GetEntityTypeEventArgs entityType = new GetEntityTypeEventArgs(type);
        plugins.forEach(p -> p.getEntityType(entityType));
        if (entityType.getNewEntityType() != null) {
            model.setDataEntityType(entityType.getNewEntityType());
        }
    }

    /** New data for the form (a plug-in may hand it in), unless a subclass loads a stored record. */
    protected void loadData() {
        model.beginInit();
        BizDataEventArgs data = new BizDataEventArgs();
        plugins.forEach(p -> p.createNewData(data));
        model.createNewData(data.getDataEntity());
        model.endInit();
        plugins.forEach(p -> p.afterCreateNewData(new EventObject(model)));
    }

    protected void bindData() {
        plugins.forEach(p -> p.beforeBindData(new EventObject(this)));
        type.getControls().keySet().forEach(this::getControl);
        new ArrayList<>(controls.values()).forEach(Control::bindData);
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public MainEntityType getType() {
        return type;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = newControl(key);
            control.bind(key, control.getView() == null ? this : control.getView());
            controls.put(key, control);
        }
        return (T) control;
    }

    /** Keeps the controls (and those they hold) under their keys, so that getControl finds them. */
    @Override
    public void createControlIndex(List<Control> items) {
        for (Control control : items) {
            if (control.getView() == null) {
                control.setView(this);
            }
            controls.put(control.getKey(), control);
            if (control instanceof Container) {
                createControlIndex(((Container) control).getItems());
            }
        }
    }

    /** The class of a control that every form of this kind has, or null. */
    protected String defaultControl(String key) {
        return "tbmain".equals(key) ? "Toolbar" : null;
    }

    /** A control of the metadata, or of a field in it; else one a plug-in gives; else one of a runtime field. */
    private Control newControl(String key) {
        String className = type.getControls().getOrDefault(key, defaultControl(key));
        if (className != null) {
            for (String prefix : CONTROL_PACKAGES) {
                try {
                    return (Control) Class.forName(prefix + className).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    continue;
                }
            }
            throw new IllegalStateException("no control class " + className);
        }
        IDataEntityProperty property = model.findProperty(key);
        if (AbstractFormDataModel.findProperty(type, key) == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            plugins.forEach(p -> p.onGetControl(args));
            if (args.getControl() != null) {
                return args.getControl();
            }
        }
        if (property instanceof EntryProp) {
            return new EntryGrid();
        }
        if (property instanceof MulBasedataProp) {
            return new MulBasedataEdit();
        }
        if (property instanceof BasedataProp) {
            return new BasedataEdit();
        }
        if (property instanceof FieldProp) {
            String kind = ((FieldProp) property).getKind();
            return "combo".equals(kind) ? new ComboEdit() : "text".equals(kind) ? new TextEdit() : new FieldEdit();
        }
        return new Control();
    }

    /**
     * The message that asks for the first field that is required (by its field or its control) and empty, or null:
     * a header field, then a field of an entry's row (the message names the row).
     */
    protected String missingRequired() {
        return missingRequired(model.getDataEntityType(), model.getDataEntity(), "");
    }

    private String missingRequired(DynamicObjectType type, DynamicObject data, String row) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < rows.size(); i++) {
                    String missing = missingRequired(rows.get(i).getDynamicObjectType(), rows.get(i), "（第" + (i + 1) + "行）");
                    if (missing != null) {
                        return missing;
                    }
                }
            }
            if (!(property instanceof FieldProp)) {
                continue;
            }
            Control control = controls.get(property.getName());
            boolean required = control instanceof FieldEdit ? ((FieldEdit) control).isMustInput()
                    : ((FieldProp) property).isMustInput();
            Object value = data.get(property.getName());
            if (required && (value == null || value.toString().trim().isEmpty())) {
                LocaleString displayName = ((FieldProp) property).getDisplayName();
                return "请填写“" + (displayName == null ? property.getName() : displayName.getLocaleValue()) + "”" + row + "。";
            }
        }
        return null;
    }

    /** The field that keeps the form's status, or null. */
    protected String statusField() {
        return statusField(type);
    }

    public static String statusField(DynamicObjectType type) {
        return type.getProperty("billstatus") != null ? "billstatus" : type.getProperty("status") != null ? "status" : null;
    }

    /** The status an operation moves a record to: submit B, audit C, unsubmit and unaudit A; others none. */
    protected static String nextStatus(String operateKey) {
        switch (operateKey) {
            case "submit":
                return "B";
            case "audit":
                return "C";
            case "unsubmit":
            case "unaudit":
                return "A";
            default:
                return null;
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return type.getName();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        return parent == null ? this : parent.getMainView();
    }

    @Override
    public void showOperationResult(OperationResult result) {
        Client.send(result.isSuccess() ? "success" : "error", result.getMessage());
    }

    /**
     * The title is ignored in this stub, unlike the platform, which shows it; the result prints
     * just as with the one-argument form.
     */
    @Override
    public void showOperationResult(OperationResult result, String title) {
        showOperationResult(result);
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.find(pageId);
    }

    @Override
    public void showMessage(String message) {
        Client.send("message", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        Client.send("message", message + (detail == null || detail.isEmpty() ? "" : ": " + flat(detail)));
    }

    @Override
    public void showErrMessage(String detail, String message) {
        Client.send("error", message + (detail == null || detail.isEmpty() ? "" : ": " + flat(detail)));
    }

    @Override
    public void showProgressLoading(LocaleString text, int percent) {
        Client.send("loading", percent + "% " + text.getLocaleValue());
    }

    /** Text of several lines on one line of output. */
    private static String flat(String text) {
        return text.trim().replaceAll("\\s*\\r?\\n\\s*", "; ");
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Client.send("metadata of " + key, SerializationUtils.toJsonString(metadata));
    }

    @Override
    public void showTipNotification(String message) {
        Client.send("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Client.send("success", message);
    }

    /**
     * The display time is ignored here; the notice prints like one without a time.
     */
    @Override
    public void showSuccessNotification(String message, Integer millis) {
        showSuccessNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        Client.send("error", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = listener;
        confirmOptions = options;
        Client.send("confirm", flat(message) + " (" + options + ")");
    }

    /** The user answers the confirm box the form shows: an accepting answer comes back as Yes, whatever the buttons. */
    public boolean answerConfirm(boolean yes) {
        if (confirm == null) {
            return false;
        }
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        boolean yesNo = confirmOptions == MessageBoxOptions.YesNo || confirmOptions == MessageBoxOptions.YesNoCancel;
        MessageBoxResult result = yes ? MessageBoxResult.Yes
                : (yesNo ? MessageBoxResult.No : MessageBoxResult.Cancel);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        if (listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(event);
        } else {
            plugins.forEach(p -> p.confirmCallBack(event));
        }
        return true;
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        showConfirm(message + (detail == null || detail.isEmpty() ? "" : " " + flat(detail)), options,
                listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message.replace("\r", "").replace("\n", " "), options, listener);
    }

    /** The buttons' own names are the browser's concern; the answer is the same. */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, types, listener);
    }

    @Override
    public void showForm(FormShowParameter showParameter) {
        Host.open(showParameter, this);
    }

    /** Whether this form is shown inside the given form's container. */
    public boolean isIn(BaseView outer) {
        return parent == outer && parameter.getOpenStyle().getShowType() == ShowType.InContainer;
    }

    @Override
    public OperationStatus getStatus() {
        return parameter.getStatus();
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
        Client.send("status", status);
    }

    /**
     * Empty in this stub; the platform stores the changed show parameter so that later requests of
     * the page read it. Here the view keeps the same parameter object for its whole life, so
     * changes made to it already last without this call.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    /**
     * Empty in this stub; the platform sends the given view's pending actions to the browser. Here
     * every effect is printed when it happens, so there is nothing left to send.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(event));
        if (event.isCancel()) {
            return;
        }
        for (BaseView shown : new ArrayList<>(Host.views())) {
            if (shown.isIn(this)) {
                shown.close();
            }
        }
        Host.remove(this);
        // A form the shell opened hands the data it returns to the shell, which prints it.
        Client.send("form closed", parameter.getFormId() + ((parent == null || parent == Host.portal()) && returnData != null
                ? " returning " + SerializationUtils.toJsonString(returnData) : ""));
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            ClosedCallBackEvent closed = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
            for (AbstractFormPlugin plugin : parent.plugins) {
                if (plugin == callBack.getPlugin() || plugin.getClass().getName().equals(callBack.getPlugin())) {
                    plugin.closedCallBack(closed);
                }
            }
        }
        plugins.forEach(p -> p.pageRelease(new EventObject(this)));
        PageCache.release(getPageId());
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        if (keys.length > 0) {
            Client.send(visible ? "shown" : "hidden", String.join(", ", keys));
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        Client.send(enable ? "enabled" : "disabled", String.join(", ", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        Client.send((enable ? "enabled" : "disabled") + " in row " + (row + 1), String.join(", ", keys));
    }

    /**
     * Empty in this stub, like the three overloads below; the platform pushes the model's current
     * values for the form, field, row or cell to the browser. Here a changed value shows only
     * through show() or a later message.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateView(String key, int row, int column) {
    }

    /**
     * This stub gives only a client view proxy and the page cache, and throws for any other
     * service class, unlike the platform's view, which offers more services.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                @Override
                public void setEntryProperty(String key, String property, Object value) {
                    Client.send(property + " of " + key, value instanceof String ? value : SerializationUtils.toJsonString(value));
                }

                /** The shell's browser posts no view state with a request. */
                @Override
                public Object getViewState(String key) {
                    return null;
                }

                @Override
                public void addAction(String action, Object param) {
                    Client.send("action " + action, SerializationUtils.toJsonString(param));
                }
            };
        }
        if (serviceClass == IPageCache.class) {
            return (T) pageCache;
        }
        throw new IllegalArgumentException("no service " + serviceClass.getName());
    }

    @Override
    public void download(String url) {
        Client.send("download", url);
    }

    @Override
    public void showLoading(LocaleString text) {
        Client.send("loading", text.getLocaleValue());
    }

    @Override
    public void hideLoading() {
        Client.send("loading hidden", null);
    }

    // ---- operations ----

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateParameter parameter) {
        return invokeOperation(operateKey, parameter, OperateOption.create());
    }

    /** Runs the operation with the option's variables. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return invokeOperation(operateKey, null, option);
    }

    private OperationResult invokeOperation(String operateKey, OperateParameter parameter, OperateOption option) {
        String missing = "form".equals(type.getKind()) && !"close".equals(operateKey) ? missingRequired() : null;
        if (missing != null) {
            Client.send("error", missing);
            OperationResult refused = new OperationResult();
            refused.setSuccess(false);
            return refused;
        }
        FormOperate operate = newOperate(operateKey);
        operate.setOption(option);
        if (parameter != null) {
            operate.getParameter().put(parameter.getName(), parameter.getValue());
        }
        this.operate = operate;
        operate.setOperateKey(operateKey);
        operate.setView(this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = execute(operateKey);
        if (result == null) {
            return null;
        }
        if (!result.isSuccess()) {
            Client.send("error", result.getMessage());
        } else if (result.getMessage() != null) {
            Client.send("success", result.getMessage());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    private static FormOperate newOperate(String operateKey) {
        switch (operateKey) {
            case "save":
                return new Save();
            case "submit":
                return new Submit();
            case "audit":
                return new Audit();
            case "unaudit":
                return new UnAudit();
            case "unsubmit":
                return new UnSubmit();
            case "delete":
                return new Delete();
            default:
                return new Donothing();
        }
    }

    /** Runs the operation plug-ins that the metadata binds to the operation, on the stored records. */
    protected void runOpPlugins(String operateKey, DynamicObject... dataEntities) {
        OperationServiceHelper.runOpPlugins(type, operateKey, operate.getOption(), dataEntities);
    }

    /**
     * Runs the operation itself; a dynamic form knows "close", and runs on the selected rows of its list
     * the operations that the list's entity binds; others do nothing.
     */
    protected OperationResult execute(String operateKey) {
        if ("close".equals(operateKey)) {
            close();
            return null;
        }
        for (String listKey : type.getLists().keySet()) {
            BillList list = getControl(listKey);
            if (kd.bos.stub.Metadata.require(list.getEntityId()).getOpPlugins().containsKey(operateKey)) {
                return OperationServiceHelper.executeOperate(operateKey, list.getEntityId(),
                        list.getSelectedRows().getPrimaryKeyValues(), operate.getOption());
            }
        }
        return new OperationResult();
    }

    // ---- the user's actions ----

    /** The user clicks a button, a toolbar item, an item of a list box, or another control with click listeners. */
    public void click(String key) {
        Control control = controls.get(key);
        boolean heard = control != null && control.click();
        for (Control listbox : new ArrayList<>(controls.values())) {
            if (!heard && listbox instanceof Listbox) {
                heard = ((Listbox) listbox).itemClick(key);
            }
        }
        for (Control toolbar : new ArrayList<>(controls.values())) {
            if (!heard && toolbar instanceof Toolbar) {
                heard = ((Toolbar) toolbar).itemClick(key);
            }
        }
        if (!heard) {
            Client.send("click " + key, "nothing listens");
        }
    }

    /** The user clicks a node of a tree. */
    public void nodeClick(String treeKey, String nodeId) {
        ((TreeView) getControl(treeKey)).nodeClick(nodeId);
    }

    /** The user focuses a row of an entry, or clicks a row of a list control. */
    public void rowClick(String entryName, int row) {
        if (getControl(entryName) instanceof BillList) {
            ((BillList) getControl(entryName)).selectRows(row);
            return;
        }
        model.setEntryCurrentRowIndex(entryName, row);
        ((EntryGrid) getControl(entryName)).rowClick(row);
    }

    /** The user selects a page of a tab control. */
    public void selectTab(String tabKey) {
        boolean heard = false;
        type.getControls().forEach((key, className) -> {
            if ("Tab".equals(className)) {
                getControl(key);
            }
        });
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof Tab) {
                heard |= ((Tab) control).select(tabKey);
            }
        }
        if (!heard) {
            Client.send("tab " + tabKey, "nothing listens");
        }
    }

    /** A custom control's script in the browser sends an event. */
    public void customEvent(String key, String eventName, String eventArgs) {
        Control control = getControl(key);
        if (control instanceof Spread) {
            eventArgs = ((Spread) control).post(eventName, eventArgs);
        }
        CustomEventArgs event = new CustomEventArgs(control, key, eventName, eventArgs);
        plugins.forEach(p -> p.customEvent(event));
    }

    /** The user opens a base-data field's F7 list, and picks the given records from it (if any). */
    public void f7(String field, List<Object> picks) {
        BasedataEdit edit = getControl(field);
        IDataEntityProperty property = model.findProperty(field);
        String entity = property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId()
                : ((BasedataProp) property).getBaseEntityId();
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(entity);
        list.setLookUp(true);
        String owner = ((DynamicObjectType) property.getParent()).getName();
        int row = owner.equals(type.getName()) ? -1 : model.getEntryCurrentRowIndex(owner);
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(edit, property, row, list);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(before);
        }
        if (before.isCancel()) {
            return;
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        filters.addAll(before.getCustomQFilters());
        MainEntityType target = kd.bos.stub.Metadata.require(entity);
        String fields = "id" + (target.getProperty("number") != null ? ",number" : "") + (target.getProperty("name") != null ? ",name" : "");
        Map<Object, String> candidates = new LinkedHashMap<>();
        for (DynamicObject candidate : QueryServiceHelper.query(entity, fields, filters.toArray(new QFilter[0]), "id")) {
            StringBuilder text = new StringBuilder();
            for (String name : fields.split(",")) {
                Object value = candidate.get(name);
                text.append(value == null || value.toString().isEmpty() ? "" : (text.length() == 0 ? "" : " ") + value);
            }
            candidates.put(candidate.get("id"), text.toString());
        }
        Client.send("f7 candidates of " + field, String.join("; ", candidates.values()));
        if (picks.isEmpty()) {
            return;
        }
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (Object pick : picks) {
            Object id = Long.valueOf(Json.reference(entity, pick).toString());
            if (!candidates.containsKey(id)) {
                throw new IllegalArgumentException(pick + " is not offered by the F7 list of " + field);
            }
            selected.add(new ListSelectedRow(id));
        }
        model.setValue(field, property instanceof MulBasedataProp ? Arrays.asList(selected.getPrimaryKeyValues())
                : selected.get(0).getPrimaryKeyValue(), row);
        AfterF7SelectEvent after = new AfterF7SelectEvent(edit, selected, row);
        for (AfterF7SelectListener listener : edit.getAfterF7SelectListeners()) {
            listener.afterF7Select(after);
        }
    }

    /** The form's data, for the shell's "show" command. */
    public Map<String, Object> show() {
        return Json.map(model.getDataEntity(), false);
    }
}
