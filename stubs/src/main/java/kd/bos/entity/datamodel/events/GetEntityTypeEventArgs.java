// Stand-in for the host platform's model events: the form asks its plug-ins for its entity type.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.MainEntityType;

public class GetEntityTypeEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public GetEntityTypeEventArgs(MainEntityType originalEntityType) {
        super(originalEntityType);
    }
}
