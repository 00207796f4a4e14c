// Stand-in for the host platform's filter control: the entity its filter fields come from.
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {

    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}
