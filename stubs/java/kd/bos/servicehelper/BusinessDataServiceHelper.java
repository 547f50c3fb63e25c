// Stand-in for the platform's business data service: whole records from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> found = Store.find(entityName, new QFilter[]{new QFilter("id", "=", pk)});
        if (found.isEmpty()) {
            throw new IllegalStateException("No " + entityName + " record with id " + pk);
        }
        return found.get(0);
    }

    /**
     * The select list is ignored here and the whole record comes back; the platform loads only the
     * listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = Store.find(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadFromCache(entityName, selectFields, filters, null);
    }

    /**
     * There is no cache in this stub, so each call reads the store, while the platform serves
     * these from its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = Store.find(entityName, filters);
        Store.order(found, orderBy);
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : found) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return Store.find(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return load(type.getName(), null, new QFilter[]{new QFilter("id", "in", pks)});
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return Store.newObject(entityName);
    }
}
