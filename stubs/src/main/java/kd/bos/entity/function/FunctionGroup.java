// Stand-in for the host platform's formula functions: a group of functions shown in a function tree.
package kd.bos.entity.function;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionGroup {

    private final String id;
    private final LocaleString name;
    private final int seq;

    public FunctionGroup(String id, String name, int seq) {
        this.id = id;
        this.name = new LocaleString(name);
        this.seq = seq;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public int getSeq() {
        return seq;
    }

    public boolean isVisible() {
        return true;
    }
}
