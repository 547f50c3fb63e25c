// Stand-in for the treasury suite's shared bank-account status enum.
package kd.tmc.fbp.common.enums;

public enum BankAcctStatusEnum {
    NORMAL("normal", "正常"),
    CLOSED("closed", "已销户"),
    CLOSING("closing", "销户中"),
    FREEZE("freeze", "冻结"),
    CHANGING("changing", "变更中");

    private final String value;
    private final String name;

    BankAcctStatusEnum(String value, String name) {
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
