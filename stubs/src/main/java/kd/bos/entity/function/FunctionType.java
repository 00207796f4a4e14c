// Stand-in for the host platform's function API: a function the formula dialog offers, with its
// definition, return type and description.
package kd.bos.entity.function;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionType {

    private final String id;
    private final String groupId;
    private final LocaleString name;
    private final String def;
    private final String returnType;
    private final LocaleString desc;
    private final int seq;

    public FunctionType(String id, String groupId, String name, String def, String returnType, String desc, int seq) {
        this.id = id;
        this.groupId = groupId;
        this.name = new LocaleString(name);
        this.def = def;
        this.returnType = returnType;
        this.desc = new LocaleString(desc);
        this.seq = seq;
    }

    public String getId() {
        return id;
    }

    public String getGroupId() {
        return groupId;
    }

    public LocaleString getName() {
        return name;
    }

    public String getDef() {
        return def;
    }

    public String getReturnType() {
        return returnType;
    }

    public LocaleString getDesc() {
        return desc;
    }

    public int getSeq() {
        return seq;
    }
}
