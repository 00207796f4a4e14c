// Part of the host platform's stand-in: objects as JSON for the shell, and JSON into objects for
// its data command.
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Turns objects into maps for JSON and maps back into objects. In the maps, base data shows only
 * as an id and a number, entries become lists of row maps, dates become text, decimals lose
 * trailing zeros, and enums and locale strings become text. When objects are filled back, a
 * base-data value that is not all digits is looked up by its number.
 */
public final class Json {

    private Json() {
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> parse(String json) {
        try {
            return json == null || json.trim().isEmpty() ? new LinkedHashMap<>()
                    : Metadata.JSON.readValue(json, LinkedHashMap.class);
        } catch (Exception e) {
            throw new IllegalArgumentException("not a JSON object: " + json);
        }
    }

    public static String text(DynamicObject object) {
        return SerializationUtils.toJsonString(map(object, true));
    }

    /** An object's values; a referenced base-data record shows as its id and number. */
    public static Map<String, Object> map(DynamicObject object, boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            Object value = object.get(property.getName());
            if (property instanceof MulBasedataProp) {
                List<Object> items = new ArrayList<>();
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    items.add(value(item.get("fbasedataid"), false));
                }
                value = items;
            } else if (property instanceof DynamicCollectionProperty) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(map(row, deep));
                }
                value = rows;
            } else {
                value = value(value, deep && !(property instanceof BasedataProp));
            }
            values.put(property.getName(), value);
        }
        return values;
    }

    private static Object value(Object value, boolean deep) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            if (deep) {
                return map(object, false);
            }
            Map<String, Object> reference = new LinkedHashMap<>();
            reference.put("id", object.getPkValue());
            if (object.containsProperty("number")) {
                reference.put("number", object.get("number"));
            }
            return reference;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof LocaleString || value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    /** Sets JSON values into an object: entries from lists of rows, base data from an id or a number. */
    @SuppressWarnings("unchecked")
    public static void fill(DynamicObject object, Map<String, Object> values) {
        for (Map.Entry<String, Object> value : values.entrySet()) {
            IDataEntityProperty property = object.getDynamicObjectType().findProperty(value.getKey());
            if (property instanceof MulBasedataProp) {
                DynamicObjectCollection items = object.getDynamicObjectCollection(property.getName());
                items.clear();
                for (Object ref : (List<Object>) value.getValue()) {
                    items.addNew().set("fbasedataid", reference(((MulBasedataProp) property).getBaseEntityId(), ref));
                }
            } else if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                rows.clear();
                for (Object row : (List<Object>) value.getValue()) {
                    fill(rows.addNew(), (Map<String, Object>) row);
                }
            } else if (property instanceof BasedataProp) {
                object.set(property.getName(), reference(((BasedataProp) property).getBaseEntityId(), value.getValue()));
            } else {
                object.set(property.getName(), value.getValue());
            }
        }
    }

    /**
     * A custom parameter as the new form receives it: a data object or its rows become maps and
     * lists, a referenced base-data record a map of its id, number and name; another list, set or map
     * comes back from its JSON (a JSONArray or JSONObject).
     */
    public static Object transport(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(transport(row));
            }
            return rows;
        }
        if (value instanceof java.util.Collection || value instanceof Map) {
            return com.alibaba.fastjson.JSON.parse(com.alibaba.fastjson.JSON.toJSONString(value));
        }
        if (!(value instanceof DynamicObject)) {
            return value;
        }
        Map<String, Object> values = new LinkedHashMap<>();
        DynamicObject object = (DynamicObject) value;
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            Object item = object.get(property.getName());
            if (item instanceof DynamicObject) {
                DynamicObject reference = (DynamicObject) item;
                Map<String, Object> ref = new LinkedHashMap<>();
                for (String name : new String[] {"id", "number", "name"}) {
                    if (reference.containsProperty(name)) {
                        ref.put(name, reference.get(name));
                    }
                }
                values.put(property.getName() + "_id", reference.getPkValue());
                item = ref;
            } else if (item instanceof DynamicObjectCollection) {
                item = transport(item);
            }
            values.put(property.getName(), item);
        }
        return values;
    }

    /** A base-data reference given by id, or by number when it isn't a number. */
    public static Object reference(String entity, Object ref) {
        if (ref instanceof String && !((String) ref).matches("\\d+")) {
            DynamicObject row = QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", ref).toArray());
            if (row == null) {
                throw new IllegalArgumentException("no " + entity + " numbered " + ref);
            }
            return row.get("id");
        }
        return ref;
    }
}
