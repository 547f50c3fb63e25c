/*
 * Finds an organisation's accounting period for a date. getPeriodId first resolves the
 * organisation's period type, then queries the period whose begin and end dates bracket the date.
 */
package kd.tmc.am.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织的会计期间
 */
public class PeriodHelper {

    /**
     * 组织期间类型下包含该日期的期间id，没有时为 null
     */
    public static Long getPeriodId(Long orgId, Date date) {
        Long periodTypeId = getPeriodTypeId(orgId);
        if (periodTypeId == null) {
            return null;
        }
        // Both bounds are inclusive, so a date equal to a period's begin or end date matches that
        // period.
        QFilter filter = new QFilter("periodtype", "=", periodTypeId).and("begindate", "<=", date).and("enddate", ">=", date);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id", new QFilter[]{filter});
        return period == null ? null : period.getLong("id");
    }

    /**
     * 组织的期间类型id，未设置时为 null
     */
    public static Long getPeriodTypeId(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "periodtype", new QFilter[]{new QFilter("id", "=", orgId)});
        // A period type id of 0 is treated as unset and returned as null.
        return org == null || org.getLong("periodtype") == 0L ? null : org.getLong("periodtype");
    }
}
