// Stand-in for the host platform's metadata store: the designed metadata of a form, read from the
// metadata files (a form's id is its number).
package kd.bos.metadata.dao;

import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.stub.Metadata;

public class MetadataDao {

    private MetadataDao() {
    }

    /** The id of the form or entity with the number, or null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return Metadata.get(number) == null ? null : number;
    }

    /** The form's layout or its entity, as the runtime reads them. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        MainEntityType type = Metadata.require(id);
        return category == MetaCategory.Form ? new FormMetadata(type) : new EntityMetadata(type);
    }
}
