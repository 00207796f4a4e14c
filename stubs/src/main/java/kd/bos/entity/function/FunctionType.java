// Stand-in for the host platform's function API: a function the formula dialog offers.
package kd.bos.entity.function;

public class FunctionType {

    private final String id;
    private final String groupId;

    public FunctionType(String id, String groupId) {
        this.id = id;
        this.groupId = groupId;
    }

    public String getId() {
        return id;
    }

    public String getGroupId() {
        return groupId;
    }
}
