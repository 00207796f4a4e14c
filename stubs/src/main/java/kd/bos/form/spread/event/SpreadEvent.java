// Stand-in for the host platform's spread control API: an event of the sheet, with what it posted.
package kd.bos.form.spread.event;

import java.util.EventObject;

import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;

public class SpreadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public SpreadEvent(Spread source) {
        super(source);
    }

    public SpreadPostDataInfo getPostData() {
        return ((Spread) getSource()).getPostDataInfo();
    }
}
