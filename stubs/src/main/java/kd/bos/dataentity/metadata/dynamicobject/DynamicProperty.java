// Stand-in for the host platform's data entity API: a property of a DynamicObjectType; a property
// that is not stored (dbIgnore) lives only in the form's data.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, Cloneable {

    private String name;
    private int ordinal;
    private DynamicObjectType parent;
    private LocaleString displayName;
    private boolean dbIgnore;

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** A copy of this property for a copy of its type. */
    protected DynamicProperty copy() {
        try {
            return (DynamicProperty) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    void bind(DynamicObjectType parent, int ordinal) {
        this.parent = parent;
        this.ordinal = ordinal;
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
