// Stand-in for the host platform's data entity API: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    kd.bos.dataentity.entity.LocaleString getDisplayName();

    int getOrdinal();

    /** The table that stores the property's rows (an entry or multi-select base data), else null. */
    default String getAlias() {
        return null;
    }

    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
