// Stand-in for the host platform's entity API: a field of an entity, of one kind (text, integer,
// long, decimal, boolean, date, combo), stored in its own column.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements IFieldHandle {

    private final String kind;
    private String column;
    private Object defValue;
    private boolean mustInput;
    private final Map<String, String> comboItems = new LinkedHashMap<>();

    public FieldProp(String name, String kind) {
        super(name);
        this.kind = kind;
        this.column = "f" + name;
    }

    public String getKind() {
        return kind;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    /** Combo items: value to caption. */
    public Map<String, String> getComboItems() {
        return comboItems;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setDefValue(Object defValue) {
        this.defValue = convert(defValue);
    }

    @Override
    public Object getDefValue() {
        if (defValue != null) {
            return defValue;
        }
        switch (kind) {
            case "text":
            case "combo":
                return "";
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        String text = value == null ? null : value.toString().trim();
        switch (kind) {
            case "text":
            case "combo":
            case "mulcombo":
                return value == null ? null : value.toString();
            case "integer":
                return text == null || text.isEmpty() ? 0 : new BigDecimal(text).intValue();
            case "long":
                return text == null || text.isEmpty() ? 0L : new BigDecimal(text).longValue();
            case "decimal":
                return text == null || text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
            case "date":
                return toDate(value, text);
            default:
                return value;
        }
    }

    private static Date toDate(Object value, String text) {
        if (value == null || value instanceof Date) {
            return value == null ? null : new Date(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (text.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            if (text.length() == pattern.length()) {
                try {
                    return new SimpleDateFormat(pattern).parse(text);
                } catch (ParseException e) {
                    break;
                }
            }
        }
        throw new IllegalArgumentException("not a date: " + text);
    }
}
