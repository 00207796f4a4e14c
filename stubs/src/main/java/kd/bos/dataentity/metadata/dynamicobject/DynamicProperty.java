// Stand-in for the host platform's data entity API: a property of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private int ordinal;
    private DynamicObjectType parent;

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    void bind(DynamicObjectType parent, int ordinal) {
        this.parent = parent;
        this.ordinal = ordinal;
    }

    /** The caption shown for the property; the metadata gives fields none, so callers use the name. */
    public LocaleString getDisplayName() {
        return null;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    /** Turns a value into the kind this property keeps; the plain property keeps it as it is. */
    public Object convert(Object value) {
        return value;
    }

    /** The value a new object starts with. */
    public Object getDefValue() {
        return null;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }
}
