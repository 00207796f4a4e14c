// Stand-in for the host platform's data entity API: an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();
}
