// Stand-in for the host platform's bill data model: the model of a bill form, which loads stored records.
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.mvc.base.BaseModel;

public class BillModel extends BaseModel {

    public BillModel(MainEntityType type) {
        super(type);
    }
}
