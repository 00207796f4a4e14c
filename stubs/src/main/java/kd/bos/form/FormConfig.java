// Stand-in for the host platform's form API: the forms an entity's list is shown with.
package kd.bos.form;

public class FormConfig {

    private final String listFormId;
    private final String f7ListFormId;

    public FormConfig(String listFormId, String f7ListFormId) {
        this.listFormId = listFormId;
        this.f7ListFormId = f7ListFormId;
    }

    public String getListFormId() {
        return listFormId;
    }

    public String getF7ListFormId() {
        return f7ListFormId;
    }
}
