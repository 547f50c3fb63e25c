/*
 * Pairs each unreconciled cashier check, journal side and statement side, with a code from
 * getValue and a label from getName.
 */
package kd.tmc.am.common.enums;

/**
 * 取消分配-出纳未达检查项
 */
public enum AmOutStandingCheckItemEnum {
    BANK_JOURNAL("bankjournal", "银行日记账未勾对"),
    BANK_STATEMENT("bankstatement", "银行对账单未勾对");

    private final String value;
    private final String name;

    AmOutStandingCheckItemEnum(String value, String name) {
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
