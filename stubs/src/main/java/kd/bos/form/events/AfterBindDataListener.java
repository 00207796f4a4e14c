// Stand-in for the host platform's form events: hears that a control has bound its data.
package kd.bos.form.events;

public interface AfterBindDataListener {

    void afterBindData(AfterBindDataEvent e);
}
