// Stand-in for the host platform's data serialization: records of a type as JSON text and back,
// entries as lists of rows, base data by their ids.
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.Json;

/**
 * Writes each record as a JSON map of its properties, with entries as nested lists of rows and
 * base data as ids, and reads such text back into new objects of the given type through Json.fill.
 */
public final class DynamicObjectSerializeUtil {

    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        List<Object> list = new ArrayList<>();
        for (Object dataEntity : dataEntities) {
            list.add(values((DynamicObject) dataEntity));
        }
        return SerializationUtils.toJsonString(list);
    }

    private static Map<String, Object> values(DynamicObject object) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            Object value = object.get(property.getName());
            if (property instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    Object ref = item.get("fbasedataid");
                    ids.add(ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref);
                }
                value = ids;
            } else if (property instanceof DynamicCollectionProperty) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(values(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            values.put(property.getName(), value);
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    public static Object[] deserialize(String json, DynamicObjectType type) {
        List<Object> list = SerializationUtils.fromJsonString(json, List.class);
        Object[] objects = new Object[list.size()];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject object = new DynamicObject(type);
            Json.fill(object, (Map<String, Object>) list.get(i));
            objects[i] = object;
        }
        return objects;
    }
}
