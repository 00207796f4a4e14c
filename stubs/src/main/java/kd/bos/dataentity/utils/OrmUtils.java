// Stand-in for the host platform's ORM helper: a deep copy of a data object, its keys cleared on
// demand so that saving it stores a new record.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DataEntitySerializer;

public class OrmUtils {

    public static Object clone(Object dataEntity, IDataEntityType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject((DynamicObjectType) type);
        DataEntitySerializer.fill(copy, DataEntitySerializer.toMap((DynamicObject) dataEntity, false), false);
        if (clearPrimaryKeyValue) {
            clearKeys(copy);
        }
        return copy;
    }

    private static void clearKeys(DynamicObject object) {
        if (object.getDynamicObjectType().getPrimaryKey() != null) {
            object.set(object.getDynamicObjectType().getPrimaryKey().getName(), null);
        }
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                for (DynamicObject row : (DynamicObjectCollection) object.get(property.getName())) {
                    clearKeys(row);
                }
            }
        }
    }
}
