// Stand-in for the host platform's serialization API: a data object as JSON text and back. Fields
// keep their values, base data its key (loaded again when read), entries and multi-select base data
// their rows with their keys; with the option, "fromDatabase" and the changed fields go along.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

@SuppressWarnings("unchecked")
public class DataEntitySerializer {

    private static final String STATE = "$fromDatabase";
    private static final String CHANGED = "$changed";

    public static String serializerToString(Object dataEntity, DataEntitySerializerOption option) {
        return SerializationUtils.toJsonString(toMap((DynamicObject) dataEntity, option != null && option.isIncludeDataEntityState()));
    }

    public static Object deSerializerFromString(String text, IDataEntityType type, DataEntityDeserializerOption option) {
        DynamicObject object = new DynamicObject((DynamicObjectType) type);
        fill(object, SerializationUtils.fromJsonString(text, LinkedHashMap.class), option != null && option.isIncludeDataEntityState());
        return object;
    }

    public static Map<String, Object> toMap(DynamicObject object, boolean state) {
        Map<String, Object> values = new LinkedHashMap<>();
        List<Integer> changed = new ArrayList<>();
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            Object value = object.get(property.getName());
            if (property instanceof DynamicCollectionProperty) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toMap(row, state));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            values.put(property.getName(), value);
            if (object.getDataEntityState().isBizChanged(property.getOrdinal())) {
                changed.add(property.getOrdinal());
            }
        }
        if (state) {
            values.put(STATE, object.getDataEntityState().getFromDatabase());
            values.put(CHANGED, changed);
        }
        return values;
    }

    public static void fill(DynamicObject object, Map<String, Object> values, boolean state) {
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            if (!values.containsKey(property.getName())) {
                continue;
            }
            Object value = values.get(property.getName());
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                rows.clear();
                for (Object row : (List<Object>) value) {
                    fill(rows.addNew(), (Map<String, Object>) row, state);
                }
            } else {
                object.set(property.getName(), value);
            }
        }
        if (state && values.containsKey(STATE)) {
            object.getDataEntityState().setFromDatabase(Boolean.TRUE.equals(values.get(STATE)));
            for (Object ordinal : (List<Object>) values.getOrDefault(CHANGED, new ArrayList<>())) {
                object.getDataEntityState().setBizChanged(((Number) ordinal).intValue(), true);
            }
        }
    }
}
