// Stand-in for the host platform's ORM: a filter on an entity's property path, joined with
// others by and / or, or a join of raw SQL. QueryBuilder turns it into SQL.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();
    private Object[] joinParams;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * Raw SQL joined onto the entity's main table, which it names as A or by the entity's number; its
     * "?" take the params. As a filter it keeps every row the join keeps.
     */
    public static QFilter joinSQL(String entityName, String joinSql, Object[] params) {
        QFilter filter = new QFilter(entityName, "join", joinSql);
        filter.joinParams = params == null ? new Object[0] : params;
        return filter;
    }

    public Object[] getJoinParams() {
        return joinParams;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The filters joined to this one: pairs of "and" / "or" and the filter. */
    public List<Object[]> getNests() {
        return nests;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The filter as text, to keep it in a page cache. */
    public String toSerializedString() {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(this);
    }

    public static QFilter fromSerializedString(String text) {
        return kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(text);
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(" + property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return text.append(')').toString();
    }
}
