// Stand-in for the host platform's data entity API: which properties of an object were changed.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<Integer> bizChanged = new HashSet<>();
    private boolean fromDatabase;

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizChanged.add(ordinal);
        } else {
            bizChanged.remove(ordinal);
        }
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.contains(ordinal);
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
