// Stand-in for the host platform's form metadata: the designed layout of a form; bound to its entity,
// it holds a grid for each entry, with a column for each of the entry's fields.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;

public class FormMetadata {

    private final MainEntityType form;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(MainEntityType form) {
        this.form = form;
    }

    public void bindEntityMetadata(EntityMetadata entity) {
        items.clear();
        for (DynamicObjectType entry : entity.getType().getAllEntities().values()) {
            if (entry == entity.getType()) {
                continue;
            }
            EntryAp entryAp = new EntryAp();
            entryAp.setKey(entry.getName());
            for (IDataEntityProperty property : entry.getProperties()) {
                if (property instanceof FieldProp && property != entry.getPrimaryKey() && !"seq".equals(property.getName())) {
                    EntryFieldAp column = new EntryFieldAp();
                    column.setKey(property.getName());
                    TextField field = new TextField();
                    field.setKey(property.getName());
                    column.setField(field);
                    entryAp.getItems().add(column);
                }
            }
            items.add(entryAp);
        }
    }

    public String getKey() {
        return form.getName();
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
