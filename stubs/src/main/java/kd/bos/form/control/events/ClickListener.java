// Stand-in for the host platform's control events: hears clicks on a control, and before them.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void beforeClick(BeforeClickEvent evt) {
    }

    void click(EventObject evt);
}
