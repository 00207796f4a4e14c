// Stand-in for the host platform's form events: a control (the source) has bound its data.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterBindDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public AfterBindDataEvent(Object source) {
        super(source);
    }
}
