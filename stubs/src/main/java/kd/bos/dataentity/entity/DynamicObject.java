// Stand-in for the host platform's data entity API: a map-backed business object typed by a
// DynamicObjectType. Values are converted to the kind of their property when set.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state;
    private Object parent;
    private boolean partial;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.state = new DataEntityState(type);
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = ((DynamicProperty) property).getDefValue();
            if (value != null) {
                values.put(property.getName(), value);
            }
        }
    }

    /**
     * An object for the stored record with that key that holds only the values set on it: saving it
     * writes those values over the record's.
     */
    public DynamicObject(DynamicObjectType type, Object pk) {
        this.type = type;
        this.state = new DataEntityState(type);
        this.partial = true;
        set(type.getPrimaryKey().getName(), pk);
    }

    public boolean isPartial() {
        return partial;
    }

    /** The stored record with this partial object's values written over its own. */
    public DynamicObject mergedInto(DynamicObject stored) {
        stored.values.putAll(values);
        return stored;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    /** Values set between beginInit and endInit are initial values; nothing listens to them here. */
    public void beginInit() {
    }

    public void endInit() {
    }

    /**
     * The value of a property; "field.prop" reads a property of the base data a field holds, "field_id"
     * its key (0 when the field is empty, as the host's long keys give).
     */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name) == null && type.getProperty(name.substring(0, dot)) != null) {
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        DynamicProperty property = type.findProperty(name);
        Object value = values.get(property.getName());
        if (value instanceof DynamicObject && !property.getName().equalsIgnoreCase(name)) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value == null && property instanceof BasedataProp && !property.getName().equalsIgnoreCase(name)) {
            return 0L;
        }
        if (value == null && property instanceof DynamicCollectionProperty) {
            value = ((DynamicCollectionProperty) property).newCollection(this);
            values.put(property.getName(), value);
        }
        return value;
    }

    /**
     * The value at that position of the type's properties; a base-data property takes two positions,
     * the record it holds and then its key (so index 2 of a multi-base-data row is the key).
     */
    public Object get(int index) {
        int position = 0;
        for (IDataEntityProperty property : type.getProperties()) {
            if (position == index) {
                return get(property.getName());
            }
            if (property instanceof BasedataProp && ++position == index) {
                return get(property.getName() + "_id");
            }
            position++;
        }
        throw new IndexOutOfBoundsException("no property " + index + " in " + type.getName());
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.findProperty(name);
        if (value instanceof DynamicObjectCollection && property instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = (DynamicObjectCollection) get(name);
            if (rows != value) {
                rows.clear();
                rows.addAll((DynamicObjectCollection) value);
            }
            return;
        }
        values.put(property.getName(), property.convert(value));
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? values.get("id") : values.get(pk.getName());
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
    }

    public long getLong(String name) {
        Number number = toNumber(get(name));
        return number == null ? 0L : number.longValue();
    }

    public int getInt(String name) {
        Number number = toNumber(get(name));
        return number == null ? 0 : number.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Number number = toNumber(get(name));
        return number == null || number instanceof BigDecimal ? (BigDecimal) number : new BigDecimal(number.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof LocaleString ? (LocaleString) value : new LocaleString(value.toString());
    }

    private static Number toNumber(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
