// Stand-in for the host platform's form metadata: a control as the form designer describes it, which
// a plug-in can also build at run time. createControl() gives the description sent to the browser,
// buildRuntimeControl() the control the server works with.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class ControlAp<T extends Control> {

    private String id;
    private String key;
    private LocaleString name;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("id", id == null ? key : id);
        meta.put("key", key);
        if (name != null) {
            meta.put("name", name.getLocaleValue());
        }
        return meta;
    }

    public Control buildRuntimeControl() {
        T control = newControl();
        control.setKey(key);
        return control;
    }

    /** A new control of this kind, not yet on a form. */
    protected abstract T newControl();
}
