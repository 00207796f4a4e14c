// Stand-in for the host platform's data entity API: a property whose value is a collection of rows.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

    private DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    /** The copy holds a copy of the row type, owned by the copy of its parent type. */
    @Override
    protected DynamicProperty copy() {
        DynamicCollectionProperty copy = (DynamicCollectionProperty) super.copy();
        try {
            copy.itemType = itemType.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        return copy;
    }

    @Override
    public String getAlias() {
        return getItemType().getAlias();
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public DynamicObjectCollection newCollection(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }
}
