// Stand-in for the host platform's form data model, as forms of every kind use it.
package kd.bos.mvc.base;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class BaseModel extends AbstractFormDataModel {

    public BaseModel(MainEntityType type) {
        super(type);
    }
}
