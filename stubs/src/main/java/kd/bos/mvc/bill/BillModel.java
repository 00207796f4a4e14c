// Stand-in for the host platform's bill data model: the model of a bill form, which loads stored
// records and can also show a data object handed to it (push).
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.mvc.base.BaseModel;

public class BillModel extends BaseModel {

    public BillModel(MainEntityType type) {
        super(type);
    }

    /** Base data of these objects is loaded when its key is set, so nothing is left to fill. */
    public void fillReferenceData(DynamicObject[] dataEntities, IDataEntityType type) {
    }

    /** The model shows this object from now on. */
    public void push(DynamicObject dataEntity) {
        setDataEntity(dataEntity);
    }
}
