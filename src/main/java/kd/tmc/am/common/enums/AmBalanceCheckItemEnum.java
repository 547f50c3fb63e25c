/*
 * Pairs each balance reconciliation check's code with its display label. Constants are declared in
 * card row order, so values() yields them row by row.
 */
package kd.tmc.am.common.enums;

/**
 * 取消分配-余额对账检查项，按卡片行的顺序
 */
public enum AmBalanceCheckItemEnum {
    DAILY_JOURNAL_BALANCE("dailyjournalbalance", "日记账余额"),
    BEI_BALANCE("beibalance", "银企余额"),
    BEI_TRANS_DETAIL("beitransdetail", "银行交易明细"),
    BEI_ELECT_RECEIPT("beielectreceipt", "电子回单");

    private final String value;
    private final String name;

    AmBalanceCheckItemEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
