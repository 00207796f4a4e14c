// Stand-in for the host platform's function API: a group of functions in the formula dialog and the
// function trees.
package kd.bos.entity.function;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionGroup {

    private final String id;
    private LocaleString name;
    private final int seq;

    public FunctionGroup(String id, LocaleString name, int seq) {
        this.id = id;
        this.name = name;
        this.seq = seq;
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

    public int getSeq() {
        return seq;
    }

    public boolean isVisible() {
        return true;
    }
}
