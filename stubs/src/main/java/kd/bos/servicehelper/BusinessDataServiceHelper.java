// Stand-in for the host platform's business data service: whole objects of an entity, with their
// entries and referenced base data, from the H2 store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;

/**
 * Loads whole objects from the store one key at a time: the filtered loads first fetch the
 * matching keys through QueryServiceHelper and then load each one, so selectProperties never
 * narrows what is loaded, unlike the platform, which loads only the listed properties.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.load(Metadata.require(entityName), pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /** The first matching record, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = load(entityName, selectProperties, filters);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.load((MainEntityType) type, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object id : new LinkedHashSet<>(QueryServiceHelper.queryPrimaryKeys(entityName, filters, orderBy, -1))) {
            objects.add(loadSingle(id, entityName));
        }
        return objects.toArray(new DynamicObject[0]);
    }

    /** The matching records by key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, "id", filters, null);
    }

    /** The matching records by key, in that order. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (DynamicObject object : load(entityName, selectProperties, filters, orderBy)) {
            objects.put(object.getPkValue(), object);
        }
        return objects;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject object = loadSingle(pk, type);
            if (object != null) {
                objects.add(object);
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    /** Records are always read from the store, so no cached ones of the entity are to be dropped. */
    public static void removeCache(DynamicObjectType type) {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.require(entityName));
    }
}
