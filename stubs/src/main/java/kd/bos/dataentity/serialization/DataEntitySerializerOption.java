// Stand-in for the host platform's serialization API: options of DataEntitySerializer.
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {

    private boolean includeDataEntityState;

    public boolean isIncludeDataEntityState() {
        return includeDataEntityState;
    }

    public void setIncludeDataEntityState(boolean includeDataEntityState) {
        this.includeDataEntityState = includeDataEntityState;
    }
}
