// Stand-in for the host platform's data entity API: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    kd.bos.dataentity.entity.LocaleString getDisplayName();

    int getOrdinal();

    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
