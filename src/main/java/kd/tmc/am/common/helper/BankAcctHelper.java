/*
 * Two independent checks on bank accounts: whether an organisation has journal entries for an
 * account, and whether an account counts as internal.
 */
package kd.tmc.am.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 银行账户
 */
public class BankAcctHelper {

    /**
     * 组织是否使用过该账户：出纳银行日记账中有该组织该账户的记录
     */
    public static boolean isUse(long accountId, Long orgId) {
        QFilter filter = new QFilter("accountbank", "=", accountId).and("org", "=", orgId);
        return QueryServiceHelper.exists("cas_bankjournal", new QFilter[]{filter});
    }

    /**
     * 内部账户：金融机构类别为结算中心（"1"），或已关联内部账户
     */
    public static boolean isInnerAcct(DynamicObject bankAcct) {
        // Either condition is enough, so a non-settlement-centre account with an inneracct link
        // still counts as internal.
        return "1".equals(bankAcct.getString("finorgtype")) || bankAcct.get("inneracct") != null;
    }
}
