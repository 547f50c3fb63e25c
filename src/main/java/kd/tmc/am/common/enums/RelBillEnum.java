/*
 * Links each related bill kind to its form identifier, returned by getValue, and its display
 * label, returned by getName.
 */
package kd.tmc.am.common.enums;

/**
 * 银行账户的关联单据，值为单据的表单标识
 */
public enum RelBillEnum {
    OPENBILL("am_accopenbill", "开户申请"),
    CLOSEBILL("am_acctclosebill", "销户申请"),
    CHANGEBILL("am_changeapply", "变更申请");

    private final String value;
    private final String name;

    RelBillEnum(String value, String name) {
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
