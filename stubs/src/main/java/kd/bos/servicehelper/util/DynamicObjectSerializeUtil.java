// Stand-in for the host platform's serialization helper: data objects as JSON text and back, with
// their state (DataEntitySerializer's form, as a list).
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;

public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] dataEntities, IDataEntityType type) {
        List<Object> list = new ArrayList<>();
        for (Object dataEntity : dataEntities) {
            list.add(DataEntitySerializer.toMap((DynamicObject) dataEntity, true));
        }
        return SerializationUtils.toJsonString(list);
    }

    @SuppressWarnings("unchecked")
    public static Object[] deserialize(String text, IDataEntityType type) {
        List<Object> list = SerializationUtils.fromJsonString(text, List.class);
        Object[] objects = new Object[list.size()];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject object = new DynamicObject((DynamicObjectType) type);
            DataEntitySerializer.fill(object, (Map<String, Object>) list.get(i), true);
            objects[i] = object;
        }
        return objects;
    }
}
