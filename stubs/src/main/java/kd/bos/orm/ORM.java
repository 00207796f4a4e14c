// Stand-in for the host platform's ORM: new objects of an entity and new keys.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.require(entityName));
    }

    public long genLongId(String entityName) {
        return Store.nextId();
    }

    public long genLongId(IDataEntityType type) {
        return Store.nextId();
    }
}
