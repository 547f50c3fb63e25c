// Stand-in for the platform's base-data service: assignments to use orgs are bos_assign records of the store.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.Store;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class BaseDataServiceHelper {

    /** Removes the assignments of the data to the orgs; one result per data id. */
    public static List<CancelAssignResult> cancelAssign(String entityName, Set<Long> dataIds, Set<Long> orgIds) {
        String records = EntityMetadataCache.getDataEntityType(entityName).getRecordsKey();
        List<CancelAssignResult> results = new ArrayList<>();
        for (Long dataId : dataIds) {
            // An assignment may name the entity or another form of the same records.
            for (DynamicObject assign : Store.find("bos_assign", new QFilter("dataid", "=", dataId).and("useorg", "in", orgIds).toArray())) {
                String entity = assign.getString("entity");
                if (EntityMetadataCache.exists(entity) && records.equals(EntityMetadataCache.getDataEntityType(entity).getRecordsKey())) {
                    DeleteServiceHelper.delete("bos_assign", new QFilter("id", "=", assign.getPkValue()).toArray());
                }
            }
            results.add(new CancelAssignResult(true, null));
        }
        return results;
    }
}
