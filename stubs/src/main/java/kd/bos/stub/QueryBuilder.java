// Part of the host platform's stand-in: turns an entity's select list, QFilters and order into SQL
// on the H2 tables, joining entries, sub-entries, multi-base-data tables and referenced base data
// along dotted property paths ("entryentity.user.name"), and the raw SQL joins of QFilter.joinSQL.
// The main table's alias is A.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public final class QueryBuilder {

    private final MainEntityType root;
    private final StringBuilder joins = new StringBuilder();
    private final Map<String, String> aliases = new LinkedHashMap<>();
    private final List<Object> params = new ArrayList<>();
    private final List<Object> joinParams = new ArrayList<>();

    public QueryBuilder(String entity) {
        this.root = Metadata.require(entity);
        Store.ensure(root);
    }

    /** Select list entries: alias to SQL column. "a.b c" is selected as c, "a.b" as "a.b". */
    public Map<String, String> select(String selectFields) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                columns.put(parts.length > 1 ? parts[parts.length - 1] : parts[0], column(parts[0]));
            }
        }
        return columns;
    }

    public Store.Result query(String selectFields, QFilter[] filters, String orderBy, int top, boolean distinct) {
        Map<String, String> columns = select(selectFields);
        List<String> selected = new ArrayList<>();
        int i = 0;
        for (String column : columns.values()) {
            selected.add(column + " c" + i++);
        }
        String where = where(filters);
        String order = orderBy(orderBy);
        String sql = "SELECT " + (distinct ? "DISTINCT " : "") + String.join(",", selected) + " FROM " + root.getAlias()
                + " A" + joins + where + order + (top >= 0 ? " FETCH FIRST " + top + " ROWS ONLY" : "");
        joinParams.addAll(params);
        Store.Result result = Store.query(sql, joinParams.toArray());
        result.names.clear();
        result.names.addAll(columns.keySet());
        return result;
    }

    private String where(QFilter[] filters) {
        List<String> parts = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                parts.add(condition(filter));
            }
        }
        return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
    }

    private String orderBy(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (String item : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            parts.add(column(words[0]) + (words.length > 1 ? " " + words[1] : ""));
        }
        return " ORDER BY " + String.join(",", parts);
    }

    private String condition(QFilter filter) {
        StringBuilder sql = new StringBuilder("(").append(compare(filter));
        for (Object[] nest : filter.getNests()) {
            sql.append(' ').append(nest[0]).append(' ').append(condition((QFilter) nest[1]));
        }
        return sql.append(')').toString();
    }

    private String compare(QFilter filter) {
        String cp = filter.getCP().trim().toLowerCase();
        Object value = filter.getValue();
        String column = "join".equals(cp) ? null : column(filter.getProperty());
        switch (cp) {
            case "join":
                if (value != null) {
                    joins.append(' ').append(value.toString().replaceAll("(?i)\\b" + root.getName() + "\\.", "A."));
                    joinParams.addAll(Arrays.asList(filter.getJoinParams()));
                }
                return "1=1";
            case "is null":
                return column + " IS NULL";
            case "is not null":
                return column + " IS NOT NULL";
            case "in":
            case "not in":
                List<Object> values = values(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1=0" : "1=1";
                }
                params.addAll(values);
                return column + ("in".equals(cp) ? " IN (" : " NOT IN (")
                        + String.join(",", java.util.Collections.nCopies(values.size(), "?")) + ")";
            default:
                if (value == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
                    return column + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(value);
                return column + " " + ("!=".equals(cp) ? "<>" : cp.toUpperCase()) + " ?";
        }
    }

    private static List<Object> values(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                values.add(java.lang.reflect.Array.get(value, i));
            }
            return values;
        }
        return value == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value));
    }

    /** The SQL column of a property path, joining what the path passes through. */
    public String column(String path) {
        DynamicObjectType type = root;
        String alias = "A";
        String prefix = "";
        String[] segments = path.trim().split("\\.");
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            IDataEntityProperty property = type.getProperty(segment);
            if (property == null) {
                List<DynamicCollectionProperty> chain = entryChain(type, segment);
                if (chain == null) {
                    throw new IllegalArgumentException(root.getName() + " has no property " + path);
                }
                for (DynamicCollectionProperty entry : chain) {
                    prefix = prefix + entry.getName() + ".";
                    alias = joinRows(prefix, alias, type, entry);
                    type = entry.getItemType();
                }
                if (i == segments.length - 1) {
                    return alias + "." + Store.keyColumn(type);
                }
                continue;
            }
            boolean last = i == segments.length - 1;
            if (property instanceof DynamicCollectionProperty) {
                prefix = prefix + segment + ".";
                alias = joinRows(prefix, alias, type, (DynamicCollectionProperty) property);
                type = ((DynamicCollectionProperty) property).getItemType();
                if (last) {
                    return alias + "." + (property instanceof EntryProp ? Store.keyColumn(type) : "fbasedataid");
                }
                continue;
            }
            FieldProp field = (FieldProp) property;
            if (last || field instanceof BasedataProp && i == segments.length - 2 && "id".equals(segments[i + 1])) {
                return alias + "." + field.getColumn();
            }
            if (!(field instanceof BasedataProp)) {
                throw new IllegalArgumentException(root.getName() + " has no property " + path);
            }
            prefix = prefix + segment + ".";
            MainEntityType target = Metadata.require(((BasedataProp) field).getBaseEntityId());
            Store.ensure(target);
            alias = join(prefix, target.getAlias(), "fid", alias + "." + field.getColumn());
            type = target;
        }
        throw new IllegalArgumentException("empty property path");
    }

    private String joinRows(String prefix, String alias, DynamicObjectType owner, DynamicCollectionProperty rows) {
        return join(prefix, rows.getItemType().getAlias(), Store.keyColumn(owner), alias + "." + Store.keyColumn(owner));
    }

    private String join(String prefix, String table, String column, String on) {
        String alias = aliases.get(prefix);
        if (alias == null) {
            alias = "t" + (aliases.size() + 1);
            aliases.put(prefix, alias);
            joins.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(alias).append('.')
                    .append(column).append(" = ").append(on);
        }
        return alias;
    }

    /** The entries from a type down to a nested entry of that name, or null. */
    private static List<DynamicCollectionProperty> entryChain(DynamicObjectType type, String name) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                EntryProp entry = (EntryProp) property;
                List<DynamicCollectionProperty> chain = entry.getName().equalsIgnoreCase(name) ? new ArrayList<>()
                        : entryChain(entry.getItemType(), name);
                if (chain != null) {
                    chain.add(0, entry);
                    return chain;
                }
            }
        }
        return null;
    }
}
