/*
 * Immutable carrier for one bank account log. AcctBankLogHelper reads its getters into the org,
 * accountbank, currency, logtype and acctname fields of am_acctbanklog.
 */
package kd.tmc.am.common.model;

/**
 * 一条银行账户日志：组织、账户、币种、日志类型、账户名称
 */
public class AcctBankLogModel {

    private final Long orgId;
    private final Long accountId;
    private final Long currencyId;
    private final String logType;
    private final String accountName;

    /**
     * No validation is done: nulls pass straight through to the log record.
     */
    public AcctBankLogModel(Long orgId, Long accountId, Long currencyId, String logType, String accountName) {
        this.orgId = orgId;
        this.accountId = accountId;
        this.currencyId = currencyId;
        this.logType = logType;
        this.accountName = accountName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public String getLogType() {
        return logType;
    }

    public String getAccountName() {
        return accountName;
    }
}
