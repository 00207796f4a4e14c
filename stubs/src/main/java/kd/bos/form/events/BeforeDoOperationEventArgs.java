// Stand-in for the host platform's form API: the event before an operation runs; it can be cancelled.
// On a list it carries the selected rows.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;

public class BeforeDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public boolean cancel;
    private String cancelMessage;

    public BeforeDoOperationEventArgs(FormOperate source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public ListSelectedRowCollection getListSelectedData() {
        Object view = ((FormOperate) getSource()).getView();
        return view instanceof ListView ? ((ListView) view).getSelectedRows() : new ListSelectedRowCollection();
    }
}
