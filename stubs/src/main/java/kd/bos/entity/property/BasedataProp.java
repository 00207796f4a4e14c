// Stand-in for the host platform's entity API: a field that refers to a record of another entity.
// It holds the referenced DynamicObject; a primary key set into it loads that record.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata");
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object getDefValue() {
        return null;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        String text = value.toString().trim();
        if (text.isEmpty() || "0".equals(text)) {
            return null;
        }
        return Store.loadReference(baseEntityId, value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text));
    }
}
