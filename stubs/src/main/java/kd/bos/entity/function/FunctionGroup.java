// Stand-in for the host platform's function API: a group of functions in the formula dialog.
package kd.bos.entity.function;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionGroup {

    private final String id;
    private LocaleString name;

    public FunctionGroup(String id, LocaleString name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
