// Stand-in for the host platform's form metadata cache: every entity's list shows with the host's
// own list forms.
package kd.bos.form;

public final class FormMetadataCache {

    private FormMetadataCache() {
    }

    public static FormConfig getListFormConfig(String entity) {
        return new FormConfig("bos_list", "bos_listf7");
    }
}
