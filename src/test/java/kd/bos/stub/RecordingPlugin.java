package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/** The plug-in of the test form: records the events it hears; its buttons confirm, open a child, return. */
public class RecordingPlugin extends AbstractFormPlugin {

    static final List<String> EVENTS = new ArrayList<>();

    @Override
    public void initialize() {
        EVENTS.add("initialize");
    }

    @Override
    public void registerListener(EventObject e) {
        EVENTS.add("registerListener");
        addClickListeners("ask", "child", "ret");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        EVENTS.add("preOpenForm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        EVENTS.add("afterCreateNewData");
        getModel().setValue("f", "init");
    }

    @Override
    public void beforeBindData(EventObject e) {
        EVENTS.add("beforeBindData");
    }

    @Override
    public void afterBindData(EventObject e) {
        EVENTS.add("afterBindData");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        EVENTS.add("propertyChanged " + e.getProperty().getName() + " " + e.getChangeSet()[0].getNewValue());
    }

    @Override
    public void click(EventObject e) {
        String key = ((Control) e.getSource()).getKey();
        if ("ask".equals(key)) {
            getView().showConfirm("sure?", MessageBoxOptions.YesNo, new ConfirmCallBackListener("asked", this));
        } else if ("child".equals(key)) {
            FormShowParameter child = new FormShowParameter();
            child.setFormId("test_form");
            child.setCloseCallBack(new CloseCallBack(this, "back"));
            getView().showForm(child);
        } else {
            getView().returnDataToParent("returned");
            getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        EVENTS.add("confirmCallBack " + e.getCallBackId() + " " + e.getResult().getValue());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        EVENTS.add("closedCallBack " + e.getActionId() + " " + e.getReturnData());
    }
}
