/*
 * Looks up rows of an entity whose id is in a given collection and reshapes one or two selected
 * fields into a map or a list. Every public method goes through the private query, so results
 * follow ascending id, and an id with no row produces nothing.
 */
package kd.mmc.phm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按主键查询实体的属性值
 */
public class QueryUtils {

    private QueryUtils() {
    }

    /**
     * 主键 -> 一个属性的值
     */
    public static Map<Long, Object> getId2PropertyValueForSingle(String entityName, Collection<Long> ids, String property) {
        // Keys come from the row ids, so duplicate ids in the input collapse to one entry; the map
        // keeps the query's ascending-id order.
        Map<Long, Object> values = new LinkedHashMap<>(ids.size());
        for (DynamicObject row : query(entityName, ids, "id," + property)) {
            values.put(row.getLong("id"), row.get(property));
        }
        return values;
    }

    /**
     * 两个属性（"属性1,属性2"）的值：属性1的值 -> 属性2的值
     */
    public static Map<Object, Object> getPropertyValuesForDouble(String entityName, Collection<Long> ids, String properties) {
        // Only the first two names are used, and at least two are needed; "number, name" gives
        // number -> name, with the spaces trimmed.
        String[] names = properties.split(",");
        Map<Object, Object> values = new LinkedHashMap<>(ids.size());
        for (DynamicObject row : query(entityName, ids, properties)) {
            // Rows with the same first value overwrite earlier ones, so the last row by id wins.
            values.put(row.get(names[0].trim()), row.get(names[1].trim()));
        }
        return values;
    }

    /**
     * 一个属性的值，按主键的顺序
     */
    public static List<Object> getPropertyValuesForSingle(String entityName, Collection<Long> ids, String property) {
        List<Object> values = new ArrayList<>(ids.size());
        for (DynamicObject row : query(entityName, ids, property)) {
            values.add(row.get(property));
        }
        return values;
    }

    private static DynamicObjectCollection query(String entityName, Collection<Long> ids, String selectFields) {
        // Sorting by "id" is what gives every public result its ascending-id order.
        return QueryServiceHelper.query(entityName, selectFields, new QFilter("id", "in", ids).toArray(), "id");
    }
}
