// Stand-in for the host platform's form helpers: the show parameter of an entity's list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {

    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String entity, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entity);
        parameter.setLookUp(true);
        parameter.setMultiSelect(multiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
