// Stand-in for the host platform's field controls: a text field, with the button beside it (its
// clicks reach the click listeners) and tips sent to the browser.
package kd.bos.form.field;

import kd.bos.entity.Tips;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {

    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }

    public void addTips(Tips tips) {
        send("tips of", tips.getContent());
    }
}
