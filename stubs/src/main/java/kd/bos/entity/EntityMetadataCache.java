// Stand-in for the host platform's metadata cache: entity types read from the metadata files.
package kd.bos.entity;

import kd.bos.stub.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.require(entityNumber);
    }
}
