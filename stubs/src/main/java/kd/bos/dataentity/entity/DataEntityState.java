// Stand-in for the host platform's data entity API: which properties of an object were changed, and
// whether rows of its entries were removed.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient IDataEntityType type;
    private final Set<Integer> bizChanged = new HashSet<>();
    private boolean fromDatabase;
    private boolean removedItems;

    public DataEntityState(IDataEntityType type) {
        this.type = type;
    }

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

    public boolean isBizChanged() {
        return !bizChanged.isEmpty();
    }

    /** The changed properties, in the type's order. */
    public List<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> changed = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (bizChanged.contains(property.getOrdinal())) {
                changed.add(property);
            }
        }
        return changed;
    }

    public boolean getRemovedItems() {
        return removedItems;
    }

    public void setRemovedItems(boolean removedItems) {
        this.removedItems = removedItems;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    /** An object as it is stored has no pending changes. */
    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        if (fromDatabase) {
            bizChanged.clear();
            removedItems = false;
        }
    }
}
