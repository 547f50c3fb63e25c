// Stand-in for the treasury suite's shared organisation helper (accounting org, authorised funds orgs).
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {

    /** The accounting org (bos_org.accountorg) of a funds org, or null. */
    public static DynamicObject getAccountOrgByFundsOrg(DynamicObject fundsOrg) {
        if (fundsOrg == null) {
            return null;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingle(fundsOrg.getPkValue(), "bos_org");
        return org == null ? null : org.getDynamicObject("accountorg");
    }

    /** Filter on bos_org: the funds orgs where the user holds the permission item on the entity. */
    public static QFilter getAuthorizedBankOrgFilter(long userId, String appId, String entityNumber, String permItemId) {
        return new QFilter("id", "in", getAuthorizedBankOrgId(userId, appId, entityNumber, permItemId));
    }

    /** Ids of the funds orgs (fisbankroll) where the user holds the permission item on the entity (bos_userperm). */
    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entityNumber, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("entity", "=", entityNumber)
                .and("permitem", "=", permItemId).and("org.fisbankroll", "=", true);
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_userperm", "org", filter.toArray())) {
            long orgId = row.getLong("org");
            if (!orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }
}
