// Stand-in for the host platform's data entity API: the type of a DynamicObject, its ordered
// properties, the table it is stored in and, for open types, properties added on first use. A clone
// has copies of the properties and row types, so that properties added to it leave the original as it is.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType implements IDataEntityType, Cloneable {

    private final String name;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private String alias;
    private boolean open;
    private DynamicObjectType parentType;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The table the type's rows are stored in. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** An open type adds a plain property for a name it does not know yet. */
    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public DynamicObjectType getParentType() {
        return parentType;
    }

    public void setParentType(DynamicObjectType parentType) {
        this.parentType = parentType;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of that name; "field_id" names a base-data field's key and gives that field. */
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty property = properties.get(name);
        if (property == null && name.endsWith("_id")) {
            IDataEntityProperty field = properties.get(name.substring(0, name.length() - 3));
            property = field instanceof BasedataProp ? field : null;
        }
        if (property == null && "pkid".equals(name) && getPrimaryKey() != null
                && "fpkid".equals(((FieldProp) getPrimaryKey()).getColumn())) {
            property = getPrimaryKey();
        }
        return property;
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        return properties.get("id");
    }

    public void registerProperty(DynamicProperty property) {
        property.bind(this, properties.size());
        properties.add(property);
    }

    public void registerSimpleProperty(DynamicProperty property) {
        registerProperty(property);
    }

    @Override
    public DynamicObjectType clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        for (IDataEntityProperty property : properties) {
            DynamicProperty added = ((DynamicProperty) property).copy();
            copy.registerProperty(added);
            if (added instanceof DynamicCollectionProperty) {
                ((DynamicCollectionProperty) added).getItemType().setParentType(copy);
            }
        }
        return copy;
    }

    /** The property of that name; an open type adds it, a closed one refuses an unknown name. */
    public DynamicProperty findProperty(String name) {
        IDataEntityProperty property = getProperty(name);
        if (property == null) {
            if (!open) {
                throw new IllegalArgumentException(this.name + " has no property " + name);
            }
            DynamicProperty added = new DynamicProperty(name);
            registerProperty(added);
            return added;
        }
        return (DynamicProperty) property;
    }

    /** The database route of the entity's tables: the app's. */
    public String getDBRouteKey() {
        return "phm";
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }
}
