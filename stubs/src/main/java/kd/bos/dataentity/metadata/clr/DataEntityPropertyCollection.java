// Stand-in for the host platform's data entity API: the ordered properties of an entity type.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }

    /** The properties that hold rows (entries, multi-select base data); every one is stored. */
    public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
        List<ICollectionProperty> collections = new ArrayList<>();
        for (IDataEntityProperty property : this) {
            if (property instanceof ICollectionProperty) {
                collections.add((ICollectionProperty) property);
            }
        }
        return collections;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
