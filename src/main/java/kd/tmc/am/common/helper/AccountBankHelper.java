/*
 * Answers two read-only questions by querying stored data: which use organisations an account is
 * assigned to, and which settlement accounts other e-payment accounts already link. Each call
 * builds and returns a new set, and the methods share no state.
 */
package kd.tmc.am.common.helper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 银行账户的分配与关联
 */
public class AccountBankHelper {

    /**
     * 账户已分配的使用组织（基础资料分配记录 bos_assign）
     */
    public static Set<Long> getUserAuthorityOrgs(long accountId) {
        QFilter filter = new QFilter("entity", "in", new String[]{"am_accountbank", "bd_accountbanks"});
        filter.and("dataid", "=", accountId);
        // LinkedHashSet keeps the query order and drops an org that appears more than once, for
        // example under both entity names.
        Set<Long> orgIds = new LinkedHashSet<>(8);
        for (DynamicObject assign : QueryServiceHelper.query("bos_assign", "useorg", new QFilter[]{filter})) {
            orgIds.add(assign.getLong("useorg"));
        }
        return orgIds;
    }

    /**
     * 其他电子缴款账户已关联的结算账户id，当前账户自身的关联不计
     */
    public static Set<Long> getElecPaymentRelatedAcctIds(long accountId) {
        QFilter filter = new QFilter("iselecpayment", "=", true);
        filter.and("id", "!=", accountId);
        Set<Long> acctIds = new HashSet<>(16);
        for (DynamicObject acct : BusinessDataServiceHelper.load("am_accountbank", "id,relatedsettleacct", new QFilter[]{filter})) {
            for (DynamicObject related : acct.getDynamicObjectCollection("relatedsettleacct")) {
                // Each multi-select row holds the linked account id in fbasedataid_id. The HashSet
                // merges an account that several e-payment accounts link.
                acctIds.add(related.getLong("fbasedataid_id"));
            }
        }
        return acctIds;
    }
}
