// Stand-in for the host platform's data entity API: a property that holds a collection of rows.
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

    IDataEntityType getItemType();

    default Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }
}
