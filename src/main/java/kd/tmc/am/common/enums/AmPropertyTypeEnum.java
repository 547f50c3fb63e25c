/*
 * Maps each property kind of the change value input box to the propType code string that getValue
 * returns.
 */
package kd.tmc.am.common.enums;

/**
 * 变更值录入框（am_changeapply_cdv）的属性类型，即参数 propType
 */
public enum AmPropertyTypeEnum {
    BOOLEAN_PROP("booleanprop"),
    COM_BOX_PROP("comboprop"),
    MUL_COM_BOX_PROP("mulcomboprop"),
    DATE_PROP("dateprop"),
    AMOUNT_PROP("amountprop");

    private final String value;

    AmPropertyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
