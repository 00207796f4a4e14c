// Stand-in for the host platform's entity metadata: the designed entity of a form.
package kd.bos.metadata.entity;

import kd.bos.entity.MainEntityType;

public class EntityMetadata {

    private final MainEntityType type;

    public EntityMetadata(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getType() {
        return type;
    }
}
