/*
 * Enumerates the bank account log types; getValue gives the code stored in the log record.
 */
package kd.tmc.am.common.enums;

/**
 * 银行账户日志类型，存于 am_acctbanklog.logtype
 */
public enum AccountBankLogEnum {
    // 取消分配
    ACCOUNT_CALALLOCATION("calallocation");

    private final String value;

    AccountBankLogEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
