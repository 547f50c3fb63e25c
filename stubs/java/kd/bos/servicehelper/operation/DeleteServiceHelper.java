// Stand-in for the platform's delete service: removes the records that pass the filters.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.Store;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Store.find(entityName, filters)) {
            Store.delete(entityName, obj.getPkValue());
            count++;
        }
        return count;
    }
}
