// Stand-in for the host platform's entity API: a multi-select base-data field, stored in its own
// table of fpkid, the owner's key and fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {

    private final String baseEntityId;

    public MulBasedataProp(String name, DynamicObjectType itemType, String baseEntityId) {
        super(name, itemType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public DynamicObjectCollection newCollection(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(getItemType(), owner);
    }
}
