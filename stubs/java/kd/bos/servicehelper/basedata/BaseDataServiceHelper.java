// Stand-in for the platform's base-data service: assignments to use orgs are bos_assign records of the store.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class BaseDataServiceHelper {

    /** Removes the assignments of the data to the orgs; one result per data id. */
    public static List<CancelAssignResult> cancelAssign(String entityName, Set<Long> dataIds, Set<Long> orgIds) {
        String records = EntityMetadataCache.getDataEntityType(entityName).getRecordsKey();
        List<CancelAssignResult> results = new ArrayList<>();
        for (Long dataId : dataIds) {
            DeleteServiceHelper.delete("bos_assign", new QFilter("entity", "=", records)
                    .and("dataid", "=", dataId).and("useorg", "in", orgIds).toArray());
            results.add(new CancelAssignResult(true, null));
        }
        return results;
    }
}
