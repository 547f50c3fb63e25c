// Stand-in for the treasury suite's shared data-access helper.
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcDataServiceHelper {

    /** A new value for a multi-basedata field of the object: one row per record. */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject dataEntity, String mulPropName, DynamicObject[] values) {
        DynamicObjectCollection current = dataEntity.getDynamicObjectCollection(mulPropName);
        DynamicObjectCollection coll = new DynamicObjectCollection(current.getDynamicObjectType(), dataEntity);
        for (DynamicObject value : values) {
            coll.addNew().set("fbasedataid", value);
        }
        return coll;
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityName, selectFields, filters);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }
}
