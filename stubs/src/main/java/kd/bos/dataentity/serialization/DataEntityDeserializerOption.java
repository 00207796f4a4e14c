// Stand-in for the host platform's serialization API: options of DataEntitySerializer when reading.
package kd.bos.dataentity.serialization;

public class DataEntityDeserializerOption {

    private boolean includeDataEntityState;

    public boolean isIncludeDataEntityState() {
        return includeDataEntityState;
    }

    public void setIncludeDataEntityState(boolean includeDataEntityState) {
        this.includeDataEntityState = includeDataEntityState;
    }
}
