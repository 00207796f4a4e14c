// Stand-in for the host platform's ORM helpers: a copy of an object with its entry rows.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {

    /** A deep copy; with clearPrimaryKeyValue the copy and its rows have no keys, so they are stored as new. */
    public static Object clone(DynamicObject source, IDataEntityType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        // onlyDbProperty is ignored; the host skips dbIgnore fields when it is true.
        DynamicObject copy = new DynamicObject((DynamicObjectType) type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(property.getName());
                for (DynamicObject row : source.getDynamicObjectCollection(property.getName())) {
                    rows.add((DynamicObject) clone(row, row.getDynamicObjectType(), onlyDbProperty, clearPrimaryKeyValue));
                }
            } else if (!(clearPrimaryKeyValue && property == type.getPrimaryKey())) {
                copy.set(property.getName(), source.get(property.getName()));
            }
        }
        return copy;
    }
}
