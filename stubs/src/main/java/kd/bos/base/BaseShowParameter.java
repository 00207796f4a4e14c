// Stand-in for the host platform's base-data API: shows a base-data form, new or with a stored record.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends BillShowParameter {

    private static final long serialVersionUID = 1L;

    public FormShowParameter getShowParameter() {
        return this;
    }
}
